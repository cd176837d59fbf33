/*
 * Turns the periodic heartbeat and the app's foreground and background switches into events
 * tracked by the push manager. The heartbeat first bumps the session's heartbeat count, which its
 * event then reports.
 */
package com.velriren.sdk.business.init

import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.SessionCounters

/** What PushHeartBeat sends: the 60 s heartbeat and the app's return to the foreground. */
object HeartBeatTask {

    /** Counted first, so the event carries this heartbeat in _m_h1. */
    fun sendHeartBeat() {
        SessionCounters.getInstance().addHeartbeat()
        SdkCore.pushManager.value.trackEvent("heartbeat", emptyMap(), autoAttachRewarded = true)
    }

    /**
     * true posts the "start" event and false the "stop" one, both with no data; unlike the
     * heartbeat, no counter changes and no rewarded flag is passed.
     */
    fun sendActiveState(active: Boolean) {
        SdkCore.pushManager.value.trackEvent(if (active) "start" else "stop", emptyMap())
    }
}
