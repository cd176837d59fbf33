/*
 * Drives an account transfer through ChargeApi's /sdk/user3/transfer_* endpoints. loginViaUi asks
 * the supplied UI for CheckData and confirms with ui.login. It then trades CheckData.token in
 * transferLogin for a custom token, which it hands to finish in a map under "custom_token".
 * checkTransfer builds CheckData from a transfer id and password. requestTransferToken and
 * getTransferInfo fetch a fresh id and password pair: the first through a callback, the second as
 * a TransferGet event on EventBus. The shared dmmId is sent with checkTransfer, transferLogin and
 * getTransferInfo.
 */
package com.velriren.sdk.business.login1

import com.velriren.sdk.Velriren_DataTransferInfo
import com.velriren.sdk.Velriren_TransferInfoOptions
import com.velriren.sdk.business.AppConfigLoader
import com.velriren.sdk.business.BusinessUtil
import com.velriren.sdk.business.ChargeApi
import com.velriren.sdk.business.ClientHolder
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.LangException
import com.velriren.sdk.business.LoginCallbackContract
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.util.JsonUtils
import kotlinx.serialization.json.JsonObject

object TransferManager {

    /**
     * Read each time a request map is built, so a new value affects only later requests;
     * requestTransferToken never sends it.
     */
    @Volatile
    var dmmId: String? = null

    /**
     * finish gets exactly one of a result map or an error. An absent or unsupported ui gives a
     * plain Exception, and a null CheckData from showUi gives LangException(LoginCancel).
     */
    fun loginViaUi(ui: LoginCallbackContract?, finish: (Map<String, String>?, Throwable?) -> Unit) {
        if (ui != null && ui.isUiSupported()) {
            ui.showUi { checkData ->
                if (checkData == null) {
                    finish(null, LangException(ResultCode.LoginCancel))
                    return@showUi
                }
                // startLogin runs on TaskExecutor rather than inside the showUi callback.
                TaskExecutor.execute { startLogin(ui, checkData, finish) }
            }
        } else {
            finish(null, Exception("ui not support"))
        }
    }

    private fun startLogin(ui: LoginCallbackContract, checkData: CheckData, finish: (Map<String, String>?, Throwable?) -> Unit) {
        // A missing role id or name is passed to the UI as an empty string, and a false result is
        // reported as LoginCancel.
        ui.login(checkData.roleId ?: "", checkData.roleName ?: "") { loginRes ->
            if (!loginRes) {
                finish(null, LangException(ResultCode.LoginCancel))
                return@login
            }
            // The dialog is shown only around transferLogin and is dismissed before finish on both
            // success and error.
            BusinessUtil.showDialogAsync()
            transferLogin(checkData.token) { err, customToken ->
                BusinessUtil.dismissDialogAsync()
                // The !! holds because transferLogin passes a non-empty token whenever err is
                // null.
                if (err != null) finish(null, err) else finish(mapOf("custom_token" to customToken!!), null)
            }
        }
    }

    data class CheckData(val token: String, val roleId: String?, val roleName: String?)

    /**
     * Resolves to exactly one of an error or CheckData. ret 2 maps to a localized
     * account-or-password error and ret 3 to LinkAlready; any other or missing ret goes on to read
     * content. Example: ret 0 with content {"token":"t1"} yields CheckData("t1", null, null).
     */
    fun checkTransfer(id: String, pwd: String, fn: (Throwable?, CheckData?) -> Unit) {
        val params = mapOf("transfer_id" to id, "transfer_pwd" to pwd, "dmm_id" to dmmId)
        ChargeApi.request(
            "/sdk/user3/transfer_check", ClientHolder.client,
            HttpRequest("POST", "", 1), params,
            3
        ) { err, rsp, _ ->
            try {
                // A transport error is rewrapped keeping only its message, so the catch below
                // forwards it the same way as any parse failure.
                if (err != null) throw Exception(err.message)
                val body = rsp!!.json.value as JsonObject
                val ret = JsonUtils.getLong(body, "ret")
                if (ret != null && ret == 2L) throw Exception(AppConfigLoader.localize(ResultCode.LoginFailAccountNotExistOrPwdError))
                if (ret != null && ret == 3L) throw Exception(AppConfigLoader.localize(ResultCode.LinkAlready))
                val content = JsonUtils.getObject(rsp.json.value as JsonObject, "content") ?: throw Exception("transfer_check content empty")
                val token = JsonUtils.getString(content, "token")
                val roleName = JsonUtils.getString(content, "role_name")
                val roleId = JsonUtils.getString(content, "role_id")
                // Only the token is required; the role id and name may be absent.
                if (token.isNullOrEmpty()) throw Exception("transfer_check content invalid")
                fn(null, CheckData(token, roleId, roleName))
            } catch (e: Throwable) {
                fn(e, null)
            }
        }
    }

    /**
     * Follows the same flow as checkTransfer, with ret 4 as an extra localized Unknown error.
     * Success delivers the non-empty custom_token string.
     */
    fun transferLogin(token: String, fn: (Throwable?, String?) -> Unit) {
        val params = mapOf("token" to token, "dmm_id" to dmmId)
        ChargeApi.request(
            "/sdk/user3/transfer_login", ClientHolder.client,
            HttpRequest("POST", "", 1), params,
            3
        ) { err, rsp, _ ->
            try {
                if (err != null) throw Exception(err.message)
                val body = rsp!!.json.value as JsonObject
                val ret = JsonUtils.getLong(body, "ret")
                if (ret != null && ret == 2L) throw Exception(AppConfigLoader.localize(ResultCode.LoginFailAccountNotExistOrPwdError))
                if (ret != null && ret == 3L) throw Exception(AppConfigLoader.localize(ResultCode.LinkAlready))
                if (ret != null && ret == 4L) throw Exception(AppConfigLoader.localize(ResultCode.Unknown))
                val content = JsonUtils.getObject(rsp.json.value as JsonObject, "content") ?: throw Exception("transfer_login content empty")
                val customToken = JsonUtils.getString(content, "custom_token")
                if (customToken.isNullOrEmpty()) throw Exception("transfer_login content invalid")
                fn(null, customToken)
            } catch (e: Throwable) {
                fn(e, null)
            }
        }
    }

    // Delivers null when the token could not be obtained.
    fun requestTransferToken(fn: (Pair<String, String>?) -> Unit) {
        // Unlike the two calls above, every outcome is delivered on TaskExecutor. Transport errors
        // give null without a report, while missing content or data is reported to ErrorReporter
        // before null is delivered.
        ChargeApi.request(
            "/sdk/user3/transfer_token", ClientHolder.client,
            HttpRequest("POST", "", 1), emptyMap<String, String>(),
            3
        ) { err, rsp, _ ->
            if (err != null) {
                TaskExecutor.execute { fn(null) }
                return@request
            }
            val content = JsonUtils.getObject(rsp!!.json.value as JsonObject, "content")
            if (content == null) {
                ErrorReporter.report(Exception("transfer_token content null"))
                TaskExecutor.execute { fn(null) }
                return@request
            }
            val data = JsonUtils.getString(content, "data")
            if (data.isNullOrEmpty()) {
                ErrorReporter.report(Exception("transfer_token content invalid"))
                TaskExecutor.execute { fn(null) }
                return@request
            }
            // The first element from parseData is taken as the transfer id and the second as the
            // password.
            val arr = ChargeApi.parseData(data)
            val transferId = arr[0]; val transferPwd = arr[1]
            TaskExecutor.execute { fn(Pair(transferId, transferPwd)) }
        }
    }

    /**
     * Reports only through EventBus, using the current session token. Each failure posts
     * TransferGet with 0 and Fail; success posts 1, Success and a Velriren_DataTransferInfo
     * holding the parsed id and password.
     */
    internal fun getTransferInfo(options: Velriren_TransferInfoOptions) {
        val token = SdkCore.session.token.value
        // force is sent as 1 for true and 0 for false.
        val params = mapOf("token" to token, "role_name" to options.roleName, "role_id" to options.roleId,
                            "force" to (if (options.force) 1 else 0), "dmm_id" to dmmId)
        ChargeApi.request(
            "/sdk/user3/transfer_get", ClientHolder.client,
            HttpRequest("POST", "", 1), params,
            7
        ) { err, rsp, _ ->
            if (err != null) {
                EventBus.post(EventType.TransferGet.ordinal, 0, ResultCode.Fail.ordinal)
                return@request
            }
            val content = JsonUtils.getObject(rsp!!.json.value as JsonObject, "content")
            if (content == null) {
                ErrorReporter.report(Exception("transfer_get content null"))
                EventBus.post(EventType.TransferGet.ordinal, 0, ResultCode.Fail.ordinal)
                return@request
            }
            val data = JsonUtils.getString(content, "data")
            if (data.isNullOrEmpty()) {
                ErrorReporter.report(Exception("transfer_get content invalid"))
                EventBus.post(EventType.TransferGet.ordinal, 0, ResultCode.Fail.ordinal)
                return@request
            }
            val arr = ChargeApi.parseData(data)
            val transferId = arr[0]; val transferPwd = arr[1]
            EventBus.post(EventType.TransferGet.ordinal, 1, ResultCode.Success.ordinal, Velriren_DataTransferInfo(transferId, transferPwd))
        }
    }
}
