/*
 * Keeps the server config as a flat string map that refresh() replaces in one swap. Each property
 * reads that map when asked, so new values show as soon as refresh() stores them. A missing key
 * reads as "", which gives false for the "1" checks and the fallback for numeric ones.
 */
package com.velriren.sdk.business

import com.velriren.sdk.R
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.AppConfig
import com.velriren.sdk.common.storage.StorageManager
import com.velriren.sdk.common.util.JsonMapUtil
import com.velriren.sdk.common.util.JsonUtils
import kotlinx.atomicfu.atomic

/**
 * The app's runtime settings ([SdkCore.config]): the app id from the resources, the rest from the
 * server config ("/sdk/api/config/" content, stored as "remote_configs"), read again by refresh().
 */
class SdkSettings {

    /**
     * Empty until refresh() first runs. Until then every flag is false, loginMode is 1 and flags()
     * is 0.
     */
    private val values = atomic<Map<String, String>>(emptyMap())

    val appId: String get() = ActivityHolder.appContext.getString(R.string.app_id)

    /** 1, 2 or 3: accounts on the SDK server; any other value: the device's own account. */
    val loginMode: Int get() = get("login_mode").toIntOrNull() ?: 1

    /** Login types the game offers, in order ("login_types", comma-separated). */
    val loginTypes = atomic<List<String>>(emptyList())

    val autoStart: Boolean get() = get("auto_start") == "1"

    /** Default region for server calls when the server has given the user none. */
    val region: String get() = get("region")

    val skipUnfinishedCharge: Boolean get() = get("skip_unfinished_charge") == "1"

    val skipDirect: Boolean get() = get("skip_direct") == "1"

    /** Charge test mode: unfinished orders are reported Success without a query. */
    val chargeTestMode: Boolean get() = get("charge_test") == "1"

    fun isStopped(): Boolean = get("disabled") == "1"

    fun isLoginCancelEnabled(): Boolean = get("login_cancel") == "1"

    /** The SDK key as shipped (encoded; it is not decoded here). */
    fun sdkKey(): String = AppConfig.signatureKey

    /**
     * A missing or non-numeric value gives 0, so Flags.has is false for every non-zero bit.
     */
    fun flags(): Int = get("flags").toIntOrNull() ?: 0

    /** Reads the stored server config again. */
    fun refresh() {
        // When nothing is stored, or the JSON does not give a map, the function returns early and
        // the previous values stay.
        val json = StorageProvider.getStorage(StorageManager).getString("remote_configs")
        val map = json?.let { JsonMapUtil.toMap(it) } ?: return
        // Each value is kept as its string form. A value that JsonUtils.asString returns null for
        // becomes "".
        values.value = map.mapValues { JsonUtils.asString(it.value).orEmpty() }
        // Empty items are dropped, so "a,,b," gives [a, b] and a missing key gives an empty list.
        loginTypes.value = get("login_types").split(",").filter { it.isNotEmpty() }
    }

    private fun get(key: String): String = values.value[key].orEmpty()
}
