/*
 * Shows a modal confirmation that can end the whole process: title, message and button labels come
 * from AppConfigLoader.localize, OK calls exitProcess(0) and Cancel only dismisses the dialog.
 */
package com.velriren.sdk.helper.dialog

import android.app.AlertDialog
import android.content.DialogInterface
import com.velriren.sdk.business.AppConfigLoader
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.common.ActivityHolder
import kotlin.system.exitProcess

class ExitDialog {

  fun show() {
    val activity = ActivityHolder.currentActivity()!!
    val builder = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
    builder.setTitle(AppConfigLoader.localize(ResultCode.UIExitTitle))
    builder.setMessage(AppConfigLoader.localize(ResultCode.UIExitContent))

    builder.setPositiveButton(AppConfigLoader.localize(ResultCode.UIButtonOK)) { _: DialogInterface, _: Int ->
      exitProcess(0)
    }
    builder.setNegativeButton(AppConfigLoader.localize(ResultCode.UIButtonCancel)) { dialog: DialogInterface, _: Int ->
      dialog.dismiss()
    }

    val alertDialog = builder.create()

    // With both cancel paths turned off, the back key and taps outside do nothing, so the two
    // buttons are the only way out.
    alertDialog.setCancelable(false)
    alertDialog.setCanceledOnTouchOutside(false)

    // The finishing check reads ActivityHolder.activity, not the currentActivity() the builder was
    // given.
    if (!ActivityHolder.activity!!.isFinishing) {
        alertDialog.show()
    }
  }
}
