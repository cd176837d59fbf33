package com.velriren.sdk.business.login1

import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import com.velriren.sdk.business.AppConfigLoader
import com.velriren.sdk.business.BusinessUtil
import com.velriren.sdk.business.LoginCallbackContract
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.mudi.NoopLoginCallback
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.helper.ResourceHelper

/**
 * The SDK's own input for the account and transfer-code logins, which the outside UI
 * (NoopLoginCallback) declines: account and password for AccountLogin, the transfer id and password
 * (checked with /sdk/user3/transfer_check) and the role's confirmation for TransferManager. Every
 * other hook is NoopLoginCallback's. A dialog stays open on a wrong entry (its text as a toast) and
 * closes on success or cancel.
 */
object LoginInputDialog : LoginCallbackContract by NoopLoginCallback {

    override fun isUiSupported(): Boolean = true

    /** Account and password; OK logs in (fn's flag false), Cancel answers empty values (LoginCancel). */
    override fun requestLogin(fn: (Pair<String, String>, Boolean, (Boolean) -> Unit) -> Unit): Boolean {
        val activity = ActivityHolder.currentActivity() ?: return false
        val account = EditText(activity)
        val password = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val dialog = AlertDialog.Builder(activity)
            .setView(column(account, password))
            .setPositiveButton(AppConfigLoader.localize(ResultCode.UIButtonOK), null)
            .setNegativeButton(AppConfigLoader.localize(ResultCode.UIButtonCancel)) { _, _ ->
                fn(Pair("", ""), false) {}
            }
            .setCancelable(false)
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val id = account.text.toString().trim()
            val pwd = password.text.toString()
            when {
                id.isEmpty() -> BusinessUtil.showToast(AppConfigLoader.localize(ResultCode.LoginFailAccountFormatError))
                pwd.isEmpty() -> BusinessUtil.showToast(text("velriren_res_text_account_pwd_empty"))
                else -> fn(Pair(id, pwd), false) { done -> if (done) TaskExecutor.execute { dialog.dismiss() } }
            }
        }
        return true
    }

    /** Transfer id and password, checked by the server; fn gets the checked data, or null on cancel. */
    override fun showUi(fn: (TransferManager.CheckData?) -> Unit) {
        val activity = ActivityHolder.currentActivity()
        if (activity == null) {
            fn(null)
            return
        }
        val transferId = EditText(activity)
        val transferPwd = EditText(activity)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(text("velriren_res_text_account_center_main_recovery"))
            .setView(column(transferId, transferPwd))
            .setPositiveButton(AppConfigLoader.localize(ResultCode.UIButtonOK), null)
            .setNegativeButton(AppConfigLoader.localize(ResultCode.UIButtonCancel)) { _, _ -> fn(null) }
            .setCancelable(false)
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val id = transferId.text.toString().trim()
            val pwd = transferPwd.text.toString().trim()
            if (id.isEmpty() || pwd.isEmpty()) {
                BusinessUtil.showToast(text("velriren_res_text_transfer_data_invalid"))
                return@setOnClickListener
            }
            TransferManager.checkTransfer(id, pwd) { error, data ->
                TaskExecutor.execute {
                    if (data == null) {
                        BusinessUtil.showToast(error?.message ?: text("velriren_res_text_transfer_data_not_found"))
                    } else {
                        dialog.dismiss()
                        fn(data)
                    }
                }
            }
        }
    }

    /** Asks to take over the role of the transfer code ("name (id)"); fn gets the answer. */
    override fun login(roleId: String, roleName: String, fn: (Boolean) -> Unit) {
        val activity = ActivityHolder.currentActivity()
        if (activity == null) {
            fn(false)
            return
        }
        AlertDialog.Builder(activity)
            .setTitle(text("velriren_res_text_account_center_main_recovery"))
            .setMessage("$roleName ($roleId)")
            .setPositiveButton(AppConfigLoader.localize(ResultCode.UIButtonOK)) { _, _ -> fn(true) }
            .setNegativeButton(AppConfigLoader.localize(ResultCode.UIButtonCancel)) { _, _ -> fn(false) }
            .setCancelable(false)
            .show()
    }

    private fun column(vararg fields: EditText): LinearLayout =
        LinearLayout(fields[0].context).apply {
            orientation = LinearLayout.VERTICAL
            fields.forEach { addView(it) }
        }

    private fun text(name: String): String = ResourceHelper.getString(ActivityHolder.currentActivity()!!, name)
}
