package com.velriren.sdk.business

/**
 * A permission request's result, posted to the observer bound to its request code
 * ([BusinessUtil.statusCodes]).
 */
class PermissionResultData(
    val requestCode: Int,
    val permissions: Array<String>,
    val grantResults: IntArray,
)
