/*
 * Asks the SDK server whether an image popup of a given kind is due, and records that one was
 * followed; both are POSTs through ChargeApi. send turns every outcome, failures included, into a
 * Result for fn, while record ignores its answer.
 */
package com.velriren.sdk.business.init

import com.velriren.sdk.business.ChargeApi
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.init.model.ChargeType
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.util.JsonUtils

/**
 * The image popups (pay, login, online time): the server says whether one of a kind is due and
 * gives its image and link; [record] tells it the user followed one.
 */
object PopupManager {

    /** code: 1 show (url = image, jump = link), 2 none due, 3 already followed, 0 the call failed. */
    class Result(val code: Int, val url: String?, val jump: String?)

    /**
     * times defaults to an empty string and goes into the params unchanged, next to the type's
     * label.
     */
    fun send(type: ChargeType, times: String = "", fn: (Result) -> Unit) {
        val request = HttpRequest("POST", SdkCore.buildUrl("/sdk/api/checkPopup"))
        ChargeApi.request(request, mapOf("type" to type.label(), "times" to times), 2) { error, response, _ ->
            val root = response?.json?.value
            // An error and a body that is not JSON both become code 0, with no image and no link.
            if (error != null || root == null) {
                fn(Result(0, null, null))
                return@request
            }
            // A missing ret also gives code 0, and url and jump are null when content or the field
            // is missing; for example {"ret":2} gives Result(2, null, null).
            val content = JsonUtils.getObject(root, "content")
            fn(Result(
                JsonUtils.getLong(root, "ret")?.toInt() ?: 0,
                content?.let { JsonUtils.getString(it, "url") },
                content?.let { JsonUtils.getString(it, "jump") },
            ))
        }
    }

    fun record(type: ChargeType) {
        val request = HttpRequest("POST", SdkCore.buildUrl("/sdk/api/recordPopup"))
        ChargeApi.request(request, mapOf("type" to type.label()), 2) { _, _, _ -> }
    }
}
