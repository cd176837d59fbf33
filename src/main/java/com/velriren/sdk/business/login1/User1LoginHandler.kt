/*
 * Runs the user1 account calls against the server: login, token refresh, link and unlink. Login
 * and refresh both end in handleLoginResult, which posts to EventBus under the caller's loginTag,
 * with PlatformUserSelfData on success and null otherwise. Link and unlink report through
 * callbacks run on TaskExecutor. The signed-in session is one stored string "token,uid" under
 * StorageKeys.sTokenKey, read by getSession and written by saveSession, and requestToken uses it
 * to pick a region and send the token. logout and updateToken touch that entry only when the
 * stored uid matches.
 */
package com.velriren.sdk.business.login1

import com.velriren.sdk.business.BusinessUtil
import com.velriren.sdk.business.ChargeApi
import com.velriren.sdk.business.ClientHolder
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.StorageKeys
import com.velriren.sdk.common.ErrorEvent
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.http.HttpError
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.http.HttpResponse
import com.velriren.sdk.common.logger.Logger3
import com.velriren.sdk.common.storage.StorageManager
import com.velriren.sdk.common.util.CommonUtils
import com.velriren.sdk.common.util.JsonUtils

class User1LoginHandler {

    /**
     * Copies params so the caller's map is left untouched, then adds type. A type key supplied by
     * the caller is overwritten.
     */
    fun login(type: String, params: Map<String, String>, retry: Int, loginTag: Int) {
        val requestParams = params.toMutableMap()
        requestParams["type"] = type
        val path = "/sdk/user1/login"
        val request = HttpRequest("POST", "", retry)
        if (type == "token") {
            ChargeApi.request(path,
                ClientHolder.client, request,
                requestParams, 3
            ) { err, resp, tag ->
                handleTokenLoginResponse(loginTag,err, resp, tag)
            }
            return
        }
        ChargeApi.request(path,
            ClientHolder.client, request, requestParams, 3
        ) { err, resp, tag ->
            handlePlainLoginResponse( loginTag,err, resp, tag)
        }
    }

    /**
     * Uses bUpgraded=false, so identity types 0 and 2 post without writing the session, and
     * bShowTip=true, so ret 2 and 3 also post a LogoutNonUI event.
     */
    private fun handlePlainLoginResponse(
        businessId: Int,
        err: HttpError?,
        resp: HttpResponse?,
        listener: Any?
    ) {
        handleLoginResult(err, resp, false, businessId, true)
    }

    /**
     * Takes the same route as the plain handler, with bUpgraded=false and bShowTip=true.
     */
    private fun handleTokenLoginResponse(
        businessId: Int,
        err: HttpError?,
        resp: HttpResponse?,
        listener: Any?
    ) {
        handleLoginResult(err, resp, false, businessId, true)
    }

    /**
     * Checks the reply in a fixed order: transport error, ret 3 and 2 (only when bShowTip is set),
     * ret 99, missing content, unreadable custom_token, then identityType. Every early exit posts
     * null under loginTag so its listener is answered. bUpgraded selects the error label and
     * decides whether a session is saved.
     */
    fun handleLoginResult(
        err: HttpError?,
        resp: HttpResponse?,
        bUpgraded: Boolean,
        loginTag: Int,
        bShowTip: Boolean
    ) {
        val type = if (bUpgraded) {
            "requestUser1Token_fail"
        } else {
            "requestUser1Login_fail"
        }
        if (err != null) {
            EventBus.post(loginTag, null)
            return
        }
        val json = resp!!.json.value!!
        // A missing ret counts as 0 and falls through. When called from requestToken, bShowTip is
        // false, so ret 3 skips both logout branches and the reply is read for content.
        val ret = JsonUtils.getLong(json, "ret") ?: 0L
        if (ret == 3L && bShowTip) {
            EventBus.post(loginTag, null)
            // ret 3 posts LogoutNonUI with true and ret 2 posts it with false, after the login
            // listener has already received null.
            EventBus.post(EventType.LogoutNonUI.ordinal, true) { _, _, _ -> }
            return
        }
        if (ret == 2L && bShowTip) {
            EventBus.post(loginTag, null)
            EventBus.post(EventType.LogoutNonUI.ordinal, false) { _, _, _ -> }
            return
        }
        if (ret == 99L) {
            val msg = JsonUtils.getString(resp.json.value!!, "msg")
            // The server msg is shown only if it is present. Null is posted either way.
            if (!msg.isNullOrEmpty()) {
                BusinessUtil.showToastAsync(msg)
            }
            EventBus.post(loginTag, null)
            return
        }
        val content = JsonUtils.getObject(resp.json.value!!, "content")
        if (content == null) {
            val error = ErrorEvent(type, "content empty")
            ErrorReporter.report(error)
            EventBus.post(loginTag, null)
            return
        }
        // A missing custom_token becomes an empty string, which is handed to fromJson. A null
        // result is reported and posted as failure.
        val customToken = JsonUtils.getString(content, "custom_token") ?: ""
        val userSelfData = PlatformUserSelfData.fromJson(customToken)
        if (userSelfData == null) {
            val error = ErrorEvent(type, "content[custom_token] invalid,$content")
            ErrorReporter.report(error)
            EventBus.post(loginTag, null)
            return
        }
        Logger3.log { "HandlerUser1 data=${userSelfData}" }
        try {
            when (userSelfData.identityType) {
                // Types 0 and 2 finish at once. Type 1 waits on runWithMudiResult through
                // TaskExecutor before anything is posted.
                0,2 -> {
                    if (bUpgraded) {
                        saveSession(userSelfData.token,userSelfData.uid)
                    }
                    EventBus.post(loginTag, userSelfData)
                }
                1 -> {
                    TaskExecutor.execute { dispatchUserResult(bUpgraded, userSelfData, loginTag) }
                }
                else -> {

                }
            }
        } catch (e: Exception) {
            // Exceptions thrown inside the when block are reported and answered with null.
            ErrorReporter.report(e)
            EventBus.post(loginTag, null)
        }
    }

    /**
     * The boolean from runWithMudiResult decides, in applyUserResult, whether the login stands.
     */
    private fun dispatchUserResult(bUpgraded: Boolean, data: PlatformUserSelfData, loginTag: Int) {
        BusinessUtil.runWithMudiResult {
            applyUserResult(bUpgraded, data, loginTag, it)
        }
    }

    private fun getCancelTipText() = "Cooling tips dialog select cancel"

    private fun applyUserResult(
        bUpgraded: Boolean, data: PlatformUserSelfData,
        loginTag: Int, bResult: Boolean
    ) {
        // true saves the session when upgraded and posts the data. false logs the cancel text and
        // posts null, matching the failure path.
        if (bResult) {
            if (bUpgraded) {
                saveSession(data.token,data.uid)
            }
            EventBus.post(loginTag, data)
        } else {
            Logger3.log {
                getCancelTipText()
            }
            EventBus.post(loginTag, null)
        }
    }

    /**
     * Reads the stored (token, uid) pair. The uid looks up platform info, and that info's region,
     * if it has one, picks the base URL through SdkCore.buildUrl. With no session, region is null
     * and the token sent is null.
     */
    fun requestToken(retry: Int, loginTag: Int) {
        val pair = getSession()
        val platformInfo = pair?.let { PlatformInfoRepository.find(it.second) }
        val region = platformInfo?.takeIf { it.hasRegion() }?.region
        val url = SdkCore.buildUrl(region, "/sdk/user1/token")
        val httpRequest = HttpRequest("POST", url, retry)
        ChargeApi.request("/sdk/user1/token",
            ClientHolder.client, httpRequest,
            mapOf("token" to pair?.first), 3
        ) { err, data, tag ->
            handleTokenRefreshResponse(loginTag, err, data, tag)
        }
    }

    /**
     * Copies params and sets type as login does. The callback gets 1 with the linked user, 2 when
     * ret is 2, and 0 for any failure.
     */
    fun link(type: String, params: Map<String, String>, fn: (state: Int, data: PlatformUserSelfData?) -> Unit) {
        val requestParams = params.toMutableMap()
        requestParams["type"] = type
        val path = "/sdk/user1/link"
        val request = HttpRequest("POST", "", 1)
        ChargeApi.request(
            path,
            ClientHolder.client, request, requestParams, 7
        ) { err, resp, tag ->
            handleLinkResponse(fn, err, resp, tag)
        }
    }

    fun unlink(type: String, fn: (state: Boolean, data: String?) -> Unit) {
        val requestParams = mapOf("type" to type)
        val path = "/sdk/user1/unlink"
        val request = HttpRequest("POST", "", 1)
        ChargeApi.request( path,
            ClientHolder.client,
            request,
            requestParams, 7
        ) { err, resp, tag ->
            handleUnlinkResponse(fn, err, resp, tag)
        }
    }

    /**
     * Passes bUpgraded=true, so a successful refresh writes the new token and uid back through
     * saveSession.
     */
    private fun handleTokenRefreshResponse(
        loginTag: Int,
        err: HttpError?,
        resp: HttpResponse?,
        param: Any?
    ) {
        handleLoginResult(err, resp, true, loginTag, false)
    }

    companion object {

        /**
         * Clears the session only when it belongs to uid. Another account's session, or no
         * session, leaves storage as it is.
         */
        @JvmStatic
        fun logout(uid: String) {
            val session = getSession() ?: return
            if (session.second == uid) {
                StorageManager.instance().remove(StorageKeys.sTokenKey)
            }
        }

        /**
         * Rewrites the token only for the uid already stored, so this never switches the signed-in
         * account.
         */
        @JvmStatic
        fun updateToken(uid: String, token: String) {
            val session = getSession() ?: return
            if (session.second == uid) {
                saveSession(token, uid)
            }
        }

        @JvmStatic
        fun getSession(): Pair<String, String>? {
            val tokens = StorageManager.instance().getString(StorageKeys.sTokenKey)
            // limit = 2 splits at the first comma only. So "abc,u1" gives ("abc","u1"), "t,u,x"
            // gives ("t","u,x"), and text with no comma or no stored value gives null.
            val parts = tokens?.split(',', limit = 2) ?: return null
            return if (parts.size == 2) {
                Pair(parts[0], parts[1])
            } else {
                null
            }
        }

        @JvmStatic
        fun saveSession(token: String?, uid: String?) {
            // The string template writes a null token or uid as the text null. Every save is also
            // passed to LoginManagerPlatform.onMessage.
            val value = "$token,$uid"
            StorageManager.instance().putString(StorageKeys.sTokenKey, value)
            LoginManagerPlatform.onMessage(value)
        }

        /** Keeps the token /sdk/user1/del gave for the deleted account uid. */
        @JvmStatic
        fun saveDeleteToken(uid: String, token: String) {
            StorageManager.instance().putString(deleteTokenKey(uid), token)
        }

        /**
         * Clears the per-uid entry written by saveDeleteToken.
         */
        @JvmStatic
        fun removeDeleteToken(uid: String) {
            StorageManager.instance().remove(deleteTokenKey(uid))
        }

        /**
         * There is one key per uid; for example, uid 42 gives delete_token_42.
         */
        private fun deleteTokenKey(uid: String) = "delete_token_$uid"

        private fun handleLinkResponse(
            fn: (state: Int, data: PlatformUserSelfData?) -> Unit,
            err: HttpError?,
            response: HttpResponse?,
            param: Any?
        ) {
            if (err != null) {
                TaskExecutor.execute { notifyLinkFailed(fn) }
                return
            }
            try {
                val json = response!!.json.value!!
                val ret = JsonUtils.getLong(json, "ret")
                // Anything but ret 1 or 2 throws. For example, ret 5 throws "ret invalid=5" and
                // ends in the catch as state 0.
                if (ret == null || ret != 1L) {
                    if (ret == null || ret != 2L) {
                        throw Exception("ret invalid=${ret}")
                    }
                }
                if (ret == 2L) {
                    TaskExecutor.execute { notifyCancelled(fn) }
                    return
                }
                val content = JsonUtils.getObject(response.json.value!!, "content")
                if (content == null) {
                    throw Exception("content empty")
                }
                val customToken = JsonUtils.getString(content, "custom_token") ?: ""
                val userSelfData = PlatformUserSelfData.fromJson(customToken)
                if (userSelfData == null) {
                    throw Exception("content[custom_token] invalid,$content")
                }
                TaskExecutor.execute { notifyLinked(fn, userSelfData) }
            } catch (e: Throwable) {
                // Thrown errors, including missing content or an unreadable custom_token, are
                // reported under one label and answered with state 0.
                ErrorReporter.report(CommonUtils.wrap(e, "requestUser1Link_fail"))
                TaskExecutor.execute { notifyFailure(fn) }
            }
        }

        /**
         * All three failure paths answer (false, null). They differ only in what is reported.
         */
        private fun handleUnlinkResponse(
            fn: (pass: Boolean, state: String?) -> Unit,
            err: HttpError?,
            response: HttpResponse?,
            param: Any?
        ) {
            if (err != null) {
                ErrorReporter.report(CommonUtils.wrap(err, "requestUser1UnLink_fail"))
                TaskExecutor.execute { unlinkNetworkFailed(fn) }
                return
            }
            try {
                val json = response!!.json.value!!
                val ret = JsonUtils.getLong(json, "ret")
                if (ret == null || ret != 1L) {
                    val msg = JsonUtils.getString(response.json.value!!, "msg")
                    ErrorReporter.report(Exception("unlink fail,ret:$ret,msg:$msg"))
                    TaskExecutor.execute { unlinkRejected(fn) }
                    return
                }
                val content = JsonUtils.getObject(response.json.value!!, "content")
                if (content == null) {
                    throw Exception("content empty")
                }
                // On success the callback gets the links string from content as it is. A missing
                // links field is treated as an error.
                val links = JsonUtils.getString(content, "links")
                if (links == null) {
                    throw Exception("content[links] is empty")
                }
                TaskExecutor.execute { notifyUnlinked(fn, links) }
            } catch (e: Throwable) {
                ErrorReporter.report(CommonUtils.wrap(e, "requestUser1UnLink_fail"))
                TaskExecutor.execute { unlinkError(fn) }
            }
        }

        private fun notifyLinkFailed(fn: (state: Int, data: PlatformUserSelfData?) -> Unit) {
            fn(0, null)
        }

        private fun notifyCancelled(fn: (state: Int, data: PlatformUserSelfData?) -> Unit) {
            fn(2, null)
        }

        private fun notifyFailure(fn: (state: Int, data: PlatformUserSelfData?) -> Unit) {
            fn(0, null)
        }

        private fun notifyLinked(
            fn: (state: Int, data: PlatformUserSelfData?) -> Unit,
            userSelfData: PlatformUserSelfData
        ) {
            fn(1, userSelfData)
        }


        private fun unlinkNetworkFailed(fn: (pass: Boolean, state: String?) -> Unit) {
            fn(false, null)
        }

        private fun unlinkRejected(fn: (pass: Boolean, state: String?) -> Unit) {
            fn(false, null)
        }

        private fun unlinkError(fn: (pass: Boolean, state: String?) -> Unit) {
            fn(false, null)
        }

        private fun notifyUnlinked(
            fn: (pass: Boolean, state: String?) -> Unit,
            links: String
        ) {
            fn(true, links)
        }
    }

}
