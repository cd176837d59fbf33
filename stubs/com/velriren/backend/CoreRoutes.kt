// Part of the stand-in for the SDK's server (see Backend.kt): server time, translation, the app
// config, the white-device check, popup texts, and the event/log paths (kept, see BackendState).
package com.velriren.backend

object CoreRoutes {
    /** Event and log paths: what they receive is kept, and they answer ok. */
    val logPaths = listOf("/flowapp/event", "/flowsdk/event", "/flowsdk/start", "/flowsdk/ad", "/sdk/api/tracking")

    fun register(routes: Routes) {
        routes.on("/proxygo/sdk/api/getTime1") { getTime() }
        routes.on("/sdk/api1/translate", ::translate)
        routes.on("/sdk/api/config/") { Wire.ok(Wire.json(BackendState.config.toMap())) }
        routes.on("/sdk/api/checkWhiteDevice", ::checkWhiteDevice)
        routes.on("/sdk/api/popup", ::popup)
        logPaths.forEach { routes.on(it) { Wire.ok() } }
    }

    /** Plain text: the server time in ms. */
    private fun getTime(): Reply =
        if (BackendState.clockUnavailable) Reply(200, "clock unavailable")
        else Reply(200, System.currentTimeMillis().toString())

    /** The text tagged with the target language, e.g. "[ja] hello". */
    private fun translate(call: Call): Reply {
        val text = call["text"].orEmpty()
        val to = call["to"].orEmpty()
        if (text.isBlank()) return Wire.fail("text empty")
        if (to.isEmpty()) return Wire.fail("target language empty")
        // Nothing is translated here, unlike a translation service; from is echoed back as sent,
        // even when empty.
        return Wire.ok(Wire.obj("text" to "[$to] $text", "to" to to, "from" to call["from"].orEmpty()))
    }

    /**
     * data = HashedText(",did,permission"). result: "w1" + fields (1, did, time) for a white-listed
     * device, "w0" + fields (0, "", time) for any other.
     */
    private fun checkWhiteDevice(call: Call): Reply {
        val fields = Wire.unhash(call["data"])?.split(",") ?: return Wire.fail("data invalid")
        val did = fields.getOrNull(1).orEmpty()
        val time = call["time"].orEmpty()
        val result = if (did.isNotEmpty() && did in BackendState.whiteDevices) Wire.encodeResult("w1", "1", did, time)
        else Wire.encodeResult("w0", "0", "", time)
        return Wire.ok(Wire.obj("result" to result))
    }

    /** ret 1 + text the first time a device asks for a type that has a text, 3 after that, 2 without text. */
    private fun popup(call: Call): Reply {
        val type = call["type"].orEmpty()
        val text = BackendState.popupTexts[type] ?: return Wire.envelope(2, "no popup")
        if (!BackendState.popupsShown.add("${call["did"]}/$type")) return Wire.envelope(3, "already shown")
        return Wire.envelope(1, "ok", Wire.obj("text" to text))
    }
}
