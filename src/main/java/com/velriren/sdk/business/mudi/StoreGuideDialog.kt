/*
 * Shows a modal dialog with the given text and two buttons, and tells the caller through fn which
 * way the user left it. Copy opens the app's store page, puts the trimmed text on the clipboard
 * and reports true. Close, or any failure on the copy path, reports false, and every path
 * dismisses the dialog.
 */
package com.velriren.sdk.business.mudi

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.TextView
import com.safedk.android.utils.Logger
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.helper.ResourceHelper
import com.velriren.sdk.helper.StatsHelper

class StoreGuideDialog {

    fun showStoreGuide(text: String, fn: (Boolean) -> Unit) {
        // Both currentActivity() and ActivityHolder.activity must be non-null. The builder uses
        // the first; the layout, view and finishing lookups use the second.
        val activity = ActivityHolder.currentActivity()!!
        val dialog = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).create()
        // Back presses and outside touches are ignored, so only the two buttons end the dialog and
        // call fn.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        val layoutId =
            ResourceHelper.getLayoutId(ActivityHolder.activity!!, "velriren_res_mudi_store_guide1_dialog")
        val view = LayoutInflater.from(ActivityHolder.activity).inflate(layoutId, null)
        dialog.setView(view)

        val closeBtnId = ResourceHelper.getViewId(ActivityHolder.activity!!, "btn_store_guide1_close")
        val closeBtn = view.findViewById<Button>(closeBtnId)!!
        closeBtn.setOnClickListener {
            fn(false)
            dialog.dismiss()
        }

        val copyBtnId = ResourceHelper.getViewId(ActivityHolder.activity!!, "btn_store_guide1_copy")
        val copyBtn = view.findViewById<Button>(copyBtnId)!!
        copyBtn.setOnClickListener {
            try {
                val it = Intent(Intent.ACTION_VIEW)
                // The page URL is built from the current activity's package name, and setPackage
                // limits the intent to the store app.
                val t = "https://play.google.com/store/apps/details?id=" + ActivityHolder.currentActivity()!!.getPackageName()
                it.setData(
                    Uri.parse(t)
                )
                it.setPackage("com.android.vending")
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(ActivityHolder.currentActivity()!!, it)

                // This runs only after the launch returns, so a failed launch skips the clipboard
                // copy and goes to the catch.
                StatsHelper.copyToClipboard(text.trim())
                fn(true)
                dialog.dismiss()
            } catch (e: Throwable) {
                ErrorReporter.report(e)
                fn(false)
                dialog.dismiss()
            }
        }

        val textViewId = ResourceHelper.getViewId(ActivityHolder.activity!!, "tv_store_guide1_text")
        val textView = view.findViewById<TextView>(textViewId)!!
        textView.setText(text.trim())

        // When the activity is finishing, the dialog is never shown and fn is never called.
        if (!ActivityHolder.activity!!.isFinishing) {
            dialog.show()
            val window = dialog.getWindow()
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.setLayout(WRAP_CONTENT, WRAP_CONTENT)
        }
    }

    fun startActivity(activity: Activity, intent: Intent?) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
        if (intent == null) {
            return
        }
        activity.startActivity(intent)
    }
}
