/*
 * Supplies the SDK's UI texts. localize reads a result code's string resource through the
 * application context. showDialogAsync shows a NoticeDialog from a TaskExecutor task and returns
 * at once. fetch posts the popup type to the server's popup endpoint through ChargeApi and always
 * answers its callback through TaskExecutor, never from the response thread directly.
 */
package com.velriren.sdk.business

import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.util.JsonUtils
import com.velriren.sdk.helper.dialog.NoticeDialog

/**
 * Texts the SDK shows: localized result texts, notices, and popup texts the server gives.
 */
object AppConfigLoader {

    /** The text of code in the user's language (its velriren_res_text_* string). */
    fun localize(code: ResultCode): String = ActivityHolder.appContext.getString(code.textId)

    fun showDialogAsync(title: String?, text: String, forced: Boolean) {
        TaskExecutor.execute { NoticeDialog(title, text, forced).show() }
    }

    /** Kinds of popup text the server gives. */
    enum class ResultType(val label: String) { REVIEW("review") }

    /** code: 0 or 2 failed, 1 text to show, 3 already shown; text: the popup text. */
    class Result(val code: Int, val text: String?)

    /**
     * Asks the server for the popup text of type; fn gets code 0 when the call failed. fn runs on the
     * main thread, as the text is shown in a dialog.
     */
    fun fetch(type: ResultType, fn: (Result) -> Unit) {
        val request = HttpRequest("POST", SdkCore.buildUrl("/sdk/api/popup"))
        ChargeApi.request(request, mapOf("type" to type.label), 2) { error, response, _ ->
            val root = response?.json?.value
            // No error but a body that is not JSON is treated like a failed call: code 0 and no
            // text.
            if (error != null || root == null) {
                TaskExecutor.execute { fn(Result(0, null)) }
                return@request
            }
            val text = JsonUtils.getObject(root, "content")?.let { JsonUtils.getString(it, "text") }
            // A missing ret also gives 0, and a missing content or text gives a null text; for
            // example, {"ret":1,"content":{"text":"Rate us"}} gives Result(1, "Rate us").
            TaskExecutor.execute { fn(Result(JsonUtils.getLong(root, "ret")?.toInt() ?: 0, text)) }
        }
    }
}
