/*
 * Shows a non-cancelable popup that displays a supplied bitmap in a 16:9 box and opens a URL when
 * the image is tapped. show reads the screen size and builds an AlertDialog on the current
 * activity. It inflates a layout looked up by resource name and wires the close button and the
 * image click. Tapping the image pushes a popup_click event, starts an ACTION_VIEW intent, records
 * the charge type with PopupManager and dismisses the dialog. The dialog is shown through
 * TaskExecutor, and only if the activity is not finishing.
 */
package com.velriren.sdk.business.charge

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import com.velriren.sdk.Velriren_SDK
import com.velriren.sdk.business.init.PopupManager
import com.velriren.sdk.business.init.model.ChargeType
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.helper.ResourceHelper
import com.velriren.sdk.helper.ScreenHelper

internal class AmountDialog {
    
    fun show(image: Bitmap, url: String, checkType: ChargeType, times: String) {
        
        // Splits a "widthxheight" string such as "1080x2340" into width at index 0 and height at
        // index 1.
        val size = ScreenHelper.screenSize().split("x", limit = 2)
        val width: Double
        val height: Double
        
        // The box is 80% of the screen height in landscape and 80% of the width in portrait, with
        // the other side at 16:9; for example, portrait width 1080 gives 864 wide by 1536 tall,
        // while landscape height 1080 gives 864 tall by 1536 wide.
        if (ScreenHelper.isLandscape()) {
            height = size[1].trim().toInt() * 0.8
            width = 16 * height / 9
        } else {
            width = size[0].trim().toInt() * 0.8
            height = 16 * width / 9
        }
        
        val builder = AlertDialog.Builder(ActivityHolder.currentActivity()!!, android.R.style.Theme_Material_Light_Dialog_Alert)
        val alert = builder.create()
        // With both flags off, only the close button or a successful image tap dismisses the
        // dialog.
        alert.setCancelable(false)
        alert.setCanceledOnTouchOutside(false)
        
        val layoutId = ResourceHelper.getLayoutId(ActivityHolder.activity!!, "velriren_res_amount_dialog")
        val view = LayoutInflater.from(ActivityHolder.activity).inflate(layoutId, null)
        
        val relAmountLayout = view.findViewById<RelativeLayout>(ResourceHelper.getViewId(ActivityHolder.activity!!, "rel_amount_layout"))!!
        // Applies the computed box to the container, truncating fractional pixels with toInt.
        relAmountLayout.layoutParams = relAmountLayout.layoutParams.apply {
            this.width = width.toInt()
            this.height = height.toInt()
        }
        
        view.findViewById<Button>(ResourceHelper.getViewId(ActivityHolder.activity!!, "btn_amount_close"))!!.setOnClickListener { alert.dismiss() }
        
        view.findViewById<ImageView>(ResourceHelper.getViewId(ActivityHolder.activity!!, "iv_amount_bg"))!!.apply {
            setImageBitmap(image)
            setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // Maps the charge type to the event's type label; any other type sends an empty
                // label.
                val type = when (checkType) {
                    ChargeType.CHARGE  -> "pay"
                    ChargeType.LOGIN   -> "login"
                    ChargeType.HEAR_BEAT  -> "online"
                    else  -> ""
                }
                Velriren_SDK.pushEvent("popup_click", mapOf("type" to type, "online" to times))
                // Recording and dismissal run only after startActivity returns; if it throws, for
                // example because no app handles the URL, the error is reported and the dialog
                // stays open.
                try {
                    ActivityHolder.currentActivity()!!.startActivity(intent)
                    PopupManager.record(checkType)
                    alert.dismiss()
                } catch (err: Throwable) {
                    ErrorReporter.report(err)
                }
            }
        }
        
        alert.setView(view)
        
        if (!ActivityHolder.activity!!.isFinishing) {
            TaskExecutor.execute {
                alert.show()
                // These settings are applied after show so the window is transparent and wraps its
                // content, leaving the container's computed size to set the dialog's size.
                alert.window?.apply {
                    setBackgroundDrawableResource(android.R.color.transparent)
                    setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
                }
            }
        }
    }
}
