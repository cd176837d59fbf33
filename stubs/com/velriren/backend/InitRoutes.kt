// Part of the stand-in for the SDK's server (see Backend.kt): the image popups of the init area
// (pay, login, online time) that business.init.PopupManager asks for and records.
package com.velriren.backend

import java.util.concurrent.ConcurrentHashMap

object InitRoutes {

    /** A popup the server offers for a type: its image and its link. */
    class Popup(val url: String, val jump: String)

    /** Popups by type label ("pay", "login", "online"), as the start example or a test sets them. */
    @JvmField
    val popups: MutableMap<String, Popup> = ConcurrentHashMap()

    /** "did/type" of the popups a device followed. */
    @JvmField
    val recorded: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Forgets the popups and what was recorded (between tests). */
    @JvmStatic
    fun reset() {
        popups.clear(); recorded.clear()
    }

    fun register(routes: Routes) {
        routes.on("/sdk/api/checkPopup", ::checkPopup)
        routes.on("/sdk/api/recordPopup", ::recordPopup)
    }

    /** ret 1 + {url, jump} when one is due, 3 when the device already followed it, 2 otherwise. */
    private fun checkPopup(call: Call): Reply {
        val type = call["type"].orEmpty()
        val popup = popups[type] ?: return Wire.envelope(2, "no popup")
        if ("${call["did"]}/$type" in recorded) return Wire.envelope(3, "already followed")
        return Wire.ok(Wire.obj("url" to popup.url, "jump" to popup.jump))
    }

    private fun recordPopup(call: Call): Reply {
        val type = call["type"].orEmpty()
        if (type.isEmpty()) return Wire.fail("type empty")
        recorded.add("${call["did"]}/$type")
        return Wire.ok()
    }
}
