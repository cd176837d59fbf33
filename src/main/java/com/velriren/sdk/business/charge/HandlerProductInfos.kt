/*
 * Fetches the product catalogue from the server and delivers it to a caller as a map keyed by
 * product id, plus a version string. loadProducts moves the work onto a background pool.
 * loadVersion sends the stored catalogue version through requestProducts. handleResponse parses
 * the reply into DataItem entries, and postCallback hands the result back on TaskExecutor.Default.
 * A null map signals no usable data. Its paired version is null on an HTTP error or missing
 * content, "" when ret is 2, and the server's version when no valid items were parsed.
 */
package com.velriren.sdk.business.charge

import com.velriren.sdk.business.ChargeApi
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.StorageKeys
import com.velriren.sdk.business.StorageProvider
import com.velriren.sdk.common.ErrorEvent
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.http.HttpError
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.http.HttpResponse
import com.velriren.sdk.common.logger.Logger3
import com.velriren.sdk.common.storage.StorageManager
import com.velriren.sdk.common.util.JsonConvertible
import com.velriren.sdk.common.util.JsonUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class HandlerProductInfos() {

    @Serializable
    data class DataItem (
        val type: Int,
        val money: String,
        val name: String?,
        val desc: String?,
        val num: String,
        val currency: String,
        val gameIds : List<String>?
    ) : JsonConvertible {
        /**
         * A null name becomes "", and platformData is passed through unchanged.
         */
        fun toPlatformProduct(id: String, platformData: Any?): PlatformProduct {
            return PlatformProduct(id, name ?: "", money, num, currency, platformData)
        }

        override fun toJsonElement(): JsonElement {
            return Json.encodeToJsonElement(DataItem.serializer(), this)
        }
    }

    /**
     * Returns at once; fn runs later, after the request and the posting in loadVersion finish.
     */
    fun loadProducts(fn: (Map<String,DataItem>?, String?)->Unit) {
        TaskExecutor.Pools.background.execute { loadVersion(fn) }
    }


    private fun postCallback(function : (Map<String,DataItem>?, String?)->Unit, map : Map<String,DataItem>?, version : String?) {
        TaskExecutor.Default.post {
            notifyCallback(function, map, version)
        }
    }

    private fun notifyCallback(function : (Map<String,DataItem>?, String?)->Unit, map : Map<String,DataItem>?, version : String?) {
        function(map, version)
    }


    /**
     * Only this path re-posts the result to TaskExecutor.Default; callers of requestProducts get
     * fn invoked directly from the ChargeApi.request callback.
     */
    private fun loadVersion(function: (Map<String,DataItem>?, String?) -> Unit) {
        val storage = StorageProvider.getStorage(StorageManager)
        val options = mapOf(
            "version" to storage.getString(key = StorageKeys.productInfosVersionKey)
        )
        // Int.MAX_VALUE is passed as the HttpRequest retry count.
        requestProducts(Int.MAX_VALUE, options) { map, version ->
            postCallback(
                function,
                map,
                version,
            )
        }
    }



    fun requestProducts(retry: Int, option: Map<String, Any?>, fn: (Map<String,DataItem>?, String?)->Unit) {
        val api = HttpRequest(
            method = "POST",
            url = SdkCore.buildUrl("/sdk/api/product"),
            retry = retry,
        )
        ChargeApi.request(api, option, 0) { error, response, params ->
            handleResponse(fn, error, response, params)
        }
    }

    /**
     * extras is received from ChargeApi.request but is not read here.
     */
    private fun handleResponse(function: (Map<String,DataItem>?, String?) -> Unit, error: HttpError?, response: HttpResponse?, extras: Map<String,Any>) {
        if (error != null) {
            function(null, null)
            return
        }
        // Assumes a non-null response whenever error is null; the cast throws if the body is not a
        // JSON object.
        val rspData = response!!.json.value as JsonObject
        val ret = JsonUtils.getLong(rspData, "ret")
        if (ret != null) {
            // Returning "" rather than null as the version lets callers tell this case apart from
            // a failure.
            if (ret == 2L) {
                function(null, "")
                return
            }
        }
        val version = JsonUtils.getString(rspData, "version")

        val content = JsonUtils.getArray(rspData, "content")
        if (content == null) {
            ErrorReporter.report(ErrorEvent("HandlerProductTypes_fail", "content empty"))
            function(null, null)
            return
        }

        val map1 = mutableMapOf<String,DataItem>()
        // Non-object entries are skipped and entries lacking id or type are dropped; a repeated id
        // overwrites the earlier entry.
        for (item in content) {
            if (item !is JsonObject) {
                continue
            }
            val productId = JsonUtils.getString(item, "id")
            val productType = JsonUtils.getLong(item, "type")
            val money = JsonUtils.getString(item, "money")
            val name = JsonUtils.getString(item, "name")
            val desc = JsonUtils.getString(item, "desc")
            val num = JsonUtils.getString(item, "num")
            val currency = JsonUtils.getString(item, "currency")
            val gameIds = JsonUtils.getArray(item, "game_ids")?.mapNotNull { jsonElement ->
                JsonUtils.asString(jsonElement)
            }
            if (productId != null && productType != null) {
                // The Long type is narrowed with toInt. Missing money, num or currency become "".
                // An empty or absent desc falls back to name: desc "" with name "Gem pack" stores
                // desc "Gem pack".
                map1[productId] = DataItem(
                    type = productType.toInt(),
                    money = money ?: "",
                    name = name,
                    desc = if (desc != null && desc.isNotEmpty()) desc else name,
                    num = num ?: "",
                    currency = currency ?: "",
                    gameIds = gameIds
                )
            }
        }
        Logger3.log(tag = HandlerProductInfos::class.simpleName) { "request,map1=$map1" }
        // An empty result is reported as a null map, still carrying the version.
        if (map1.isEmpty()) {
            function(null, version)
            return
        }

        function(map1,version)
    }
}
