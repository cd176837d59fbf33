/*
 * Builds the OAuth authorization address, then finishes the OAuth login by sending the nonce to
 * the server. buildOAuthUrl appends a state parameter and a redirect address to the caller's
 * StringBuilder and returns the URL together with its nonce. The caller must keep that nonce and
 * pass it, with the same stateType, to oauthLogin. oauthLogin posts both values to the oauth_login
 * endpoint, and the companion's handler turns the reply into a state code (0 failed, 1 succeeded,
 * 2 cancelled), which reaches the callback through TaskExecutor.
 */
package com.velriren.sdk.business.login1

import android.net.Uri
import com.velriren.sdk.business.ChargeApi
import com.velriren.sdk.business.ClientHolder
import com.velriren.sdk.business.MetaConfig
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.http.HttpError
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.http.HttpResponse
import com.velriren.sdk.common.logger.Logger3
import com.velriren.sdk.common.util.JsonUtils
import com.velriren.sdk.common.util.CommonUtils
import com.velriren.sdk.common.util.TimeUtil

class OAuthLoginHandler {

    /**
     * OAuth 登录流程处理器
     *
     * 流程：
     * 1. buildOAuthUrl → 生成 state + nonce，拼接 URL
     * 2. oauthLogin    → 用 nonce 换取内容后回调
     */
    fun buildOAuthUrl(stateType: String, endpoint: StringBuilder): Map<String, String> {
        // Each call makes a fresh 32-character nonce. It is both the first state field and the
        // value returned for oauthLogin.
        val nonce = CommonUtils.randomString(32)
        val stateParts = listOf(
            nonce,
            SdkCore.config.appId,
            MetaConfig.webClientId,
            stateType
        )
        // The four fields are joined with ^, and a fifth field holds TimeUtil.hash of that text
        // followed by sdkKey(), giving for example n^app^web^type^h.
        val preState = stateParts.joinToString("^")
        val encodeState = preState + "^" + TimeUtil.hash(preState + SdkCore.config.sdkKey())
        // Both parameters start with &, so endpoint must already carry a query string. The builder
        // is changed in place.
        endpoint.append("&state=" + Uri.encode(encodeState))

        val redirectUri = ClientHolder.client.buildUrl("/sdk/user2/oauth_redirect")
        endpoint.append("&redirect_uri=" + Uri.encode(redirectUri))
        Logger3.log { "createOAuthUrl,url=$endpoint" }
        return mapOf(
            "url" to endpoint.toString(),
            "nonce" to nonce
        )
    }

    fun oauthLogin(stateType:String, nonce: String, fn: (state: Int, data: Map<String, String>?) -> Unit) {
        val params = mapOf("state_type" to stateType, "nonce" to nonce)
        val httpRequest = HttpRequest("POST", ClientHolder.client.buildUrl("/sdk/user2/oauth_login"))
        ChargeApi.request(httpRequest, params, 3) { err, resp, tag ->
            handleOAuthLoginResponse(fn, err, resp, tag)
        }
    }

    private companion object {

        fun handleOAuthLoginResponse(
            fn: (state: Int, data: Map<String, String>?) -> Unit,
            err: HttpError?,
            resp: HttpResponse?,
            tag: Any?
        ) {
            if (err != null) {
                // A transport error gives state 0. Any ret other than 2 goes on to the content
                // check.
                TaskExecutor.execute { notifyOAuthFailed(fn) }
                return
            }
            val json = resp!!.json.value!!
            val ret = JsonUtils.getLong(json, "ret")!!
            if (ret == 2L) {
                TaskExecutor.execute { notifyOAuthCancelled(fn) }
                return
            }
            val content = JsonUtils.getObject(json, "content")
            if (content == null) {
                TaskExecutor.execute { notifyOAuthFailure(fn) }
                return
            }
            // Every content value becomes a string, and a null from asString is replaced by an
            // empty string.
            val map = content.entries.associate { it.key to (JsonUtils.asString(it.value) ?: "") }
            TaskExecutor.execute { notifyOAuthSucceeded(fn, map) }
        }

        private fun notifyOAuthFailed(fn: (state: Int, data: Map<String, String>?) -> Unit) {
            fn(0, null)
        }

        private fun notifyOAuthSucceeded(
            fn: (state: Int, data: Map<String, String>?) -> Unit,
            map: Map<String, String>
        ) {
            fn(1, map)
        }

        private fun notifyOAuthFailure(fn: (state: Int, data: Map<String, String>?) -> Unit) {
            fn(0, null)
        }

        private fun notifyOAuthCancelled(fn: (state: Int, data: Map<String, String>?) -> Unit) {
            fn(2, null)
        }
    }
}
