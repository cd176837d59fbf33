/*
 * Gives default answers for the LoginPlatformApi contract and builds the built-in login chooser
 * dialog. Most hooks do nothing or return fixed values, and querySimFlag hands off to
 * SimCountryDetector. showLoginButtonsDialog first offers the request to an external handler from
 * MudiProvider. If that handler declines, it inflates a layout, picks Japanese or default
 * agreement views, wires a cancel button and one button for each supported type, and shows the
 * dialog as modal. A login button reports its type only after the agreement checkbox is ticked.
 */
package com.velriren.sdk.business.login1

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.velriren.sdk.Velriren_SDK
import com.velriren.sdk.MudiProvider
import com.velriren.sdk.business.BusinessUtil
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.logger.Logger3
import com.velriren.sdk.helper.ResourceHelper
import com.safedk.android.utils.Logger

open class LoginPlatformBase : LoginPlatformApi {
    override fun isDefault(): Boolean {
        return true
    }

    override fun getTag(): String? {
        return null
    }

    override fun transformString(payload: String?): String {
        // super<LoginPlatformApi> selects the interface's default body for this method.
        return super<LoginPlatformApi>.transformString(payload)
    }

    override fun wrapUser(user: PlatformUserSelfData): UserDataWrapper {
        return UserDataWrapper(user)
    }

    override fun onUidReady(uid: String, userId: String?) {}

    override fun onMessage(message: String) {
    }

    override fun onUserType(user: PlatformUserSelfData, loginMethod: LoginAccount) {

    }

    override fun confirmResult(confirm: Boolean, callback: Function1<Boolean, Unit>) {
        // The confirm flag is ignored, and the callback always receives true.
        callback(true)
    }

    override fun querySimFlag(callback: Function1<Int, Unit>) {
        SimCountryDetector.queryChinaFlag(callback)
    }

    override fun reset() {

    }

    override fun showLoginButtonsDialog(supportedTypes: List<LoginAccount>, callback: Function2<LoginAccount?, Boolean?, Unit>) {
        Logger3.info { describeButtonList(supportedTypes) }
        // An external handler may show its own login UI instead
        val handler = MudiProvider.getMudiConfig()
        // When the external handler returns true it owns the callback, and no built-in dialog is
        // created.
        if (handler != null && handler.showLoginButtons(supportedTypes, callback))
            return

        // Every lookup below needs a current activity. The !! throws if none is held.
        val dialog = Dialog(ActivityHolder.currentActivity()!!)
        val inflater = LayoutInflater.from(ActivityHolder.currentActivity()!!)
        val resourcesId = ResourceHelper.getLayoutId(ActivityHolder.currentActivity()!!,"velriren_res_login_dialog")

        val dialogViews = inflater.inflate(resourcesId, null)

        var resTag = "ja"
        // A system language containing "ja" selects the ja view variants and anything else selects
        // def. The suffix decides which checkbox and links get wired.
        if (BusinessUtil.getSystemLanguage().contains("ja")) {
            resTag = "ja"
        } else {
            resTag = "def"
        }


        // Only the block for the chosen language is made visible. A missing view id throws here.
        dialogViews.findViewById<RelativeLayout>(ResourceHelper.getViewId(ActivityHolder.currentActivity()!!, "velriren_res_login_agree_$resTag"))!!.visibility =
            View.VISIBLE


        val button = dialogViews.findViewById<Button>(ResourceHelper.getViewId(ActivityHolder.currentActivity()!!, "velriren_res_login_button_cancel"))!!
        // Cancel reports (null, true). A login choice reports (type, false), so the callback can
        // tell the two apart.
        button.visibility = if (SdkCore.config.isLoginCancelEnabled()) View.VISIBLE else View.GONE
        button.setOnClickListener {
            callback(null, true)
            dialog.dismiss()
        }

        val cb = dialogViews.findViewById<CheckBox>(
            ResourceHelper.getViewId(
                ActivityHolder.currentActivity()!!,
                "velriren_res_login_cb_${resTag}"
            )
        )!!

        val agreement = dialogViews.findViewById<TextView>(
            ResourceHelper.getViewId(
                ActivityHolder.currentActivity()!!, "velriren_res_login_text_agreement_${resTag}"
            )
        )!!

        val privacy = dialogViews.findViewById<TextView>(
            ResourceHelper.getViewId(
                ActivityHolder.currentActivity()!!, "velriren_res_login_text_privacy_${resTag}"
            )
        )!!

        agreement.setOnClickListener {
            openUserAgreement(it)
        }
        privacy.setOnClickListener {
            openPrivacyPolicy(it)
        }


        // Button ids are built from the enum's toString, for example "velriren_res_login_button_gg".
        // A type with no matching view is skipped.
        supportedTypes.forEach { type: LoginAccount ->

                 val btn =
                    dialogViews.findViewById<View>(
                        ResourceHelper.getViewId(
                            ActivityHolder.currentActivity()!!,
                            "velriren_res_login_button_$type"
                        )
                    )

                if (btn == null) {

                } else {

                    // Huawei swaps the image in a separate child view, gg and fb set the button
                    // background, and guest keeps its layout styling.
                    btn.visibility = View.VISIBLE
                    when (type) {
                        LoginAccount.huawei -> {
                            dialogViews.findViewById<ImageView>(ResourceHelper.getViewId(ActivityHolder.currentActivity()!!,"velriren_res_login_button_huawei_res"))!!
                                .setImageResource(
                                    ResourceHelper.getDrawableId(ActivityHolder.currentActivity()!!,"velriren_res_login_btn_huawei")
                                )
                        }
                        LoginAccount.gg -> {
                            btn.setBackgroundResource(ResourceHelper.getDrawableId(ActivityHolder.currentActivity()!!,"velriren_res_login_btn_gg"))
                        }

                        LoginAccount.fb -> {
                            btn.setBackgroundResource(ResourceHelper.getDrawableId(ActivityHolder.currentActivity()!!,"velriren_res_login_btn_fb"))
                        }

                        LoginAccount.guest -> {
                        }
                        else -> {
                            // Any other type stays visible but gets no click listener, because
                            // return@forEach ends this iteration before the listener is set.
                            Logger3.warn { describeBackgroundError(type) }
                            return@forEach
                        }
                    }
                    btn.setOnClickListener {
                        onLoginButtonClicked(cb, callback, type, dialog, it)
                    }
                }
        }



        dialog.setContentView(dialogViews)
        // The root's layout params are read after setContentView, then the width is set to the
        // full screen width in pixels.
        val layoutParams = dialogViews.layoutParams
        layoutParams.width = ActivityHolder.currentActivity()!!.resources.displayMetrics.widthPixels
        dialogViews.layoutParams = layoutParams
        dialog.window?.setGravity(Gravity.CENTER)

        dialog.show()
        // The window background and dim are changed after show(), so only the inflated layout is
        // visible over the activity.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setDimAmount(0f)

        // Outside touches and back presses cannot close the dialog. It closes only through cancel
        // or an accepted login button.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)


    }

    fun onLoginButtonClicked(cb: CheckBox, callback: Function2<LoginAccount?, Boolean?, Unit>, type: LoginAccount, dialog: Dialog, view: View) {
        // With the agreement unticked, a toast such as "<tips> <agreement>&<privacy>" appears and
        // the dialog stays open.
        if (!cb.isChecked) {
            val prefix = ResourceHelper.getString(ActivityHolder.currentActivity()!!,"velriren_res_text_ui_login_confirm_tips")
            val userAgreement = ResourceHelper.getString(ActivityHolder.currentActivity()!!,"velriren_res_text_ui_login_checkbox_user_agreement")
            val privacy = ResourceHelper.getString(ActivityHolder.currentActivity()!!,"velriren_res_text_ui_login_checkbox_privacy_agreement")
            Toast.makeText(
                ActivityHolder.currentActivity()!!, prefix + " " + userAgreement + "&" + privacy, Toast.LENGTH_SHORT
            ).show()
            return
        }
        // The chosen type is reported before the dialog is dismissed.
        callback(type, false)
        dialog.dismiss()
    }

    companion object {
        private fun describeButtonList(supportedTypes: List<LoginAccount>): String {
            return "showLoginButtonListDialog, type - ${supportedTypes}"
        }


        private fun describeBackgroundError(type: LoginAccount): String {
            return "showLoginButtonsDialog type not support set background type=$type"
        }

        fun openPrivacyPolicy(v: View) {
            // Opens the privacy URL as a VIEW intent. Any exception, including a missing current
            // activity or no app to handle the intent, is swallowed.
            val intent = Intent("android.intent.action.VIEW", Uri.parse(Velriren_SDK.getPrivacyURL()))
            try {
                val activity = ActivityHolder.currentActivity()!!
                startActivitySafely(activity, intent)
            } catch (e: Throwable) {
            }
        }
        fun openUserAgreement(v: View) {
            // Works the same way as openPrivacyPolicy, but with the user agreement URL.
            val intent = Intent("android.intent.action.VIEW", Uri.parse(Velriren_SDK.getUserURL()))
            try {
                val activity = ActivityHolder.currentActivity()!!
                startActivitySafely(activity, intent)
            } catch (e: Throwable) {
            }
        }

        fun startActivitySafely(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            // A null intent is ignored after the log line.
            if (intent == null) return
            activity.startActivity(intent)


        }
    }
}
