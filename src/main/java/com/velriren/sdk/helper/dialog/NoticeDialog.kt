/*
 * Shows a modal alert from the current activity in one of two modes. In notice mode the text is
 * rendered as HTML with clickable links. In update mode, switched on by updateWith, the text is
 * ignored, fixed resource strings are used, and OK runs onConfirm. isForced takes away the user's
 * way out: a forced notice has no buttons, and a forced update has no Cancel. updateWith must run
 * before show, because show reads update and onConfirm.
 */
package com.velriren.sdk.helper.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.logger.Logger3
import com.velriren.sdk.helper.ResourceHelper
import com.safedk.android.utils.Logger

open class NoticeDialog(
  var title: String?,
  var text: String,
  val isForced: Boolean
) {

  /**
   * Set only by updateWith and never cleared, so once a dialog is switched to update mode it stays
   * there.
   */
  var update = false

  var onConfirm: Function0<Unit>? = null

  /**
   * Any Function is cast to Function0 and used as is, and an Intent is started on confirm.
   * Anything else, including null, opens url with ACTION_VIEW. It returns this for chaining, as in
   * NoticeDialog(null, "", true).updateWith(url, null).show().
   */
  fun updateWith(url: String, updateFn: Any?): NoticeDialog {
    update = true
    onConfirm = when (updateFn) {
      is Function<*> -> updateFn as Function0<Unit>
      is Intent -> fun() {
        startIntent(updateFn)
      }
      else -> fun() {
        openUrl(url)
      }
    }
    return this
  }

  private fun openUrl(url: String?) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    val activity = ActivityHolder.currentActivity()!!
    activity.startActivityChecked(intent)
  }

  private fun startIntent(intent: Intent) {
    val activity = ActivityHolder.currentActivity()!!
    activity.startActivityChecked(intent)
  }

  open fun show() {
    val activity = ActivityHolder.currentActivity()!!
    val builder = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)

    // 设置标题
    if (title != null && title?.isNotEmpty() == true) {
      builder.setTitle(title)
    } else {
      builder.setTitle(
        ResourceHelper.getString(
          ActivityHolder.activity!!,
          "velriren_res_text_ui_notice_title"
        )
      )
    }

    if (update) {
      builder.setTitle(ResourceHelper.getString(ActivityHolder.activity!!, "velriren_res_text_ui_update_title"))
      builder.setMessage(ResourceHelper.getString(ActivityHolder.activity!!, "velriren_res_text_ui_update_content"))
      // A forced update leaves OK as the only button, so the user cannot skip the update.
      if (!isForced) {
        builder.setNegativeButton(
          ResourceHelper.getString(
            ActivityHolder.activity!!,
            "velriren_res_text_ui_button_cancel"
          )
        ) { dialog: DialogInterface, _: Int ->
          dialog.dismiss()
        }
      }
      builder.setPositiveButton(
        ResourceHelper.getString(
          ActivityHolder.activity!!,
          "velriren_res_text_ui_button_ok"
        )
      ) { _: DialogInterface, _: Int ->
        try {
          onConfirm?.invoke()
        } catch (e: Throwable) {
          Logger3.error(e) { updateErrorMessage() }
        }
      }

    } else {
      // 设置消息内容，将 text-align:right 替换为 text-align:end
      val adjustedMessage = text.replace(Regex("text-align\\s*:\\s*right"), "text-align:end")

      builder.setMessage(Html.fromHtml(adjustedMessage, Html.FROM_HTML_MODE_COMPACT))

      // 设置确定按钮
      if (!isForced) {
        builder.setPositiveButton(
          ResourceHelper.getString(
            ActivityHolder.activity!!,
            "velriren_res_text_ui_button_ok"
          )
        ) { dialog: DialogInterface, _: Int ->
          dialog.dismiss()
        }
      }

    }
    // 创建对话框
    val alertDialog = builder.create()


    // The message TextView is looked up when the dialog is shown. Giving it LinkMovementMethod
    // makes the links produced by Html.fromHtml respond to taps.
    alertDialog.setOnShowListener { dialog ->
      val messageTextView = alertDialog.findViewById<TextView>(android.R.id.message)
      messageTextView?.movementMethod = LinkMovementMethod.getInstance()
      messageTextView?.setLinksClickable(true)
    }
    alertDialog.setCancelable(false) // 设置对话框不能通过取消操作关闭
    alertDialog.setCanceledOnTouchOutside(false) // 设置为 false，表示点击对话框外部不可关闭
    if (!ActivityHolder.activity!!.isFinishing) {
        alertDialog.show()
    }
  }
}

/**
 * Supplies the message Logger3 logs when onConfirm throws.
 */
internal fun updateErrorMessage(): String {
  return "NoticeDialog updateFn error"
}

/**
 * Logs its fixed line on every call, even when the intent is null; a null intent then returns
 * without starting anything.
 */
private fun Activity.startActivityChecked(intent: Intent?) {
  Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
  if (intent == null) {
    return
  }
  startActivity(intent)
}
