/*
 * Shows a dismissible guide dialog with a close button, and posts a StoreGuide success event on
 * the event bus when it goes away.
 */
package com.velriren.sdk.business.mudi

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.helper.ResourceHelper

class StoreGuideTwoDialog {
    fun showGuideDialog() {
        // Requires a non-null current activity and a non-null ActivityHolder.activity; either
        // being null throws.
        val activity = ActivityHolder.currentActivity()!!
        val dialog = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).create()
        // Outside touches also dismiss, and they reach the same listener as the close button, so
        // both post the event.
        dialog.setCanceledOnTouchOutside(true)
        val layoutId =
            ResourceHelper.getLayoutId(ActivityHolder.activity!!, "velriren_res_mudi_store_guide2_dialog")
        val view = LayoutInflater.from(ActivityHolder.activity).inflate(layoutId, null)
        dialog.setView(view)
        dialog.setOnDismissListener {
            EventBus.post(EventType.StoreGuide.ordinal, 1, ResultCode.Success.ordinal, null)
        }
        val closeBtnId = ResourceHelper.getViewId(ActivityHolder.activity!!, "btn_store_guide2_close")
        val closeBtn = view.findViewById<Button>(closeBtnId)!!
        closeBtn.setOnClickListener {
            dialog.dismiss()
        }
        // If the activity is finishing, nothing is shown, so no event is posted.
        if (!ActivityHolder.activity!!.isFinishing) {
            dialog.show()
            val window = dialog.getWindow()
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.setLayout(WRAP_CONTENT, WRAP_CONTENT)
        }
    }
}
