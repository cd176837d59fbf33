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
    fun loginWithUi(ui: LoginCallbackContract?, finish: (Map<String, String>?, Throwable?) -> Unit) {
        // Without UI support it fails at once, and no request is sent.
        if (ui == null || (!ui.isUiSupported())) {
            finish(null, Exception("ui not support account login"))
            return
        }
        ui.requestLogin { credentials, register, reply ->
            onCredentialsReceived(finish, ui, credentials, register, reply)
        }
    }

    // Handles the entered account credentials, starting a login or registration request based on the provided flag.
    private fun onCredentialsReceived(
        finish: (Map<String, String>?, Throwable?) -> Unit,
        ui: LoginCallbackContract,
        credentials: Pair<String?, String?>,
        register: Boolean,
        reply: (Boolean) -> Unit
    ) {
        val first = credentials.first
        val second = credentials.second
        // An empty account or password counts as a cancellation, not a login failure.
        if (first.isNullOrEmpty()) {
            finish(null, LangException(ResultCode.LoginCancel))
            return
        }
        if (second.isNullOrEmpty()) {
            finish(null, LangException(ResultCode.LoginCancel))
            return
        }
        requestAccountLogin(ui, first, second, register, finish, reply)
    }

    // Sends a login or registration request to the server using the provided credentials and handles the response.
    fun requestAccountLogin(
        ui: LoginCallbackContract,
        account: String,
        password: String,
        register: Boolean,
        finish: (Map<String, String>?, Throwable?) -> Unit,
        reply: (Boolean) -> Unit
    ) {
        // register selects registration; otherwise a normal login is requested.
        val path = "/sdk/user4/${if (register) "account_register" else "account_login"}"
        ChargeApi.request(
            path,
            ClientHolder.client,
            HttpRequest("POST", "", 3),
            buildLoginParams(account, password),
            3
        ) { error, response, map ->
            handleLoginResponse(register, finish, reply, ui, account, password, error, response, map)
        }
    }

    // Handles the response from a login or registration request, processing the result and invoking appropriate callbacks.
    private fun handleLoginResponse(
        register: Boolean,
        finish: (Map<String, String>?, Throwable?) -> Unit,
        reply: (Boolean) -> Unit,
        ui: LoginCallbackContract,
        account: String,
        password: String,
        error: HttpError?,
        response: HttpResponse?,
        map: Map<*, *>
    ) {
        // On any failure, neither finish nor reply is called; the error is only reported and
        // shown as a toast.
        runCatching {
            if (error != null) {
                throw Exception(error.message)
            }
            val rootJson = response!!.json.value!!
            val retValue = JsonUtils.getLong(rootJson, "ret")
            // Only ret values 0, 2, 3 and 4 map to errors; any other value, or none, falls through
            // to the content check.
            if (retValue != null && retValue == 0L) {
                throw Exception(AppConfigLoader.localize(ResultCode.LoginFail))
            }
            if (retValue != null && retValue == 2L) {
                // The same code 2 means a wrong account or password on login, but an existing
                // account on registration.
                throw Exception( if (!register) AppConfigLoader.localize(ResultCode.LoginFailAccountNotExistOrPwdError) else AppConfigLoader.localize(ResultCode.LoginFailAccountAlreadyExists))
            }
            if (retValue != null && retValue == 3L) {
                throw Exception(AppConfigLoader.localize(ResultCode.LoginFailAccountFormatError))
            }
            if (retValue != null && retValue == 4L) {
                throw Exception(AppConfigLoader.localize(ResultCode.LoginFailPasswordFormatError))
            }
            val contentJson = response.json.value!!.let { rootJson ->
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
            // finish gets only the custom token, and it runs before reply(true).
            finish(credentials, null)
            reply(true)
            // After a successful registration, the credentials are submitted on the task executor,
            // off the response callback.
            if (register) {
                TaskExecutor.execute {
                    submitCredentials(ui, account, password)
                }
            }
        }.onFailure { e ->
            ErrorReporter.report(e)
            val errorMessage = e.message ?: AppConfigLoader.localize(ResultCode.LoginFail)
            BusinessUtil.showToastAsync(errorMessage)
        }
    }

    // Passes the newly registered credentials back to the login callback.
    private fun submitCredentials(ui: LoginCallbackContract, account: String, password: String) {
        ui.submit(Pair(account, password))
    }

    // Builds the request parameters: the package value and the account credentials.
    private fun buildLoginParams(account: String, password: String): Map<String, Any> {
        // The device ID is sent as the package value, wrapped in HashedText like the credentials.
        val deviceId = SdkCore.deviceInfo.deviceId
        val params = mapOf(
            "package" to HashedText(deviceId),
            "account_id" to HashedText(account),
            "account_pwd" to HashedText(password)
        )
        return params
    }
}
