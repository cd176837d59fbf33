/*
 * Builds the account center as a chain of AlertDialogs on the current activity. A menu choice
 * either opens a sub-dialog or posts the matching event to the EventBus as a call. Every call's
 * reply goes to showResult. Nothing is shown when there is no current activity.
 */
package com.velriren.sdk.business.login1

import android.app.Activity
import android.app.AlertDialog
import com.velriren.sdk.business.AppConfigLoader
import com.velriren.sdk.business.BusinessUtil
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.helper.ResourceHelper

/**
 * The account center (showAccountCenter), built from the velriren_res_text_account_center_* texts:
 * the main list (log out, delete account, transfer account, recover account, link account) with
 * Close, the delete confirmation and the link list. Each action is the SDK's own call (Logout,
 * Logout with deletion, the transfer code, SwitchAccount to a transfer-code login, Link, Unlink);
 * its answer is shown as a toast.
 */
class AccountCenterDialog(private val manager: LoginManager) {

    fun show() {
        // With no current activity the account center does not open.
        val activity = ActivityHolder.currentActivity() ?: return
        // The order of the items fixes the indexes the click handler switches on, so reordering
        // one means changing the when branches too.
        val items = arrayOf(
            text(activity, "main_logout"), text(activity, "main_del_account"), text(activity, "main_transfer"),
            text(activity, "main_recovery"), text(activity, "bind_title"),
        )
        AlertDialog.Builder(activity)
            .setTitle(text(activity, "main_title"))
            .setItems(items) { _, which ->
                when (which) {
                    // Logout with false is a plain logout; the delete dialog sends the same event
                    // with true.
                    0 -> EventBus.post(EventType.Logout.ordinal, false, ::showResult)
                    1 -> showDelete(activity)
                    2 -> showTransfer(activity)
                    // Recovery switches the account through a transfer-code login instead of
                    // opening a dialog here.
                    3 -> EventBus.post(EventType.SwitchAccount.ordinal, LoginAccount.transfer.name, ::showResult)
                    4 -> showLinks(activity)
                }
            }
            .setNegativeButton(text(activity, "main_close"), null)
            .show()
    }

    private fun showDelete(activity: Activity) {
        // Only the positive button posts anything; Cancel uses the shared localized text, not an
        // account center string.
        AlertDialog.Builder(activity)
            .setTitle(text(activity, "del_title"))
            .setMessage(text(activity, "del_tips1") + "\n" + text(activity, "del_tips2"))
            .setPositiveButton(text(activity, "del_delete")) { _, _ ->
                EventBus.post(EventType.Logout.ordinal, true, ::showResult)
            }
            .setNegativeButton(AppConfigLoader.localize(ResultCode.UIButtonCancel), null)
            .show()
    }

    /** The transfer id and password of this account (/sdk/user3/transfer_token). */
    private fun showTransfer(activity: Activity) {
        // The dialog is built inside the callback; a null answer shows the localized Fail text as
        // a toast instead.
        TransferManager.requestTransferToken { info ->
            if (info == null) {
                BusinessUtil.showToast(AppConfigLoader.localize(ResultCode.Fail))
                return@requestTransferToken
            }
            AlertDialog.Builder(activity)
                .setTitle(text(activity, "main_transfer"))
                .setMessage(info.first + "\n" + info.second)
                .setPositiveButton(AppConfigLoader.localize(ResultCode.UIButtonOK), null)
                .show()
        }
    }

    /** Each configured type but guest, linked ones offered for unlinking and the others for linking. */
    private fun showLinks(activity: Activity) {
        // Names in the current user's permissions count as linked; with no user the set is empty
        // and every type is offered for linking.
        val linked = manager.currentUser?.permissions.orEmpty()
        // fromString drops unknown names, and guest is never offered; for example, a config of
        // [guest, gg, fb, xyz] gives types [gg, fb].
        val types = SdkCore.config.loginTypes.value.mapNotNull { LoginAccount.fromString(it) }
            .filter { it != LoginAccount.guest }
        // items is built from the same types list, so a clicked index picks the matching type;
        // with gg linked the rows read "gg - <unbind text>" and "fb - <bind text>".
        val items = types.map {
            it.name + " - " + text(activity, if (it.name in linked) "bind_unbind" else "bind_bind")
        }.toTypedArray()
        AlertDialog.Builder(activity)
            .setTitle(text(activity, "bind_title"))
            .setItems(items) { _, which ->
                val type = types[which]
                // The choice is read against linked, the set taken when the dialog opened, not
                // against a fresh copy.
                val event = if (type.name in linked) EventType.Unlink else EventType.Link
                EventBus.post(event.ordinal, type.name, ::showResult)
            }
            .setNegativeButton(text(activity, "main_close"), null)
            .show()
    }

    /**
     * Only msg, the text of the reply's ResultCode, is shown; code and data are ignored, so
     * success and failure differ only in that text. The reply runs on the event queue's thread,
     * not in a click handler.
     */
    private fun showResult(code: Int, msg: String, data: Any?) {
        BusinessUtil.showToastAsync(msg)
    }

    /**
     * Every text key is velriren_res_text_account_center_ followed by part, for example
     * main_title.
     */
    private fun text(activity: Activity, part: String): String =
        ResourceHelper.getString(activity, "velriren_res_text_account_center_$part")
}
