/*
 * Lets a Unity game drive Velriren_SDK. Each public method logs, parses any JSON string Unity
 * passed, and forwards the call to Velriren_SDK. Results come back through the private on*Result
 * handlers. Each handler builds a JSONObject with ret and msg, plus extra fields mostly when ret
 * is 1, and hands it to sendToUnity. sendToUnity wraps it with an event id and delivers it by
 * UnitySendMessage to the object named in init, calling flowHwSDKCallback. init must come first,
 * because until it stores an object name every result is dropped.
 */
package com.velriren.sdk.overseassdk.bridge.unity

import android.text.TextUtils
import com.velriren.sdk.Velriren_ChargeOptions
import com.velriren.sdk.Velriren_DataCharge
import com.velriren.sdk.Velriren_DataChargeProduct
import com.velriren.sdk.Velriren_DataInit
import com.velriren.sdk.Velriren_DataLogin
import com.velriren.sdk.Velriren_SDK
import com.velriren.sdk.common.logger.Logger3
import com.unity3d.player.UnityPlayer
import kotlinx.atomicfu.atomic
import org.json.JSONArray
import org.json.JSONObject

/**
 * Unity 平台桥接类
 */
class UnityBridge {

    /**
     * These ids fill the "event" field of each message, which is how the Unity side tells results
     * apart. They are not contiguous, so new ids must not collide with these.
     */
    companion object {
        // ---- Unity 回调方法名 ----
        const val CALLBACK_METHOD = "flowHwSDKCallback"

        // ---- callbackUnity 事件 ID ----
        const val EVENT_INIT = 0
        const val EVENT_LOGIN = 1
        const val EVENT_APP_OPEN_AD = 2
        const val EVENT_REWARD_AD = 3
        const val EVENT_CHARGE = 6
        const val EVENT_REVIEW = 12
        const val EVENT_ABTEST = 13
        const val EVENT_PRODUCTS = 19
        const val EVENT_UNION = 21
        const val EVENT_FULL_AD = 22

        // ========== Singleton ==========

        private val lazyInstance: Lazy<UnityBridge> = lazy {
            UnityBridge()
        }

        @JvmStatic
        fun getInstance(): UnityBridge {
            return lazyInstance.value
        }

        fun peekInstance(): UnityBridge {
            return lazyInstance.value
        }
    }

    // ========== 私有字段 ==========

    @Volatile
    private var unityObjectName: String = ""

    private val initialized = atomic(false)

    // ========================================================================
    // SDK 调用
    // ========================================================================

    /**
     * 初始化 SDK (必须先调用此方法，接收Unity游戏对象名称)
     *
     * @param callBackObjName 接收回调的Unity游戏对象名称
     * @param appv 可选的应用版本号，默认空字符串
     * @param info 未使用
     * @signature ("callBackObjName", "appv", "info")
     */
    fun init(callBackObjName: String, appv: String?, info: String?) {
        Logger3.info { "init start, appv=$appv" }

        // The name is stored before Velriren_SDK.init, so an init result delivered right away
        // already has a target.
        unityObjectName = callBackObjName

        Velriren_SDK.init(appv ?: "") { ret, msg, data ->
            onInitResult(ret, msg, data)
        }

        // The charge callback is registered once here. Every charge result then reaches Unity
        // through onChargeResult, which is why charge passes no callback.
        Velriren_SDK.chargeSetCallback { ret, msg, data ->
            onChargeResult(ret, msg, data)
        }
    }

    /**
     * 登录
     * @signature ()
     */
    fun login() {
        Logger3.info { "login start" }
        Velriren_SDK.login { ret, msg, data ->
            onLoginResult(ret, msg, data)
        }
    }

    /**
     * 获取商品列表
     * @signature ("skus")
     */
    fun chargeProducts(skus: String?) {
        Logger3.info { "chargeProducts start product=$skus" }
        try {
            // skus must be a JSON array string, for example ["a","b"] gives the list [a, b]. A
            // null or malformed string throws, is logged, and no request or products event
            // follows.
            val jsonArray = JSONArray(skus)
            val list = ArrayList<String>()
            for (i in 0 until jsonArray.length()) {
                // optString turns non-string elements into text, so 5 becomes "5".
                list.add(jsonArray.optString(i))
            }
            Velriren_SDK.chargeProducts(list) { ret, msg, data ->
                onProductsResult(ret, msg, data)
            }
        } catch (e: Throwable) {
            Logger3.error(e) { "" }
        }
    }

    /**
     * 显示商品购买
     */
    fun charge(data: String?) {
        Logger3.info { "charge start data=$data" }
        // Null or empty data, or options that parse to null, are dropped without any message to
        // Unity.
        if (data.isNullOrEmpty()) return

        val options = Velriren_ChargeOptions.parse(data)
        if (options != null) {
            Velriren_SDK.charge(options)
        }
    }

    /**
     * 完成订单
     * @signature ("orderSn")
     */
    fun chargeFinish(orderSn: String?) {
        Logger3.info { "chargeFinish start orderSn:$orderSn" }
        if (orderSn.isNullOrEmpty()) {
            Logger3.info { "orderSn is null or empty" }
            return
        }
        Velriren_SDK.chargeFinish(orderSn)
    }

    /**
     * 漏单恢复
     */
    fun chargeRecovery() {
        Logger3.info { "chargeRecovery start" }
        Velriren_SDK.chargeRecovery()
    }

    /**
     * 显示全屏开屏广告
     */
    fun startAppOpenAd() {
        Logger3.info { "appOpenStart start" }
        Velriren_SDK.appOpenAdStart { ret, msg, data ->
            onFullAdResult(ret, msg, data)
        }
    }

    /**
     * 预加载全屏开屏广告
     */
    fun loadAppOpenAd() {
        Logger3.info { "appOpenAdLoad load" }
        Velriren_SDK.appOpenAdLoad()
    }

    /**
     * 停止全屏开屏广告
     */
    fun stopAppOpenAd() {
        Logger3.info { "appOpenAdStop start" }
        Velriren_SDK.appOpenAdStop()
    }

    /**
     * 全屏广告播放
     * @signature ("unionId", "black", "debug")
     */
    fun fullVideoAdShow(unionId: String?, black: String?, debug: String?) {
        Logger3.info { "fullVideoAd show" }
        val param = black ?: ""
        try {
            // The result of this call reaches Unity as EVENT_REWARD_AD through onRewardResult.
            // Only black is forwarded, with null sent as an empty string.
            Velriren_SDK.fullVideoAdShow(param) { ret, msg, data ->
                onRewardResult(ret, msg, data)
            }
        } catch (e: Throwable) {
            Logger3.error(e) { "" }
        }
    }

    /**
     * 预加载全屏广告
     * @signature ("unionId")
     */
    fun preloadFullVideoAd(unionId: String) {
        Logger3.info { "full ad show start" }
        Velriren_SDK.fullVideoAdPreload()
    }

    /**
     * 播放激励广告
     * @signature ("unionId", "black", "debug")
     */
    fun showRewardAd(unionId: String?, black: String?, debug: String?) {
        Logger3.info { "reward show start" }
        val param = black ?: ""
        // The result of this call reaches Unity as EVENT_APP_OPEN_AD through onAppOpenAdResult.
        Velriren_SDK.rewardAdShow(param) { ret, msg, data ->
            onAppOpenAdResult(ret, msg, data)
        }
    }

    /**
     * 预加载广告
     * @signature ("unionId")
     */
    fun preloadRewardAd(unionId: String?) {
        Logger3.info { "rewrad prelod start" }
        // The result of this call reaches Unity as EVENT_UNION through onUnionResult.
        Velriren_SDK.rewardAdPreload { ret, msg, data ->
            onUnionResult(ret, msg, data)
        }
    }

    /**
     * 上报事件
     * @signature ("eventName", "data", "isAsync")
     */
    fun pushEvent(eventName: String?, data: String?, isAsync: Boolean) {
        Logger3.info { "pushEvent start evenName=$eventName, data=$data" }
        // Both arguments must be non-empty, and data must be a JSON object. Every value is sent as
        // its string form, so {"lv":3,"vip":true} becomes {lv="3", vip="true"}, and nested objects
        // become JSON text.
        if (eventName.isNullOrEmpty() || data.isNullOrEmpty()) return
        try {
            val hashMap = HashMap<String, String>()
            val jsonObject = JSONObject(data)
            for (key in jsonObject.keys()) {
                val value = jsonObject.opt(key)
                if (value != null) {
                    hashMap[key] = value.toString()
                }
            }
            Velriren_SDK.pushEvent(eventName, hashMap)
        } catch (e: Throwable) {
            Logger3.error(e) { "" }
        }
    }

    /**
     * ABTest 配置
     */
    fun abtestConfig() {
        Logger3.info { "abtestConfig start" }
        Velriren_SDK.abtestConfig { ret, msg, data ->
            onAbtestResult(ret, msg, data)
        }
    }

    /**
     * 请求应用内评价
     */
    fun requestReview() {
        Logger3.info { "requestReview start" }
        Velriren_SDK.requestReview()
        // This reply does not come from an SDK result: Unity always gets ret 1 "success" right
        // after the request call.
        try {
            val json = JSONObject()
            json.put("ret", 1)
            json.put("msg", "success")
            sendToUnity(EVENT_REVIEW, json)
        } catch (e: Throwable) {
            Logger3.error(e) { "" }
        }
    }

    // ========================================================================
    // 内部方法
    // ========================================================================

    /**
     * 通过 UnitySendMessage 把事件回调给 Unity 对象
     */
    private fun sendToUnity(event: Int, data: JSONObject?) {
        // The name is read once, so the emptiness check and the send use the same value.
        val objectName = unityObjectName
        if (TextUtils.isEmpty(objectName)) {
            Logger3.error { "init callback is null" }
            return
        }
        try {
            val envelope = JSONObject()
            envelope.put("event", event)
            // Example: event 1 gives {"event":1,"data":{"ret":1,"msg":...}}. A null data removes
            // the key, leaving only "event".
            envelope.put("data", data)
            UnityPlayer.UnitySendMessage(objectName, CALLBACK_METHOD, envelope.toString())
        } catch (e: Throwable) {
            Logger3.error(e) { "callbackUnity exception" }
        }
    }

    // ---- SDK 回调 ----

    private fun onInitResult(ret: Int, msg: String, obj: Velriren_DataInit?) {
        try {
            val json = JSONObject()
            json.put("ret", ret)
            json.put("msg", msg)
            // Init details are added only on success with a non-null object. Otherwise Unity
            // receives only ret and msg.
            if (ret == 1 && obj != null) {
                json.put("os", obj.os)
                json.put("did", obj.did)
                json.put("appv", obj.appv)
                json.put("pkgv", obj.pkgv)
                json.put("sdkv", obj.sdkv)
                json.put("login_types", obj.login_types)
                json.put("debug", obj.debug)
                json.put("screen", obj.screen)
            }
            sendToUnity(EVENT_INIT, json)
        } catch (e: Throwable) {
            Logger3.error(e) { "" }
        }
    }

    private fun onLoginResult(ret: Int, msg: String, obj: Velriren_DataLogin?) {
        try {
            val json = JSONObject()
            json.put("ret", ret)
            json.put("msg", msg)
            if (ret == 1 && obj != null) {
                json.put("uid", obj.uid)
                json.put("sid", obj.sid)
                json.put("displayName", obj.displayName)
                json.put("photoUrl", obj.photoUrl)
                // These three fields are always sent as empty strings.
                json.put("regtime", "")
                json.put("api_region", "")
                json.put("country", "")
            }
            sendToUnity(EVENT_LOGIN, json)
        } catch (e: Throwable) {
            Logger3.error(e) { "" }
        }
    }

    private fun onChargeResult(ret: Int, msg: String, obj: Velriren_DataCharge?) {
        try {
            val json = JSONObject()
            json.put("ret", ret)
            json.put("msg", msg)
            if (ret == 1 && obj != null) {
                json.put("consume_ext", obj.consume_ext)
                json.put("orderSn", obj.orderSn)
                json.put("productId", obj.productId)
                json.put("productType", obj.productType)
                json.put("expires", obj.expires)
                json.put("is_effect", obj.is_effect)
            }
            sendToUnity(EVENT_CHARGE, json)
        } catch (e: Throwable) {
            Logger3.error(e) { "" }
        }
    }

    private fun onRewardResult(ret: Int, msg: String, data: String?) {
        try {
            val json = JSONObject()
            json.put("ret", ret)
            json.put("msg", msg)
            // ext is always an empty string. id and adtype "3" are added only on success with
            // non-null data, and the content of data itself is never forwarded.
            json.put("ext", "")
            if (ret == 1 && data != null) {
                json.put("id", "")
                json.put("adtype", "3")
            }
            sendToUnity(EVENT_REWARD_AD, json)
        } catch (e: Throwable) {
            Logger3.error(e) { "" }
        }
    }

    private fun onAppOpenAdResult(ret: Int, msg: String, data: String?) {
        try {
            val json = JSONObject()
            json.put("ret", ret)
            json.put("msg", msg)
            json.put("ext", "")
            // On success these fixed values are added whatever data holds.
            if (ret == 1) {
                json.put("rstr2", "")
                json.put("id", "")
                json.put("adtype", "6")
            }
            sendToUnity(EVENT_APP_OPEN_AD, json)
        } catch (e: Throwable) {
            Logger3.error(e) { "" }
        }
    }

    private fun onUnionResult(ret: Int, msg: String, unionId: String?) {
        try {
            val json = JSONObject()
            json.put("ret", ret)
            json.put("msg", msg)
            if (ret == 1) {
                json.put("adtype", "6")
                // unionId is the third value the preload callback delivered.
                json.put("unionId", unionId)
            }
            sendToUnity(EVENT_UNION, json)
        } catch (e: Throwable) {
            Logger3.error(e) { "" }
        }
    }

    private fun onFullAdResult(ret: Int, msg: String, data: String?) {
        try {
            val json = JSONObject()
            json.put("ret", ret)
            json.put("msg", msg)
            // Only ret and msg are sent; data is not forwarded.
            sendToUnity(EVENT_FULL_AD, json)
        } catch (e: Throwable) {
            Logger3.error(e) { "" }
        }
    }

    private fun onAbtestResult(ret: Int, msg: String, list: Map<*, *>?) {
        try {
            val json = JSONObject()
            json.put("ret", ret)
            json.put("msg", msg)
            // Unlike the other handlers, this one sends nothing on failure or for a null map. An
            // empty map sends content as "" rather than {}. A non-String key throws on the cast,
            // is logged, and nothing is sent.
            if (ret == 1 && list != null) {
                if (list.isEmpty()) {
                    json.put("content", "")
                } else {
                    val paramsJson = JSONObject()
                    for (entry in list.entries) {
                        paramsJson.put(entry.key as String, entry.value)
                    }
                    json.put("content", paramsJson)
                }
                sendToUnity(EVENT_ABTEST, json)
            }
        } catch (e: Throwable) {
            Logger3.error(e) { "" }
        }
    }

    private fun onProductsResult(ret: Int, msg: String, list: List<Velriren_DataChargeProduct>?) {
        val json = JSONObject()
        json.put("ret", ret)
        json.put("msg", msg)
        // On success each product becomes one array element, and an empty list gives "data":[]. On
        // failure only ret and msg are sent.
        if (ret == 1 && list != null) {
            val dataArray = JSONArray()
            for (product in list) {
                val productJson = JSONObject()
                productJson.put("productId", product.productId)
                productJson.put("money", product.money)
                productJson.put("num", product.num)
                productJson.put("currency", product.currency)
                dataArray.put(productJson)
            }
            json.put("data", dataArray)
        }
        sendToUnity(EVENT_PRODUCTS, json)
    }
}
