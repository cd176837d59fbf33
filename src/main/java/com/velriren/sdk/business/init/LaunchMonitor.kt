/*
 * A single call, made at launch, that starts PushHeartBeat's heartbeat task.
 */
package com.velriren.sdk.business.init

/**
 * Watches the session from launch: PushHeartBeat starts the heartbeat only on a return from the
 * background, so the first launch starts it here.
 */
object LaunchMonitor {
    fun start() {
        PushHeartBeat.instance.startHeartBeatTask()
    }
}
