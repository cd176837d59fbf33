package com.velriren.sdk.business.login1

import com.velriren.sdk.business.AppConfigLoader
import com.velriren.sdk.business.BusinessUtil
import com.velriren.sdk.business.ChargeApi
import com.velriren.sdk.business.ClientHolder
import com.velriren.sdk.business.HashedText
import com.velriren.sdk.business.LangException
import com.velriren.sdk.business.LoginCallbackContract
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.http.HttpError
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.http.HttpResponse
import com.velriren.sdk.common.util.JsonUtils

object AccountLogin {
    // Shows the account login UI through the callback and reports the result via the finish callback.
    fun loginWithUi(w1: LoginCallbackContract?, finish: (Map<String, String>?, Throwable?) -> Unit) {
        // Without UI support it fails at once, and no request is sent.
        if (w1 == null || (!w1.isUiSupported())) {
            finish(null, Exception("ui not support account login"))
            return
        }
        w1.requestLogin { acc, z, ret ->
            onCredentialsReceived(finish, w1, acc, z, ret)
        }
    }

    // Handles the entered account credentials, starting a login or registration request based on the provided flag.
    private fun onCredentialsReceived(
        finish: (Map<String, String>?, Throwable?) -> Unit,
        w1: LoginCallbackContract,
        acc: Pair<String?, String?>,
        z: Boolean,
        ret: (Boolean) -> Unit
    ) {
        val first = acc.first
        val second = acc.second
        // An empty account or password counts as a cancellation, not a login failure.
        if (first.isNullOrEmpty()) {
            finish(null, LangException(ResultCode.LoginCancel))
            return
        }
        if (second.isNullOrEmpty()) {
            finish(null, LangException(ResultCode.LoginCancel))
            return
        }
        requestAccountLogin(w1, first, second, z, finish, ret)
    }

    // Sends a login or registration request to the server using the provided credentials and handles the response.
    fun requestAccountLogin(
        w1: LoginCallbackContract,
        s: String,
        s1: String,
        z: Boolean,
        finish: (Map<String, String>?, Throwable?) -> Unit,
        finish1: (Boolean) -> Unit
    ) {
        // z selects registration; otherwise a normal login is requested.
        val path = "/sdk/user4/${if (z) "account_register" else "account_login"}"
        ChargeApi.request(
            path,
            ClientHolder.client,
            HttpRequest("POST", "", 3),
            buildLoginParams(s, s1),
            3
        ) { d1, h1, map ->
            handleLoginResponse(z, finish, finish1, w1, s, s1, d1, h1, map)
        }
    }

    // Handles the response from a login or registration request, processing the result and invoking appropriate callbacks.
    private fun handleLoginResponse(
        z: Boolean,
        finish: (Map<String, String>?, Throwable?) -> Unit,
        finish1: (Boolean) -> Unit,
        w1: LoginCallbackContract,
        s: String,
        s1: String,
        d1: HttpError?,
        h1: HttpResponse?,
        map: Map<*, *>
    ) {
        // On any failure, neither finish nor finish1 is called; the error is only reported and
        // shown as a toast.
        runCatching {
            if (d1 != null) {
                throw Exception(d1.message)
            }
            val rootJson = h1!!.json.value!!
            val retValue = JsonUtils.getLong(rootJson, "ret")
            // Only ret values 0, 2, 3 and 4 map to errors; any other value, or none, falls through
            // to the content check.
            if (retValue != null && retValue == 0L) {
                throw Exception(AppConfigLoader.localize(ResultCode.LoginFail))
            }
            if (retValue != null && retValue == 2L) {
                // The same code 2 means a wrong account or password on login, but an existing
                // account on registration.
                throw Exception( if (!z) AppConfigLoader.localize(ResultCode.LoginFailAccountNotExistOrPwdError) else AppConfigLoader.localize(ResultCode.LoginFailAccountAlreadyExists))
            }
            if (retValue != null && retValue == 3L) {
                throw Exception(AppConfigLoader.localize(ResultCode.LoginFailAccountFormatError))
            }
            if (retValue != null && retValue == 4L) {
                throw Exception(AppConfigLoader.localize(ResultCode.LoginFailPasswordFormatError))
            }
            val contentJson = h1.json.value!!.let { rootJson ->
                val content = rootJson.let { json ->
                    JsonUtils.getObject(json, "content")
                }
                content
            } ?: throw Exception("transfer_login content empty")
            val customToken = contentJson.let {
                JsonUtils.getString(contentJson, "custom_token")
            }
            if (customToken.isNullOrEmpty()) {
                throw Exception("transfer_login content invalid")
            }
            val credentials = mapOf("custom_token" to customToken)
            // finish gets only the custom token, and it runs before finish1(true).
            finish(credentials, null)
            finish1(true)
            // After a successful registration, the credentials are submitted on the task executor,
            // off the response callback.
            if (z) {
                TaskExecutor.execute {
                    submitCredentials(w1, s, s1)
                }
            }
        }.onFailure { e1 ->
            ErrorReporter.report(e1)
            val errorMessage = e1.message ?: AppConfigLoader.localize(ResultCode.LoginFail)
            BusinessUtil.showToastAsync(errorMessage)
        }
    }

    // Passes the newly registered credentials back to the login callback.
    private fun submitCredentials(w1: LoginCallbackContract, s: String, s1: String) {
        w1.submit(Pair(s, s1))
    }

    // Builds the request parameters: the package value and the account credentials.
    private fun buildLoginParams(s: String, s1: String): Map<String, Any> {
        // The device ID is sent as the package value, wrapped in HashedText like the credentials.
        val deviceId = SdkCore.deviceInfo.deviceId
        val params = mapOf(
            "package" to HashedText(deviceId),
            "account_id" to HashedText(s),
            "account_pwd" to HashedText(s1)
        )
        return params
    }
}
