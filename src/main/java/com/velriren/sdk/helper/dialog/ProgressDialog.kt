package com.velriren.sdk.helper.dialog

import com.velriren.sdk.common.ActivityHolder

/** A spinner with a message, over the current activity. */
@Suppress("DEPRECATION")
class ProgressDialog : android.app.ProgressDialog(ActivityHolder.currentActivity()!!)
