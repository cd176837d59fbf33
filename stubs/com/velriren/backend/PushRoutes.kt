// Part of the stand-in for the SDK's server (see Backend.kt): the "down" data of the app's events
// (/sdk/api1/down). The event and log paths the push code sends to are core's (CoreRoutes.logPaths).
package com.velriren.backend

import kotlinx.serialization.json.JsonObject
import java.util.concurrent.ConcurrentHashMap

object PushRoutes {
    /** The server's data of each down event: name -> (version, data), as the start example or a test sets it. */
    @JvmField
    val downData: MutableMap<String, Pair<String, String>> = ConcurrentHashMap()

    fun register(routes: Routes) {
        routes.on("/sdk/api1/down", ::down)
    }

    /**
     * events = JSON object {name: version the device holds}. content = {name: {"v": version, "d": data}}
     * for each asked name whose server version differs from the device's.
     */
    private fun down(call: Call): Reply {
        val asked = Wire.parseJsonObject(call["events"].orEmpty())
        val content = asked.mapNotNull { (name, held) ->
            val (version, data) = downData[name] ?: return@mapNotNull null
            if (held == version) null
            else name to Wire.obj("v" to version, "d" to data)
        }.toMap()
        return Wire.ok(JsonObject(content))
    }

    /** Forgets the down data (between tests). */
    @JvmStatic
    fun reset() {
        downData.clear()
    }
}
