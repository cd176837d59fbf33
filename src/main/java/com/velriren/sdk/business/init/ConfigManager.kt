package com.velriren.sdk.business.init

import com.velriren.sdk.business.ChargeApi
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.StorageProvider
import com.velriren.sdk.common.AppConfig
import com.velriren.sdk.common.NetworkDefaults
import com.velriren.sdk.common.http.HttpError
import com.velriren.sdk.common.http.HttpRequest
import com.velriren.sdk.common.http.HttpResponse
import com.velriren.sdk.common.storage.StorageManager
import com.velriren.sdk.common.util.CommonUtils
import com.velriren.sdk.common.util.JsonMapUtil
import com.velriren.sdk.common.util.JsonUtils
import kotlinx.atomicfu.atomic

internal object ConfigManager {
    // Remote configuration values by key, or null when none are loaded.
    private val remoteConfigs = atomic<Map<String, String>?>(null)

    // Requests the remote configuration from the server; reports 1 on success and 0 on a request error.
    fun fetchRemoteConfigs(fn: (Int) -> Unit) {
        // The version values are sent with every config request.
        val params = mutableMapOf(
            "pkgv" to SdkCore.deviceInfo.getPkgVersion(),
            "sdkv" to SdkCore.deviceInfo.sdkVersion
        )
        val cachedValue = AppConfig.customValue
        // A non-empty cached value redirects the request to that value's host and adds the
        // protocol version; otherwise the default SDK URL is used.
        val endpoint = if (!cachedValue.isNullOrEmpty()) {
            params["api_domain_group"] = AppConfig.protocolVersion
            "${NetworkDefaults.scheme}://${CommonUtils.hostOf(AppConfig.customValue!!)!!}${"/sdk/api/config/"}"
        } else {
            SdkCore.buildUrl("/sdk/api/config/")
        }
        // The result is handled asynchronously in handleConfigResponse.
        ChargeApi.request(
            HttpRequest("POST", endpoint),
            params,
            2
        ) { error, response, map ->
            handleConfigResponse(fn, error, response, map)
        }
    }


    // Stores the received configuration content and caches it, or clears both when the response has no content.
    private fun handleConfigResponse(fn: (Int) -> Unit, error: HttpError?, response: HttpResponse?, map: Map<*, *>) {
        // A request error keeps the current configuration in memory and in storage.
        if (error != null) {
            fn(0)
        } else {
            val content = JsonUtils.getObject(response!!.json.value!!, "content")
            if (content != null) {
                // The raw JSON is persisted so loadRemoteConfigs can restore it later.
                StorageProvider.getStorage(StorageManager).putString("remote_configs", content.toString())
                remoteConfigs.value =
                    LinkedHashMap<String, String>(content.size).also { destination ->
                        for ((key, value) in content) {
                            // Each value goes through JsonUtils.asString; a null result becomes an
                            // empty string, so the map never holds nulls.
                            destination[key] = JsonUtils.asString(value).orEmpty()
                        }
                    }
            } else {
                // A response without content clears the stored and in-memory configuration but
                // still reports success.
                StorageManager.instance().remove("remote_configs")
                remoteConfigs.value = null
            }
            fn(1)
        }
    }

    // Loads the stored remote configuration into the in-memory cache.
    fun loadRemoteConfigs() {
        val jsonString = StorageManager.instance().getString("remote_configs")
        if (jsonString != null) {
            val map = JsonMapUtil.toMap(jsonString)
            // Stored JSON that fails to parse leaves the in-memory map unchanged.
            if (map != null) {
                remoteConfigs.value =
                    LinkedHashMap<String, String>(map.size).also { destination ->
                        for ((key, value) in map) {
                            destination[key] = JsonUtils.asString(value).orEmpty()
                        }
                    }
            }
        }
    }

    // Returns the configuration value for the key, or an empty string if it is missing.
    fun getConfig(key: String): String {
        // An unloaded configuration and a missing key both give an empty string.
        return remoteConfigs.value?.get(key).orEmpty()
    }
}
