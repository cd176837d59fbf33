/*
 * Exposes the SDK's public calls as one Kotlin object whose methods are static for Java callers.
 * Most methods write a Logger3 line and then post an EventType ordinal to EventBus, with an
 * optional payload and callback. The actual work, and the moment any callback fires, therefore
 * belong to whichever handler takes that event. A few methods act directly instead: getUser reads
 * SdkCore and its loginRecorder, getTime1 and getTranslationString send HTTP requests, pushEvent
 * and pushRoleData call SdkCore.pushManager, and localSetString and localGetString share one
 * StorageManager. Older overloads forward to newer ones, dropping the unsupported unionId or the
 * pay callback, and the first touch of the object queues NativeInitializer.startInit on
 * TaskExecutor.
 */
package com.velriren.sdk

import com.velriren.sdk.business.AppConfigLoader
import com.velriren.sdk.business.BusinessUtil
import com.velriren.sdk.business.ChargeApi
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.ResultCode
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.ad1.AdSettings
import com.velriren.sdk.business.ad1.AdShowRequest
import com.velriren.sdk.business.init.NativeInitializer
import com.velriren.sdk.business.login1.LoginManager
import com.velriren.sdk.common.AppConfig
import com.velriren.sdk.common.ErrorReporter
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.http.HttpClient
import com.velriren.sdk.common.http.HttpError
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.http.HttpResponse
import com.velriren.sdk.common.http.httpRetryCheckErrorStatus
import com.velriren.sdk.common.logger.Logger3
import com.velriren.sdk.common.storage.StorageManager
import com.velriren.sdk.common.util.JsonUtils
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * As a Kotlin object it has a single instance, so its init block and its lazy field run at most
 * once per class loader. Callbacks handed to EventBus.post travel as given, so what code, msg and
 * data mean for those calls is decided by their handlers. Where this file builds a result itself
 * (getTime1, getTranslationString and the deprecated requestReview), 1 means success and 0 means
 * failure.
 */
object Velriren_SDK {
    //kv存储工具
    private val gameKVHelper: StorageManager by lazy {
        // Created on first use by localSetString or localGetString. Both methods go through this
        // same instance with the fixed name "app", so a value written by one is what the other
        // reads back for the same key.
        StorageManager("app")
    }

    /**
     * Object initialization first touches this block, so the first access to any member of
     * Velriren_SDK hands the SDK start to TaskExecutor instead of running it inline. Calls made right
     * after that access may therefore run before the start has finished.
     */
    init {
        //主SDK初始化
        TaskExecutor.execute {
            // Object initialization runs only once, so this is the only place in this file that
            // queues startInit, and later calls to any member do not queue it again.
            NativeInitializer.startInit()
        }
    }

    /**
     * Only writes a log line built from this object's simple class name. Because it is internal,
     * other code in the module can call it, and reaching it initializes the object, which queues
     * startInit if that has not happened yet.
     */
    internal fun initialize() {
        //日志
        Logger3.log(block = {"${this::class.simpleName}::initialize"})
    }

    /// 初始化
    @JvmStatic
    fun init(appv: String, fn: (code: Int, msg: String, data: Velriren_DataInit?) -> Unit) {
        // Only appv is filled in, and every other option keeps the default from
        // Velriren_InitOptions.
        init(Velriren_InitOptions(appv), fn)
    }
    /// 初始化
    @JvmStatic
    fun init(options: Velriren_InitOptions, fn: (code: Int, msg: String, data: Velriren_DataInit?) -> Unit) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"init"})
        //初始化
        EventBus.post(EventType.Init.ordinal, options, fn)
    }
    /// 设置激活回调
    @JvmStatic
    fun activeSetCallback(fn: (String, String) -> Unit) {
        // The callback is stored straight into SdkCore.activeCallback instead of being posted to
        // EventBus. It therefore replaces any earlier callback immediately, and the last call
        // wins.
        SdkCore.activeCallback.value = fn
    }
    /// 自定义登录
    @JvmStatic
    fun customLogin(type: String, fn: (code: Int, msg: String, data: Velriren_DataLogin?) -> Unit) {
        // Passing null for pay means this overload never registers a charge callback;
        // chargeSetCallback has to be called separately for that.
        customLogin(type, fn, null)
    }
    /// 自定义登录
    @JvmStatic
    @Deprecated(message = "use customLogin(type, fn)")
    fun customLogin(
        type: String,
        fn: (code: Int, msg: String, data: Velriren_DataLogin?) -> Unit, pay: ((code: Int, msg: String, data: Velriren_DataCharge) -> Unit)?) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"customLogin"})
        //自定义登录，type: 自定义登录方式
        EventBus.post(EventType.Login.ordinal, type, fn);
        //设置充值回调
        if (pay != null) {
            // This post comes after the Login post above, so the ChargeSetCallback event always
            // enters EventBus second. When pay is null nothing is posted here, and whatever
            // callback was set earlier is not touched by this call.
            chargeSetCallback(pay);
        }
    }
    /// 自定义token登录
    @JvmStatic
    fun customLoginToken(fn: (code: Int, msg: String, data: Velriren_DataLogin?) -> Unit) {
        // The Login event carries the fixed string "token", so this is the same post that
        // customLogin("token", fn) makes; only the logged text differs.
        customLoginToken(fn, null)
    }
    /// 自定义token登录
    @JvmStatic
    @Deprecated(message = "use customLoginToken(fn)")
    fun customLoginToken(
        fn: (code: Int, msg: String, data: Velriren_DataLogin?) -> Unit, pay: ((code: Int, msg: String, data: Velriren_DataCharge) -> Unit)?) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"customLoginToken"})
        //自定义token登录
        EventBus.post(EventType.Login.ordinal, "token", fn);
        //设置充值回调
        if (pay != null) {
            // Same ordering as in customLogin: the Login event is posted first, and the charge
            // callback, if any, second.
            chargeSetCallback(pay);
        }
    }
    /// 登录
    @JvmStatic
    fun login(fn: (code: Int, msg: String, data: Velriren_DataLogin?) -> Unit) {
        // The three login entry points differ only in the Login payload. login sends null,
        // customLogin sends its type, and customLoginToken sends "token".
        login(fn, null)
    }
    /// 登录
    @JvmStatic
    @Deprecated(message = "use login(fn)")
    fun login(
        fn: (code: Int, msg: String, data: Velriren_DataLogin?) -> Unit, pay: ((code: Int, msg: String, data: Velriren_DataCharge) -> Unit)?) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"login"})
        //登录
        EventBus.post(EventType.Login.ordinal, null, fn);
        //设置充值回调
        if (pay != null) {
            // A null pay skips the ChargeSetCallback post here, as in the other deprecated login
            // overloads.
            chargeSetCallback(pay);
        }
    }
    /// 登出
    @JvmStatic
    fun logout(fn: (code: Int, msg: String, data: Any?) -> Unit) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"logout"})
        //登出(不删除账号)
        logout(false, fn)
    }
    /// 登出
    /// - Parameters:
    ///   - deleteAccount: 是否删除账号
    ///   - fn: 回调结果
    @JvmStatic
    fun logout(deleteAccount: Boolean, fn: (code: Int, msg: String, data: Any?) -> Unit) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"logout, deleteAccount=$deleteAccount"})
        //登出
        EventBus.post(EventType.Logout.ordinal, deleteAccount, fn);
    }

    /**
     * Builds its result synchronously from state held in SdkCore, without posting any event. It
     * reflects whatever the login and region handlers had stored at the moment of the call.
     */
    @JvmStatic
    fun getUser(): Velriren_DataGetUser {
        // loginRecorder is read once into a local, while SdkCore.regionInfo.value is read twice,
        // once for region and once for country.
        val loginRecorder = SdkCore.loginRecorder;
        //返回结果
        val defaultValue = "";
        // Every null field becomes the empty string. For example, userId null, userName "player1",
        // avatar null, region "eu" and country null give ("", "player1", "", "eu", ""). The
        // strings are taken at call time, so later changes in SdkCore are not seen by a result
        // already returned.
        return Velriren_DataGetUser(
            loginRecorder.userId.value ?: defaultValue,
            loginRecorder.userName.value ?: defaultValue,
            loginRecorder.avatar.value ?: defaultValue,
            SdkCore.regionInfo.value.region ?: defaultValue,
            SdkCore.regionInfo.value.country ?: defaultValue,
        );
    }
    /// 跳转账号中心
    @JvmStatic
    fun showAccountCenter() {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"showAccountCenter"});
        //跳转账号中心
        EventBus.post(EventType.ShowAccountCenter.ordinal)
    }
    /// 平台
    @JvmStatic
    fun getPlatform(): String {
        // Returns AppConfig.crashReporter unchanged and synchronously; nothing is posted to
        // EventBus.
        return AppConfig.crashReporter;
    }
    /// 充值，无回调
    @JvmStatic
    fun charge(productId: String) {
        //充值
        charge(Velriren_ChargeOptions(productId));
    }
    /// 充值
    @JvmStatic
    fun charge(options: Velriren_ChargeOptions) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"charge"});
        //充值
        EventBus.post(EventType.Charge.ordinal, options) { code, msg, data ->
            if (code == 0) {
                //失败时提示
                BusinessUtil.showToastAsync(msg);
            }
        };
    }
    /// 设置充值回调
    @JvmStatic
    fun chargeSetCallback(fn: (code: Int, msg: String, data: Velriren_DataCharge) -> Unit) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"chargeSetCallback"});
        //充值设置回调(回调作为数据传递)
        EventBus.post(EventType.ChargeSetCallback.ordinal, fn as Any);
    }
    /// 充值完成
    @JvmStatic
    fun chargeFinish(orderSn: String) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"chargeFinish"});
        //充值完成
        EventBus.post(EventType.ChargeFinished.ordinal, orderSn)
    }
    /// 充值商品列表
    @JvmStatic
    fun chargeProducts(list: List<String>, fn: (code: Int, msg: String, data: List<Velriren_DataChargeProduct>) -> Unit) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"chargeProducts $list -> $list"});
        //充值商品列表
        EventBus.post(EventType.ChargeProducts.ordinal, list, fn);
    }
    /// 充值恢复
    @JvmStatic
    fun chargeRecovery() {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"chargeRecovery"});
        //充值恢复
        EventBus.post(EventType.ChargeRecovery.ordinal) { code, msg, _ ->
            if (code != 1) {
                // Any code other than 1 shows the handler's msg as a toast. Nothing is passed back
                // to the caller, because chargeRecovery takes no callback.
                BusinessUtil.showToastAsync(msg);
            } else {
                // Code 1 shows the localized text for ResultCode.ChargeNotItemRestored instead of
                // msg.
                BusinessUtil.showToastAsync(AppConfigLoader.localize(ResultCode.ChargeNotItemRestored));
            }
        };
    }
    /// 管理订阅
    @JvmStatic
    fun manageSubscriptions(packageName: String? = null) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"manageSubscriptions"});
        //管理订阅
        EventBus.post(EventType.ManageSubscriptions.ordinal, packageName);
    }
    /// 推送自定义事件
    @JvmStatic
    fun pushEvent(event: String, data: Map<String, Any?>) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"pushEvent-$event"})
        //事件
        SdkCore.pushManager.value.trackEvent(event, data, true);
        //判断事件开头字符
        if (event.startsWith("af_")) {
            //af_开头的事件同时转发
            EventBus.post(EventType.CustomerEvent.ordinal, Pair(event, data));
        }
    }
    /// 自定义角色信息
    @JvmStatic
    fun pushRoleData(roleId: String, roleName: String, serverId: String, roleLevel: String) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"pushRoleData roleId=$roleId, roleName=$roleName, serverId=$serverId, roleLevel=$roleLevel"});
        //角色日志
        SdkCore.pushManager.value.postAppLog("/flowsdk/event", mapOf(
            "event" to "role",
            "data" to mapOf(
                "rid" to roleId,
                "rnm" to roleName,
                "sid" to serverId,
                "rlv" to roleLevel
            )
        ));
        //登录记录识别器
        val loginRecorder = SdkCore.loginRecorder;
        //已经登录
        if (loginRecorder.isLoggedIn()) {
            //保存角色信息
            loginRecorder.roleName.value = roleName;
            // roleName above and these three fields are written only while isLoggedIn() is true.
            // When the user is logged out, the app log post before this block and the PushRoleData
            // post after it still happen, but the recorder keeps its earlier role values.
            loginRecorder.roleId.value = roleId;
            loginRecorder.serverId.value = serverId;
            // The app log above sends the same four values under the short keys rid, rnm, sid and
            // rlv. The PushRoleData event that follows carries no payload of its own.
            loginRecorder.roleLevel.value = roleLevel;
        }
        //推送角色数据
        EventBus.post(EventType.PushRoleData.ordinal);
    }
    /// 弹出评星
    @JvmStatic
    fun requestReview() {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"requestReview"});
        //弹出评星
        EventBus.post(EventType.RequestView.ordinal) { _, _, _ ->
            Logger3.log(tag = this::class.simpleName, block = {"requestReview callback"});
        }
    }
    /// 弹出评星
    @JvmStatic
    @Deprecated(message = "fn not support", replaceWith = ReplaceWith("requestReview()", "com.velriren.sdk.Velriren_SDK.requestReview"))
    fun requestReview(fn: (code: Int, msg: String, data: Any?) -> Unit) {
        // The new requestReview() posts RequestView with a callback that only logs, so the real
        // outcome never reaches fn.
        requestReview();
        //异步返回
        TaskExecutor.execute {
            // fn is queued on TaskExecutor right after the post and always receives 1, the
            // localized Success text and null, whatever the review flow later does. Since nothing
            // ties the two together, fn may even run before the RequestView handler does.
            fn(1, AppConfigLoader.localize(ResultCode.Success), null);
        }
    }
    /// 获取服务器时间
    @JvmStatic
    fun getTime1(fn: (code: Int, msg: String, time: Long?) -> Unit) {
        //公用http请求
        HttpClient.send(HttpRequest(
            method = "GET",
            url = SdkCore.buildUrl("/proxygo/sdk/api/getTime1"),
        ).apply {
            // Turns on the request's retry flag; the shouldRetry argument below,
            // httpRetryCheckErrorStatus, decides for each failure whether to retry. The response
            // body is then trimmed and parsed as a Long. For example, " 12345\n" gives 12345 with
            // code 1, while "0", "-5" or "abc" give code 0 with null, as does any transport error.
            retryOnError.value = true;
        }, callback = { error, response ->
            //结果
            if (error != null) {
                //执行结果
                fn(0, ErrorReporter.describeCode(ResultCode.Fail.ordinal), null);
                //异常返回
                return@send;
            }
            //时间
            val millis: Long? = response!!.body().toString().trim().toLongOrNull()
            //判断时间
            if (millis != null && millis > 0) {
                //执行结果
                fn(1, ErrorReporter.describeCode(ResultCode.Success.ordinal), millis);
            } else {
                //执行结果
                fn(0, ErrorReporter.describeCode(ResultCode.Fail.ordinal), null);
            }
        }, shouldRetry = ::httpRetryCheckErrorStatus)
    }
    /// 文本翻译
    @JvmStatic
    fun getTranslationString(txt: String, to: String, from: String, fn: (code: Int, msg: String, data: String) -> Unit) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"getTranslationString txt=$txt, to=$to, from=$from, devicesLanguage=${BusinessUtil.getSystemLanguage()}"});
        //要翻译的文字不能为空
        if (txt.isEmpty()) {
            //错误传递
            ErrorReporter.report(Exception("getTranslationString txt is empty"));
            //执行结果
            fn(0, ErrorReporter.describeCode(ResultCode.Fail.ordinal), "");
            // Returning here means an empty txt never reaches the translate endpoint. Past this
            // point an empty to is replaced by the system language, or by "en" when that is null,
            // so to = "" on such a device sends "en". from is sent exactly as given, even when it
            // is empty.
            return;
        }
        //设置目标语言
        val toStr = to.ifEmpty { BusinessUtil.getSystemLanguage() ?: "en" };
        //翻译请求
        ChargeApi.request(HttpRequest(
            method = "POST",
            url = SdkCore.buildUrl("", "/sdk/api1/translate"),
        ), mapOf(
            "text" to txt,
            "to" to toStr,
            "from" to from
        ), 3) { error: HttpError?, response: HttpResponse?, _ ->
            //判断是否有错误
            if (error != null) {
                //执行结果
                fn(0, ErrorReporter.describeCode(ResultCode.Fail.ordinal), "");
                // On a transport error fn gets code 0, the generic failure text and "". On every
                // failure path of this method the data argument is an empty string, never null.
                return@request;
            }
            //取出内容
            val content = response?.json?.value?.let { JsonUtils.getObject(it, key = "content") };
            //为空
            if (content == null) {
                //错误传递
                ErrorReporter.report(Exception("getTranslationString content is null"));
                //消息
                val msg = response?.json?.value?.let { JsonUtils.getString(it, key = "msg") };
                //执行结果
                // fn gets the response's "msg" string; a missing or empty "msg" falls back to the
                // generic failure text.
                fn(
                    0,
                    msg.orEmpty().ifEmpty { ErrorReporter.describeCode(ResultCode.Fail.ordinal) },
                    ""
                );
                //异常处理
                return@request;
            }
            //取出内容
            val text = JsonUtils.getString(content, "text")?.trim()
            //为空
            if (text == null || text.isEmpty()) {
                //错误传递
                ErrorReporter.report(Exception("getTranslationString text is null or empty"));
                //执行结果
                fn(0, ErrorReporter.describeCode(ResultCode.Fail.ordinal), "");
                // text is trimmed before the check, so a content text of "  " counts as empty and
                // ends here with code 0. On success fn receives the trimmed string; for example, "
                // hola " becomes "hola".
                return@request;
            }
            //执行结果
            fn(1, ErrorReporter.describeCode(ResultCode.Success.ordinal), text);
        }
    }
    /// 请求商店引导
    @JvmStatic
    fun requestStoreGuide(fn: (code: Int, msg: String, data: Any?) -> Unit) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"requestStoreGuide"});
        //请求商店引导
        EventBus.post(EventType.StoreGuide.ordinal) { code, msg, data ->
            fn(code, msg, data);
        }
    }
    /// 获取转移信息
    @JvmStatic
    fun getTransferInfo(options: Velriren_TransferInfoOptions, fn: (code: Int, msg: String, data: Velriren_DataTransferInfo?) -> Unit) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"getTransferInfo"});
        //获取转移信息
        EventBus.post(EventType.TransferGet.ordinal, options, fn);
    }
    /// 切换账号
    @JvmStatic
    fun switchAccount(type: String, fn: (code: Int, msg: String, data: Velriren_DataLogin?) -> Unit) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"switchAccount"});
        //切换账号
        EventBus.post(EventType.SwitchAccount.ordinal, type, fn);
    }
    /// 第三方账户解绑
    @JvmStatic
    fun unlink(type: String, fn: (code: Int, msg: String, data: Any?) -> Unit) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"unlink"});
        //第三方账户解绑
        EventBus.post(EventType.Unlink.ordinal, type, fn);
    }
    /// 第三方账户绑定
    @JvmStatic
    fun link(type: String, fn: (code: Int, msg: String, data: Any?) -> Unit) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"link"});
        //第三方账户绑定
        EventBus.post(EventType.Link.ordinal, type, fn);
    }
    /// 转移代码保存
    @JvmStatic
    fun transferSave(data: String, fn: (code: Int, msg: String, data: Any?) -> Unit) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"transferSave"});
        //转移代码保存
        EventBus.post(EventType.TransferSave.ordinal, data, fn);
    }
    /// 转移代码加载
    @JvmStatic
    fun transferLoad(fn: (code: Int, msg: String, data: String) -> Unit) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"transferLoad"});
        //转移代码加载
        EventBus.post(EventType.TransferLoad.ordinal, fn);
    }
    /// 自定义 A/B 测试
    @JvmStatic
    fun abtestConfig(fn: (code: Int, msg: String, data: Map<String, String>?) -> Unit) {
        // The defaults are locate 10 and isReal true. The overload below posts Pair(isReal,
        // locate), so the pair's first element is the flag and its second the number, the reverse
        // of the parameter order.
        abtestConfig(10, true, fn);
    }
    /// 自定义 A/B 测试
    @JvmStatic
    fun abtestConfig(locate: Int, isReal: Boolean, fn: (code: Int, msg: String, data: Map<String, String>?) -> Unit) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"abtestConfig"});
        //A/B 测试配置
        EventBus.post(EventType.AbtestConfig.ordinal, Pair(isReal, locate), fn);
    }
    /// 停止自定义 A/B 测试
    @JvmStatic
    fun abtestConfigStop() {
        //停止 A/B 测试
        EventBus.post(EventType.AbtestConfigStop.ordinal, null, true);
    }
    /// 配置在线社交分享
    /// - Parameters:
    ///   - options: 分享参数
    ///   - fn: 回调结果
    @JvmStatic
    fun socialShare(options: Velriren_SocialShareOptions, fn: (code: Int, msg: String, data: Any?) -> Unit) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"socialShare"});
        //配置在线社交分享
        EventBus.post(EventType.SocialShare.ordinal, options, fn);
    }
    /// 查询在线排行榜全局数据
    @JvmStatic
    fun lbGlobalQuery(fn: (code: Int, msg: String, data: List<Velriren_DataLbQuery>) -> Unit) {
        //查询在线排行榜全局数据
        lbGlobalQuery(false, fn);
    }
    /// 查询在线排行榜全局数据
    @JvmStatic
    fun lbGlobalQuery(sort: Boolean, fn: (code: Int, msg: String, data: List<Velriren_DataLbQuery>) -> Unit) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"lbGlobalQuery - $sort"});
        //查询在线排行榜全局数据
        EventBus.post(EventType.LeaderboardQuery.ordinal, Pair(Velriren_LbQueryInitOptions.Type.global, sort), fn);
    }
    /// 上传排行榜最高分
    @JvmStatic
    fun lbScore(value: Int) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"lbScore"});
        //上传排行榜最高分
        EventBus.post(EventType.LeaderboardScore.ordinal, value);
    }
    /// 配置在线排行榜用户信息
    @JvmStatic
    fun lbQueryInit(options: Velriren_LbQueryInitOptions) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"lbQueryInit"});
        //配置在线排行榜用户信息
        EventBus.post(EventType.LeaderboardQueryInit.ordinal, options);
    }
    /// 更新在线排行榜用户信息
    @JvmStatic
    fun lbUserUpdate(options: Velriren_LbUserUpdateOptions, fn: (code: Int, msg: String, data: Any?) -> Unit) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"lbUserUpdate"});
        //更新在线排行榜用户信息
        EventBus.post(EventType.LeaderboardUserUpdate.ordinal, options, fn);
    }
    /// 获取用户隐私政策地址
    @JvmStatic
    fun getPrivacyURL(): String {
        // Delegates synchronously to BusinessUtil and returns its value as is; no event is posted.
        return BusinessUtil.getPrivacyUrl();
    }
    /// 获取用户管理地址
    @JvmStatic
    fun getUserURL(): String {
        // Same pattern as getPrivacyURL, using BusinessUtil.getUserUrl.
        return BusinessUtil.getUserUrl();
    }
    /// 本地存储用户缓存
    /// - Parameters:
    ///   - k: 缓存键
    ///   - v: 缓存值
    @JvmStatic
    fun localSetString(k: String, v: String) {
        // Returns nothing, so the caller gets no signal about the write. localGetString reads back
        // from this same "app" store.
        gameKVHelper.putString(k, v, true);
    }
    /// 本地获取存储缓存的用户信息
    /// - Parameter k: 缓存键
    /// - Returns: 缓存值
    @JvmStatic
    fun localGetString(k: String): String? {
        // The nullable result of StorageManager.getString is returned unchanged, so callers must
        // handle null for a key that yields no value.
        return gameKVHelper.getString(k);
    }
    /// 客服中心
    @JvmStatic
    fun showCustomerService() {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"showCustomerService"});
        //跳转客服
        EventBus.post(EventType.CustomerService.ordinal, null);
    }
    /// 客服中心
    /// - Parameter lang: 语言
    @JvmStatic
    fun showCustomerService(lang: String) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"showCustomerService"});
        //跳转客服
        EventBus.post(EventType.CustomerService.ordinal, lang);
    }
    /// 获取客服中心状态
    /// - Parameter fn: 回调结果
    @JvmStatic
    fun getCustomerServiceDot(fn: (code: Int, msg: String, data: Any?) -> Unit) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"getCustomerServiceDot"});
        //获取状态
        EventBus.post(EventType.CustomerServiceDot.ordinal) { code, msg, data ->
            //回调状态
            fn(code, msg, data);

            //每10分钟更新一次
            TaskExecutor.schedule(600.0.toDuration(DurationUnit.SECONDS)) {
                // Each callback schedules another call 600 seconds (10 minutes) later with the
                // same fn. One call therefore starts a refresh chain that keeps delivering to fn,
                // and nothing in this file cancels the scheduled task. Calling
                // getCustomerServiceDot twice starts two chains that run side by side, each
                // calling fn every 10 minutes.
                getCustomerServiceDot(fn);
            }
        };
    }
    /// 获取当前用户已绑定的第三方账号列表
    /// - Returns: 账号类型列表
    @JvmStatic
    fun getLinkedList(): List<String> {
        //账号类型列表
        return LoginManager.loginManager.currentUser?.permissions ?: emptyList();
    }
    /// 开屏广告预加载
    @JvmStatic
    fun appOpenAdLoad() {
        //开屏广告预加载
        appOpenAdLoad(null);
    }
    /// 开屏广告预加载
    /// - Parameter fn: 回调结果
    @JvmStatic
    fun appOpenAdLoad(fn: ((code: Int, msg: String, data: String) -> Unit)? = null) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"appOpenAdLoad"});
        //开屏广告预加载
        EventBus.post(EventType.AdAppOpenPreload.ordinal, false) { code, msg, data: String ->
            //回调结果
            fn?.let { it(code, msg, data) };
        };
    }
    /// 显示开屏广告
    /// - Parameter fn: 回调结果
    @JvmStatic
    fun appOpenAdStart(fn: (code: Int, msg: String, data: String) -> Unit) {
        //显示开屏广告
        appOpenAdStart("start", fn);
    }
    /// 显示开屏广告
    /// - Parameters:
    ///   - pname: 广告场景
    ///   - fn: 回调结果
    @JvmStatic
    fun appOpenAdStart(pname: String, fn: (code: Int, msg: String, data: String) -> Unit) {
        //显示开屏广告
        EventBus.post(EventType.AdAppOpenShow.ordinal, AdShowRequest(pname, fn, true));
    }
    /// 隐藏开屏广告(如果开屏广告存在)
    @JvmStatic
    fun appOpenAdStop() {
        //隐藏开屏广告(如果开屏广告存在)
        EventBus.post(EventType.AdAppOpenStop.ordinal);
    }
    /// 插屏广告预加载
    @JvmStatic
    fun fullVideoAdPreload() {
        //视频广告预加载
        fullVideoAdPreload("");
    }
    /// 全屏视频广告预加载
    /// - Parameters:
    ///   - fn: 回调结果
    @JvmStatic
    fun fullVideoAdPreload(fn: ((code: Int, msg: String, data: String) -> Unit)? = null) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"fullVideoAdPreload"});
        //全屏视频广告预加载
        EventBus.post(EventType.AdInterPreload.ordinal, false) { code, msg, data: String ->
            //回调结果
            fn?.let { it(code, msg, data) };
        };
    }
    /// 全屏视频广告预加载
    /// - Parameter unionId: 配置广告ID(不再支持)
    @JvmStatic
    @Deprecated(message = "unionId not support")
    fun fullVideoAdPreload(unionId: String) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"fullVideoAdPreload"});
        //全屏视频广告预加载
        fullVideoAdPreload(null);
    }
    /// 全屏广告
    /// - Parameters:
    ///   - pname: 广告场景
    ///   - fn: 回调结果
    @JvmStatic
    fun fullVideoAdShow(pname: String, fn: (code: Int, msg: String, data: String) -> Unit) {
        //全屏广告显示
        fullVideoAdShow("", pname, fn);
    }
    /// 全屏广告
    /// - Parameters:
    ///   - unionId: 配置广告ID(不再支持)
    ///   - pname: 广告场景
    ///   - fn: 回调结果
    @JvmStatic
    @Deprecated(message = "unionId not support")
    fun fullVideoAdShow(unionId: String, pname: String, fn: (code: Int, msg: String, data: String) -> Unit) {
        //全屏广告显示
        fullVideoAdShow(unionId, pname, false, fn);
    }
    /// 全屏广告
    /// - Parameters:
    ///   - unionId: 配置广告ID(不再支持)
    ///   - pname: 广告场景
    ///   - fn: 回调结果
    @JvmStatic
    @Deprecated(message = "unionId not support")
    fun fullVideoAdShow(unionId: String, pname: String, isTest: Boolean, fn: (code: Int, msg: String, data: String) -> Unit) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"fullVideoAdShow"});
        //全屏广告显示
        EventBus.post(EventType.AdInterShow.ordinal, AdShowRequest(pname, fn, isTest));
    }
    /// 激励广告预加载
    @JvmStatic
    fun rewardAdPreload() {
        //激励广告预加载
        rewardAdPreload("", null);
    }
    /// 激励广告预加载
    /// - Parameter fn: 回调结果
    @JvmStatic
    fun rewardAdPreload(fn: (code: Int, msg: String, data: String) -> Unit) {
        //激励广告预加载
        rewardAdPreload("", fn);
    }
    /// 激励广告预加载
    /// - Parameter unionId: 配置广告ID(不再支持)
    @JvmStatic
    @Deprecated(message = "unionId not support")
    fun rewardAdPreload(unionId: String) {
        //激励广告预加载
        rewardAdPreload(unionId, null);
    }
    /// 激励广告预加载
    /// - Parameter unionId: 配置广告ID(不再支持)
    @JvmStatic
    @Deprecated(message = "unionId not support")
    fun rewardAdPreload(unionId: String, fn: ((code: Int, msg: String, data: String) -> Unit)? = null) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"rewardAdPreload"});
        //激励广告预加载
        EventBus.post(EventType.AdRewardPreload.ordinal, false) { code, msg, data: String ->
            //回调结果
            fn?.let { it(code, msg, data) };
        };
    }
    /// 激励广告
    /// - Parameters:
    ///   - pname: 广告场景
    ///   - fn: 回调结果
    @JvmStatic
    fun rewardAdShow(pname: String, fn: (code: Int, msg: String, data: String) -> Unit) {
        //激励广告
        rewardAdShow("", pname, fn);
    }
    /// 激励广告
    /// - Parameters:
    ///   - unionId: 配置广告ID(不再支持)
    ///   - pname: 广告场景
    ///   - fn: 回调结果
    @JvmStatic
    @Deprecated(message = "unionId not support")
    fun rewardAdShow(unionId: String, pname: String, fn: (code: Int, msg: String, data: String) -> Unit) {
        //日志
        Logger3.log(tag = this::class.simpleName, block = {"rewardAdShow"});
        //激励广告
        EventBus.post(EventType.AdRewardShow.ordinal, AdShowRequest(pname, fn));
    }
    /// 显示横幅广告
    @JvmStatic
    fun bannerAdShow(pname: String) {
        //显示横幅
        bannerAdShow(pname, true);
    }
    /// 显示横幅广告
    /// - Parameter isShowBanner: 是否显示横幅
    @JvmStatic
    fun bannerAdShow(pname: String, isShowBanner: Boolean) {
        //横幅广告展示配置信息
        EventBus.post(EventType.AdBannerShow.ordinal, AdSettings.BannerShowParams(
            pname,
            isShowBanner
        ));
    }
    /// 隐藏横幅广告(如果横幅存在时)
    @JvmStatic
    fun bannerAdHide() {
        //隐藏横幅
        EventBus.post(EventType.AdBannerHide.ordinal);
    }
    /// 初始化横幅广告
    @JvmStatic
    fun bannerAdInit() {
        //初始化横幅
        EventBus.post(EventType.AdBannerInit.ordinal);
    }
}
