/*
 * Queues a device check, then sends a POST whose data field is a HashedText. The server's result
 * string loses its first two characters, is decoded with TimeUtil.decode and split on "_^". The
 * second part is compared with args["did"], and the comparison is posted to EventBus under openId.
 * A request error or an empty result posts false. A decode that returns null posts nothing.
 */
package com.velriren.sdk.business

import com.velriren.sdk.business.init.SdkInitializer
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.http.HttpError
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.http.HttpResponse
import com.velriren.sdk.common.util.JsonUtils
import com.velriren.sdk.common.util.TimeUtil
import kotlinx.serialization.json.JsonObject

object WhiteDeviceChecker {

    fun checkWhiteDeviceAsync(openId: Int) { TaskExecutor.post { requestWhiteDeviceCheck(openId) } }

    fun requestWhiteDeviceCheck(openId: Int) {
        val deviceInfo   = SdkCore.deviceInfo
        val permission   = SdkInitializer.permissionDefaultLog() ?: ""
        // Built as a leading comma, the device id, a comma and the permission log, so id "d1" with
        // no log gives ",d1,".
        val dataStr      = ",${deviceInfo.deviceId},$permission"

        ChargeApi.request(
            request   = HttpRequest(
                method       = "POST",
                url          = SdkCore.buildUrl("/sdk/api/checkWhiteDevice"),
                retry        = Int.MAX_VALUE,
            ),
            formParams = mapOf("data" to HashedText(dataStr)),
            type       = 0,
            noNet      = true,
        ) { error, response, args ->
            handleWhiteDeviceResponse(openId, error, response, args)
        }
    }

    private fun handleWhiteDeviceResponse(
        openId:   Int,
        error:    HttpError?,
        response: HttpResponse?,
        args:     Map<String, Any>
    ) {
        if (error != null) { EventBus.post(openId, false); return }

        // On success the response and its parsed JSON are assumed present, since the !! throws
        // otherwise.
        val root: JsonObject = response!!.json.value!!
        val content      = JsonUtils.getObject(root, "content")
        val lists = content?.let { JsonUtils.getString(it, "result") }
            ?.ifEmpty { null }

        if (lists != null) {
            // Skip the two-character prefix, then decode the rest
            val encoded = lists.substring(2)
            val decoded = TimeUtil.decode(encoded)
            if (decoded != null) {
                // For example, a decoded "a_^d1_^b" gives parts[1] = "d1", which is then matched
                // against the did in args.
                val parts          = decoded.split("_^")
                val resultDeviceId = parts[1]
                val expectedDid    = args["did"]
                EventBus.post(openId, resultDeviceId == expectedDid)
            }
        } else {
            EventBus.post(openId, false)
        }
    }
}
