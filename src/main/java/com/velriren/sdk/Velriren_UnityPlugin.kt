/*
 * Exposes the native SDK to Unity: each @JvmStatic method takes plain values, or JSON text from
 * the C# side, and forwards them to Velriren_SDK. Int flags become Booleans by comparing with 1,
 * and JSON strings are parsed into option objects before the call. Results come back through
 * Velriren_UnityCallback.onFinish as a code, a message and a text payload, with null payloads
 * turned into empty strings. When its own input checks fail, the plugin answers with code 0 and
 * does not call the SDK. Ad results from nativeAdShow are not sent to a callback; they go back
 * through UnityPlayer.UnitySendMessage.
 */
package com.velriren.sdk

import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.AppConfig
import com.velriren.sdk.common.logger.Logger3
import com.velriren.sdk.common.util.JsonMapUtil
import com.velriren.sdk.common.util.JsonUtils
import com.unity3d.player.UnityPlayer

import java.util.ArrayList
import java.util.LinkedHashMap

import org.json.JSONArray
import org.json.JSONObject

import kotlin.jvm.JvmStatic

object Velriren_UnityPlugin {

    @JvmStatic
    fun abtestConfig(time: Int, isOnline: Int, cb: Velriren_UnityCallback) {
        // Only an isOnline of exactly 1 becomes true; 0, 2 or -1 all pass false.
        com.velriren.sdk.Velriren_SDK.abtestConfig(
            time,
            isOnline == 1
        ) { errCode, errMsg, data ->
            Logger3.debug { "UnityPlugin abtest: $data" }
            // A null payload becomes an empty string; otherwise the data goes through JSONObject
            // and is sent on as its JSON text.
            val json = if (data != null) JSONObject(data).toString() else ""
            cb.onFinish(errCode, errMsg, json)
        }
    }

    @JvmStatic
    fun abtestConfigStop() {
        com.velriren.sdk.Velriren_SDK.abtestConfigStop()
    }

    @JvmStatic
    fun activeSetCallback(cb: Velriren_UnityCallback) {
        Logger3.info { "UnityPlugin activeSetCallback" }
        // The SDK's active callback carries no code, so Unity always receives 1 as the code, the
        // message, and the data or an empty string.
        com.velriren.sdk.Velriren_SDK.activeSetCallback { msg, data ->
            cb.onFinish(1, msg, data.orEmpty())
        }
    }

    @JvmStatic
    fun appOpenAdStart(pname: String, cb: Velriren_UnityCallback) {
        com.velriren.sdk.Velriren_SDK.appOpenAdStart(pname) { errCode, errMsg, data ->
            cb.onFinish(errCode, errMsg, data.orEmpty())
        }
    }

    fun appOpenAdLoad() {
        com.velriren.sdk.Velriren_SDK.appOpenAdLoad()
    }

    @JvmStatic
    fun appOpenAdLoad(cb: Velriren_UnityCallback) {
        com.velriren.sdk.Velriren_SDK.appOpenAdLoad { errCode, errMsg, data ->
            cb.onFinish(errCode, errMsg, data.orEmpty())
        }
    }

    @JvmStatic
    fun appOpenAdStop() {
        com.velriren.sdk.Velriren_SDK.appOpenAdStop()
    }

    @JvmStatic
    fun bannerAdHide() {
        com.velriren.sdk.Velriren_SDK.bannerAdHide()
    }

    @JvmStatic
    fun bannerAdInit() {
        com.velriren.sdk.Velriren_SDK.bannerAdInit()
    }

    //isOnline  0 离线    1在线
    @JvmStatic
    fun bannerAdShow(pname: String, isOnline: Int) {
        com.velriren.sdk.Velriren_SDK.bannerAdShow(pname, isOnline == 1)
    }

    @JvmStatic
    fun customLogin(type: String, loginCb: Velriren_UnityCallback, callback: Velriren_UnityCallback?) {
        // Which SDK overload runs depends on whether a second callback is given; that second
        // lambda forwards what the log labels charge callback data.
        if (callback != null) {
            com.velriren.sdk.Velriren_SDK.customLogin(type,
                { errCode, errMsg, data ->
                    Logger3.debug { "UnityPlugin customLogin: $data" }
                    loginCb.onFinish(errCode, errMsg, data?.toString().orEmpty())
                },
                { errCode, errMsg, data ->
                    Logger3.debug { "UnityPlugin charge callback data: $data" }
                    callback.onFinish(errCode, errMsg, data?.toString().orEmpty())
                })
        } else {
            com.velriren.sdk.Velriren_SDK.customLogin(type) { errCode, errMsg, data ->
                Logger3.debug { "UnityPlugin customLogin: $data" }
                loginCb.onFinish(errCode, errMsg, data?.toString().orEmpty())
            }
        }
    }

    @JvmStatic
    fun customLoginToken(loginCb: Velriren_UnityCallback, callback: Velriren_UnityCallback?) {
        // Same split as customLogin: a null second callback selects the single-callback SDK
        // overload.
        if (callback != null) {
            com.velriren.sdk.Velriren_SDK.customLoginToken(
                { errCode, errMsg, data ->
                    Logger3.debug { "UnityPlugin customLoginToken: $data" }
                    loginCb.onFinish(errCode, errMsg, data?.toString().orEmpty())
                },
                { errCode, errMsg, data ->
                    Logger3.debug { "UnityPlugin charge callback data: $data" }
                    callback.onFinish(errCode, errMsg, data?.toString().orEmpty())
                })
        } else {
            com.velriren.sdk.Velriren_SDK.customLoginToken { errCode, errMsg, data ->
                Logger3.debug { "UnityPlugin customLoginToken: $data" }
                loginCb.onFinish(errCode, errMsg, data?.toString().orEmpty())
            }
        }
    }

    @JvmStatic
    fun charge(data: String?) {
        // A null string, or one that Velriren_ChargeOptions.parse cannot turn into options, makes
        // this return without calling the SDK and without telling Unity anything.
        val options = data?.let { Velriren_ChargeOptions.parse(it) }
        options?.let { com.velriren.sdk.Velriren_SDK.charge(it) }
    }

    @JvmStatic
    fun chargeFinish(orderId: String?) {
        // A null orderId reaches the SDK as an empty string.
        com.velriren.sdk.Velriren_SDK.chargeFinish(orderId.orEmpty())
    }

    @JvmStatic
    fun chargeProducts(productIdStr: String?, cb: Velriren_UnityCallback) {
        try {
            Logger3.debug { "UnityPlugin chargeProducts: $productIdStr" }
            // If productIdStr is null or not a JSON array, this throws. The catch below reports
            // it and answers cb with code 0.
            val jsonArray = JSONArray(productIdStr)
            // Each element is read with optString; an element for which it yields null is skipped,
            // so productIds can be shorter than the array.
            val productIds = ArrayList<String>()
            for (i in 0 until jsonArray.length()) {
                jsonArray.optString(i, null)?.let { productIds.add(it) }
            }
            Logger3.debug { "UnityPlugin productIds: $productIds" }
            com.velriren.sdk.Velriren_SDK.chargeProducts(productIds) { errCode, errMsg, data ->
                var dataText: String? = null
                data?.let { list ->
                    list.forEach {
                        Logger3.debug { "UnityPlugin it: $it" }
                    }
                    // The whole product list is encoded as one text payload by
                    // Velriren_DataChargeProduct.encode.
                    dataText = Velriren_DataChargeProduct.encode(list)
                    Logger3.debug { "UnityPlugin chargeProducts data: $dataText" }
                }
                cb.onFinish(errCode, errMsg, dataText.orEmpty())
            }
        } catch (e: Throwable) {
            // This catches Throwable, so anything chargeProducts throws synchronously is also
            // reported here and answered with code 0.
            ErrorReporter.report(e)
            // The failure message includes the raw input, so a bad value such as "abc" is returned
            // as "chargeProducts productIds invalid - abc".
            cb.onFinish(0, "chargeProducts productIds invalid - $productIdStr", "")
        }
    }

    @JvmStatic
    fun chargeRecovery() {
        com.velriren.sdk.Velriren_SDK.chargeRecovery()
    }

    @JvmStatic
    fun chargeSetCallback(chargeCb: Velriren_UnityCallback) {
        com.velriren.sdk.Velriren_SDK.chargeSetCallback { errCode, errMsg, data ->
            Logger3.debug { "UnityPlugin charge callback data: $data" }
            chargeCb.onFinish(errCode, errMsg, data?.toString().orEmpty())
        }
    }

    @JvmStatic
    fun fullVideoAdPreload(cb: Velriren_UnityCallback) {
        // The log line records only errCode, not the payload.
        com.velriren.sdk.Velriren_SDK.fullVideoAdPreload { errCode, errMsg, data ->
            Logger3.debug { "UnityPlugin fullVideoAdPreload callback data: $errCode" }
            cb.onFinish(errCode, errMsg, data.orEmpty())
        }
    }


    @JvmStatic
    fun getCustomerServiceDot(cb: Velriren_UnityCallback) {
        // The SDK's data argument is dropped, and Unity gets an empty payload.
        com.velriren.sdk.Velriren_SDK.getCustomerServiceDot { errCode, errMsg, _ ->
            cb.onFinish(errCode, errMsg, "")
        }
    }

    @JvmStatic
    fun getLinkedList(): String {
        // The list is copied item by item into a JSONArray and returned as JSON text; an empty
        // list returns "[]".
        val list = com.velriren.sdk.Velriren_SDK.getLinkedList()
        Logger3.debug { "UnityPlugin getLinkedList list=$list, size=${list.size}" }
        val array = JSONArray()
        list.forEach {
            array.put(it)
        }
        Logger3.debug { "UnityPlugin getLinkedList jsonAry=$array" }
        return array.toString()
    }

    @JvmStatic
    fun getPlatform(): String {
        return com.velriren.sdk.Velriren_SDK.getPlatform()
    }

    @JvmStatic
    fun getPrivacyURL(): String {
        return com.velriren.sdk.Velriren_SDK.getPrivacyURL()
    }

    @JvmStatic
    fun getTime1(cb: Velriren_UnityCallback) {
        com.velriren.sdk.Velriren_SDK.getTime1 { errCode, errMsg, data ->
            val text = if (data == null) "" else data.toString()
            cb.onFinish(errCode, errMsg, text)
        }
    }

    @JvmStatic
    fun getTransferInfo(roleId: String, roleName: String, isOnline: Int, cb: Velriren_UnityCallback) {
        // Velriren_TransferInfoOptions takes roleName before roleId, the reverse of this method's
        // parameter order, so the arguments are swapped here on purpose.
        com.velriren.sdk.Velriren_SDK.getTransferInfo(
            Velriren_TransferInfoOptions(
                roleName,
                roleId,
                isOnline == 1
            )
        ) { errCode, errMsg, data ->
            Logger3.debug { "UnityPlugin getTransferInfo: $data" }
            cb.onFinish(errCode, errMsg, data?.toString().orEmpty())
        }
    }

    @JvmStatic
    fun getUser(): String {
        // The returned text is whatever toString produces for the SDK's user object.
        return com.velriren.sdk.Velriren_SDK.getUser().toString()
    }

    @JvmStatic
    fun getUserURL(): String {
        return com.velriren.sdk.Velriren_SDK.getUserURL()
    }

    @JvmStatic
    fun init(configJson: String?, cb: Velriren_UnityCallback) {
        // A null configJson, or one that parse rejects, falls back to options built from an empty
        // string, so init still goes ahead.
        val config = configJson?.let { Velriren_InitOptions.parse(it) } ?: Velriren_InitOptions("")
        com.velriren.sdk.Velriren_SDK.init(config) { errCode, errMsg, data ->
            Logger3.debug { "UnityPlugin init data: $data" }
            cb.onFinish(errCode, errMsg, data?.toString().orEmpty())
        }
    }

    @JvmStatic
    fun lbUserUpdate(options: String?, cb: Velriren_UnityCallback) {
        // Both guards answer Unity at once with code 0 and a reason, and the SDK is never called
        // for null or unparsable options.
        if (options == null) {
            Logger3.warn { "UnityPlugin lbUserUpdate options empty" }
            cb.onFinish(0, "lbUserUpdate options empty", "")
            return
        }

        val obj = Velriren_LbUserUpdateOptions.parse(options)
        if (obj == null) {
            Logger3.warn { "UnityPlugin lbUserUpdate option invalid - $options" }
            cb.onFinish(0, "lbUserUpdate option invalid - $options", "")
            return
        }

        com.velriren.sdk.Velriren_SDK.lbUserUpdate(obj) { errCode, errMsg, data ->
            Logger3.info { "UnityPlugin lbUserUpdate ret:$errCode, msg:$errMsg" }
            cb.onFinish(errCode, errMsg, data?.toString().orEmpty())
        }
    }

    @JvmStatic
    fun lbGlobalQuery(isLocalOnly: Int, cb: Velriren_UnityCallback) {
        // Only an isLocalOnly of 1 asks for local-only data.
        com.velriren.sdk.Velriren_SDK.lbGlobalQuery(isLocalOnly == 1) { errCode, errMsg, lbQueryItems ->
            Logger3.debug { "UnityPlugin lbGlobalQuery callback data - $errCode" }
            // When the query returns no items the payload is an empty string; otherwise
            // Velriren_DataLbQuery.encode produces the text.
            val dataText: String? = lbQueryItems?.let {
                Velriren_DataLbQuery.encode(it)
            }
            cb.onFinish(errCode, errMsg, dataText.orEmpty())
        }
    }

    /*设置排行榜项目
    * options-Velriren_LbQueryInitOptions json*/
    @JvmStatic
    fun lbQueryInit(options: String?) {
        // This method has no callback, so null or invalid options are reported only through a
        // warning log, and the SDK is not updated.
        if (options == null) {
            Logger3.warn { "lbQueryInit options empty" }
            return
        }
        val data = Velriren_LbQueryInitOptions.parse(options)
        if (data == null) {
            Logger3.warn { "lbQueryInit option invalid - $options" }
            return
        }
        com.velriren.sdk.Velriren_SDK.lbQueryInit(data)
    }

    @JvmStatic
    fun lbScore(value: Int) {
        com.velriren.sdk.Velriren_SDK.lbScore(value)
    }

    @JvmStatic
    fun link(type: String, cb: Velriren_UnityCallback) {
        com.velriren.sdk.Velriren_SDK.link(type) { errCode, errMsg, _ ->
            cb.onFinish(errCode, errMsg, "")
        }
    }

    @JvmStatic
    fun localGetString(k: String): String {
        // A missing value is returned to Unity as an empty string, not null.
        return com.velriren.sdk.Velriren_SDK.localGetString(k).orEmpty()
    }

    @JvmStatic
    fun localSetString(k: String, v: String) {
        com.velriren.sdk.Velriren_SDK.localSetString(k, v)
    }

    @JvmStatic
    fun login(loginCb: Velriren_UnityCallback, callback: Velriren_UnityCallback?) {
        // As with customLogin, passing a second callback selects the two-callback login overload.
        if (callback != null) {
            com.velriren.sdk.Velriren_SDK.login({ errCode, errMsg, data ->
                Logger3.debug { "UnityPlugin login: $data" }
                loginCb.onFinish(errCode, errMsg, data?.toString().orEmpty());
            }, { errCode, errMsg, data ->
                Logger3.debug { "UnityPlugin charge callback data: $data" }
                callback.onFinish(errCode, errMsg, data?.toString().orEmpty())
            })
        } else {
            com.velriren.sdk.Velriren_SDK.login { errCode, errMsg, data ->
                Logger3.debug { "UnityPlugin login: $data" }
                loginCb.onFinish(errCode, errMsg, data?.toString().orEmpty())
            }
        }
    }

    @JvmStatic
    fun logout(isOnline: Int, cb: Velriren_UnityCallback) {
        // The logout result carries no payload to Unity.
        com.velriren.sdk.Velriren_SDK.logout(isOnline == 1) { errCode, errMsg, _ ->
            cb.onFinish(errCode, errMsg, "")
        }
    }

    @JvmStatic
    fun manageSubscriptions(type: String?) {
        com.velriren.sdk.Velriren_SDK.manageSubscriptions(type)
    }

    @JvmStatic
    fun nativeAdShow(type: Int, unionId: String, pname: String, data: String) {
        Logger3.debug { "UnityPlugin nativeAdShow - $type,$unionId,$pname,$data" }
        // A type of 1 shows a reward ad; any other type shows a full-video ad. The callback
        // objects are not used in either case.
        if (type == 1) {
            com.velriren.sdk.Velriren_SDK.rewardAdShow(pname) { errCode, errMsg, _ ->
                Logger3.debug { "UnityPlugin nativeAdShow reward callback data: $errCode" }
                // Any errCode other than 1 is reported as "0"; for example, type 2 with errCode 1
                // sends "1,2,<data>". The data string is sent unchanged, so if it contains commas
                // the message has more than three comma-separated parts.
                val code = if (errCode == 1) "1" else "0"
                // Unity gets no callback object here. It receives a message on the game object
                // named by AppConfig.sdkName as "code,type,data", for example "1,1,abc".
                UnityPlayer.UnitySendMessage(AppConfig.sdkName, "OnAdCallback", "$code,$type,$data")
            }
        } else {
            com.velriren.sdk.Velriren_SDK.fullVideoAdShow(pname) { errCode, errMsg, _ ->
                Logger3.debug { "UnityPlugin nativeAdShow inter callback data: $errCode" }
                val code = if (errCode == 1) "1" else "0"
                UnityPlayer.UnitySendMessage(AppConfig.sdkName, "OnAdCallback", "$code,$type,$data")
            }
        }
    }

    @JvmStatic
    fun onBackPressed() {
        Logger3.info { "UnityPlugin onBackPressed" }
        // Back presses go to Velriren_SDKAndroid rather than Velriren_SDK.
        Velriren_SDKAndroid.onBackPressed()
    }

    @JvmStatic
    fun pushEvent(sdkType: String?, data: String?) {
        // A null sdkType or data, or data that JsonMapUtil.toMap cannot turn into a map, ends the
        // call silently, with no event sent.
        if (sdkType == null) return
        if (data == null) return
        val map = JsonMapUtil.toMap(data) ?: return
        // A LinkedHashMap keeps the entries in the order the parsed map yields them. Each value is
        // converted by JsonUtils.toDataAuto before it is handed to the SDK.
        val params = LinkedHashMap<String, Any?>().apply {
            map.forEach {
                put(it.key, JsonUtils.toDataAuto(it.value))
            }
        }
        com.velriren.sdk.Velriren_SDK.pushEvent(sdkType, params)
    }

    @JvmStatic
    fun pushRoleInfo(roleId: String, roleName: String, serverId: String, roleLevel: String) {
        // The Unity name pushRoleInfo maps to the SDK's pushRoleData, with the arguments in the
        // same order.
        com.velriren.sdk.Velriren_SDK.pushRoleData(roleId, roleName, serverId, roleLevel)
    }

    @JvmStatic
    fun rewardAdPreLoad(callback: Velriren_UnityCallback?) {
        // A null callback selects the SDK's no-argument preload.
        if (callback != null) {
            com.velriren.sdk.Velriren_SDK.rewardAdPreload { errCode, errMsg, data ->
                Logger3.debug { "UnityPlugin rewardAdPreLoad callback data: $errCode" }
                callback.onFinish(errCode, errMsg, data.orEmpty())
            }
        } else {
            com.velriren.sdk.Velriren_SDK.rewardAdPreload()
        }
    }

    @JvmStatic
    fun showAccountCenter() {
        com.velriren.sdk.Velriren_SDK.showAccountCenter()
    }

    @JvmStatic
    fun showCustomerService(lang: String) {
        com.velriren.sdk.Velriren_SDK.showCustomerService(lang)
    }

    @JvmStatic
    fun switchAccount(type: String, cb: Velriren_UnityCallback) {
        com.velriren.sdk.Velriren_SDK.switchAccount(type) { errCode, errMsg, data ->
            Logger3.debug { "UnityPlugin switchAccount: $data" }
            cb.onFinish(errCode, errMsg, data?.toString().orEmpty())
        }
    }

    @JvmStatic
    fun transferLoad(cb: Velriren_UnityCallback) {
        // A null payload is sent to Unity as an empty string.
        com.velriren.sdk.Velriren_SDK.transferLoad { errCode, errMsg, data ->
            cb.onFinish(errCode, errMsg, data.orEmpty())
        }
    }

    @JvmStatic
    fun transferSave(data: String, cb: Velriren_UnityCallback) {
        // Only the code and message of the save result reach Unity.
        com.velriren.sdk.Velriren_SDK.transferSave(data) { errCode, errMsg, _ ->
            cb.onFinish(errCode, errMsg, "")
        }
    }

    @JvmStatic
    fun unlink(type: String, cb: Velriren_UnityCallback) {
        com.velriren.sdk.Velriren_SDK.unlink(type) { errCode, errMsg, _ ->
            cb.onFinish(errCode, errMsg, "")
        }
    }

    @JvmStatic
    fun socialShare(options: String?, cb: Velriren_UnityCallback) {
        // Velriren_SocialShareOptions.parse receives the nullable string directly. A null result
        // is answered with code 0 and "options invalid".
        val data = Velriren_SocialShareOptions.parse(options)
        if (data == null) {
            cb.onFinish(0, "options invalid", "")
            return
        }
        com.velriren.sdk.Velriren_SDK.socialShare(data) { errCode, errMsg, tips ->
            cb.onFinish(errCode, errMsg, tips?.toString().orEmpty())
        }
    }

    @JvmStatic
    fun requestReview() {
        com.velriren.sdk.Velriren_SDK.requestReview()
    }

    @JvmStatic
    fun requestStoreGuide(cb: Velriren_UnityCallback) {
        Logger3.debug { "UnityPlugin requestStoreGuide start" }
        // The SDK's data argument is ignored, and Unity receives an empty payload.
        com.velriren.sdk.Velriren_SDK.requestStoreGuide { errCode, errMsg, _ ->
            Logger3.debug { "UnityPlugin requestStoreGuide ret=$errCode, msg=$errMsg" }
            cb.onFinish(errCode, errMsg, "")
        }
    }
}
