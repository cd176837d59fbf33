/*
 * Holds a device's identity and environment fields and turns them into JSON. The constructor
 * values are fixed, while the package version and nine optional strings sit in atomic storage so
 * another thread, such as a posted fill task, can set them after creation. toJsonElement, and
 * through it toString, emits every field. toJsonString emits a smaller identifying subset. Both
 * drop entries that convert to JsonNull, so unset fields are omitted instead of written as null.
 */
package com.velriren.sdk.business

import com.velriren.sdk.common.AppConfig
import com.velriren.sdk.common.PLATFORM
import com.velriren.sdk.common.util.JsonConvertible
import com.velriren.sdk.common.util.JsonUtils
import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.atomicArrayOfNulls
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

class DeviceInfo(
    val deviceId:   String,  // did
    val osVersion:  String,  // osv
    val deviceName: String,  // dn
    pkgv: String,            // pkgv
) : JsonConvertible {

    /**
     * Atomic so that a value written by setPkgVersion on one thread is seen by getPkgVersion and
     * the serialisers on another.
     */
    private val pkgVersion = atomic(pkgv)

    fun getPkgVersion(): String = pkgVersion.value
    fun setPkgVersion(value: String) { pkgVersion.value = value }

    val osName:     String = PLATFORM   // os
    val sdkVersion: String = AppConfig.sdkVersion
    /**
     * Computed from SdkCore.regionInfo on every read, with a null country turned into an empty
     * string. Two serialisations taken at different times can therefore differ.
     */
    val country:    String get() = SdkCore.regionInfo.value.country.orEmpty()

    // Index: 0=idfa 1=net 2=ss 3=oaid 4=adid 5=appv 6=faid 7=ab 8=did1
    private val slots = atomicArrayOfNulls<String>(9)

    /**
     * Each property reads and writes only its own slot. The index used here must match the slot
     * table above, or two fields would share storage.
     */
    var idfa:    String? get() = slots[0].value; set(v) { slots[0].value = v }
    var net:     String? get() = slots[1].value; set(v) { slots[1].value = v }
    var ss:      String? get() = slots[2].value; set(v) { slots[2].value = v }
    var oaid:    String? get() = slots[3].value; set(v) { slots[3].value = v }
    var adid:    String? get() = slots[4].value; set(v) { slots[4].value = v }
    var appVersion: String? get() = slots[5].value; set(v) { slots[5].value = v }
    var faid:    String? get() = slots[6].value; set(v) { slots[6].value = v }
    var abGroup: String? get() = slots[7].value; set(v) { slots[7].value = v }
    var did1:    String? get() = slots[8].value; set(v) { slots[8].value = v }

    /** All fields, leaving out those that convert to JsonNull. */
    override fun toJsonElement(): JsonElement {
        // The map keeps insertion order, so the JSON keys come out in this order. Values go
        // through JsonUtils.toJsonElement, and a null field is expected to become JsonNull.
        val all = mutableMapOf(
            "did"     to JsonUtils.toJsonElement(deviceId),
            "pkgv"    to JsonUtils.toJsonElement(getPkgVersion()),
            "os"      to JsonUtils.toJsonElement(osName),
            "ab"      to JsonUtils.toJsonElement(abGroup),
            "osv"     to JsonUtils.toJsonElement(osVersion),
            "dn"      to JsonUtils.toJsonElement(deviceName),
            "ss"      to JsonUtils.toJsonElement(ss),
            "sdkv"    to JsonUtils.toJsonElement(sdkVersion),
            "appv"    to JsonUtils.toJsonElement(appVersion),
            "net"     to JsonUtils.toJsonElement(net),
            "idfa"    to JsonUtils.toJsonElement(idfa),
            "oaid"    to JsonUtils.toJsonElement(oaid),
            "adid"    to JsonUtils.toJsonElement(adid),
            "faid"    to JsonUtils.toJsonElement(faid),
            "did1"    to JsonUtils.toJsonElement(did1),
            "country" to JsonUtils.toJsonElement(country),
        )
        // For example, if only ss is still unset, the output simply has no "ss" key.
        return JsonObject(all.filterValues { it != JsonNull })
    }

    override fun toString(): String = toJsonElement().toString()

    /** Compact form with the identifying fields only, leaving out those that convert to JsonNull. */
    fun toJsonString(): String {
        // Holds 10 of the 16 keys, leaving out ab, osv, dn, ss, appv and net. It returns the JSON
        // text rather than an element.
        val all = mutableMapOf(
            "did"     to JsonUtils.toJsonElement(deviceId),
            "pkgv"    to JsonUtils.toJsonElement(getPkgVersion()),
            "os"      to JsonUtils.toJsonElement(osName),
            "sdkv"    to JsonUtils.toJsonElement(sdkVersion),
            "idfa"    to JsonUtils.toJsonElement(idfa),
            "oaid"    to JsonUtils.toJsonElement(oaid),
            "adid"    to JsonUtils.toJsonElement(adid),
            "faid"    to JsonUtils.toJsonElement(faid),
            "did1"    to JsonUtils.toJsonElement(did1),
            "country" to JsonUtils.toJsonElement(country),
        )
        return JsonObject(all.filterValues { it != JsonNull }).toString()
    }
}
