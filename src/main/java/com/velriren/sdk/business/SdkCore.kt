/*
 * Gathers process-wide state in one object: settings, the login record, session and region,
 * callbacks, flags and URL building. deviceInfo and pushManager are created on first use. The
 * other values sit in atomic refs that any thread can read or swap. URLs are built on every call,
 * so a change to the backend property or to the region takes effect on the next request.
 */
package com.velriren.sdk.business

import com.velriren.sdk.Velriren_DataCharge
import com.velriren.sdk.business.login1.RegionInfo
import com.velriren.sdk.business.push.PushManager
import com.velriren.sdk.common.AppConfig
import com.velriren.sdk.common.NetworkDefaults
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.update
import java.util.UUID

/**
 * The SDK's shared state: settings, device info, the login record and server session, region,
 * callbacks and flags, and the URLs of the SDK's own server.
 */
object SdkCore {

    /**
     * JVM system property that points every SDK URL at another server (for example the backend
     * replacement, "http://127.0.0.1:8080"). Unset, URLs go to https + AppConfig.host.
     */
    const val BACKEND_PROPERTY = "velriren.backend"

    val config = SdkSettings()

    /**
     * Created once, on first read, and shared from then on. With the default lazy lock, concurrent
     * first reads wait for that single creation.
     */
    val deviceInfo: DeviceInfo by lazy { BusinessUtil.createDeviceInfo() }

    val loginRecorder = LoginRecorder()

    val session = Session()

    /** Sends app events and SDK logs (and handles CustomerEvent once attached to the queue). */
    val pushManager: Lazy<PushManager> = lazy { PushManager() }

    /** Region and country the server gave this user (/sdk/user/info, /sdk/user/token). */
    val regionInfo: AtomicRef<RegionInfo> = atomic(RegionInfo(null, null))

    /** Prefix of the ids given to events and ad requests of this run. */
    val idPrefix: String = UUID.randomUUID().toString().substring(0, 8)

    val activeCallback = atomic<((String, String) -> Unit)?>(null)

    val directCallback = atomic<((Int, String, Velriren_DataCharge) -> Unit)?>(null)

    /** True when the app was started by a launch the game should know of (DataInit "screen"). */
    val launchFlag = atomic(false)

    val flags = Flags()

    private val currency = atomic("")

    /**
     * Changed only through setChargeStatus. atomicfu's update retries the lambda when another
     * thread got there first, so the lambda must have no side effects.
     */
    private val chargeStatus = atomic(0)

    /** Currency of the store's prices, taken from the first product details that carry one. */
    fun currencyCode(): AtomicRef<String> = currency

    /** 1 while a store purchase flow is open, 0 otherwise. */
    fun setChargeStatus(update: (Int) -> Int) = chargeStatus.update(update)

    /** The region for this user's orders: the server's answer first, else the configured one. */
    fun currentRegion(): String = regionInfo.value.region ?: config.region

    /** Set by the server config ("disabled" = "1"): no user requests are sent. */
    fun isDisabled(): Boolean = config.isStopped()

    /**
     * Reads AppConfig.reportEnabled on every call, so no value is cached here.
     */
    fun isReportDisabled(): Boolean = !AppConfig.reportEnabled

    /**
     * Builds the URL on the default host, or on the backend property's server when that property
     * is set.
     */
    fun buildUrl(path: String): String = buildUrl(null, path)

    /**
     * The URL of path on the SDK's server: the host of region (its first two letters, so an order
     * number's prefix serves too), or the default host when region is null or empty.
     */
    fun buildUrl(region: String?, path: String): String {
        // Read on every call, so setting the property at runtime redirects the very next URL.
        val backend = System.getProperty(BACKEND_PROPERTY)
        if (!backend.isNullOrEmpty()) return backend.trimEnd('/') + path
        val host = if (region.isNullOrEmpty()) AppConfig.host else "${region.take(2)}.${AppConfig.host}"
        return "${NetworkDefaults.scheme}://$host$path"
    }

    /**
     * Produces a one-line summary for logs. Reading deviceInfo here creates it if it does not
     * exist yet.
     */
    fun describe(): String =
        "appId=${config.appId},region=${currentRegion()},loginMode=${config.loginMode},did=${deviceInfo.deviceId}"

    /** Bit flags from the server config ("flags", an integer). */
    class Flags {
        /**
         * True only when every bit of bit is set, since infix and binds tighter than ==. With
         * flags 6, has(2) and has(6) are true, but has(3) is false because 6 and 3 = 2. has(0) is
         * always true.
         */
        fun has(bit: Int): Boolean = SdkCore.config.flags() and bit == bit
    }
}
