/*
 * start sets two pending steps and launches both fetches. The server fetch's callback and the
 * RemoteConfigResult event each call stepDone, and whichever arrives second marks the flow ready
 * and runs the waiting callbacks in order. reset returns the flow to not ready and drops any
 * callbacks that have not run.
 */
package com.velriren.sdk.business.init

import com.velriren.sdk.business.ResultCodes
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.event.EventHandler
import com.velriren.sdk.common.event.EventHandlerContext
import com.velriren.sdk.common.event.EventManager
import com.velriren.sdk.common.event.EventReceiver
import com.velriren.sdk.common.logger.Logger2

/**
 * The steps Init waits for: the SDK server's config and Firebase Remote Config are fetched, each
 * answer (success or not) ends its step, and once both have ended the ready callbacks run. The
 * Remote Config answer comes as a [RemoteConfigResult] at [ResultCodes.secondExtraCode].
 */
internal class EventFlow(private val initTask: InitTask, private val logger: Logger2) : EventManager {

    private var stepsLeft = 0
    private var ready = false
    private val readyCallbacks = mutableListOf<() -> Unit>()

    override fun getHandlers(): List<EventHandler<*, *>> = listOf(
        EventReceiver<RemoteConfigResult>(ResultCodes.secondExtraCode) { _, result, _ -> onRemoteConfig(result) }
    )

    fun reset() {
        stepsLeft = 0
        ready = false
        readyCallbacks.clear()
    }

    fun start() {
        // Set before either fetch starts, so an answer that comes back at once still counts down
        // from 2.
        stepsLeft = 2
        initTask.fetchRemoteConfig(ResultCodes.secondExtraCode, 0)
        ConfigManager.fetchRemoteConfigs { code ->
            // Answered on a network thread: the step ends on the queue's thread.
            EventBus.getEventQueue().post {
                logger.info { "server config=$code" }
                SdkCore.config.refresh()
                stepDone()
            }
        }
    }

    /** Runs fn once the flow is ready: now when it already is. */
    fun onReady(fn: () -> Unit) {
        if (ready) fn() else readyCallbacks.add(fn)
    }

    private fun onRemoteConfig(result: RemoteConfigResult) {
        logger.info { "remote config=$result" }
        // The active Remote Config values (fresh or kept from before) apply now.
        initTask.applyRemoteConfig()
        stepDone()
    }

    private fun stepDone() {
        // Answers that arrive after the count reaches 0 are ignored; for example, from 2 the first
        // call leaves 1 and returns, and the second reaches 0 and marks the flow ready.
        if (stepsLeft <= 0 || --stepsLeft > 0) return
        ready = true
        // Copied and cleared before running, so a callback that calls onReady runs its function at
        // once, because ready is already true, instead of adding it to the list being iterated.
        val callbacks = readyCallbacks.toList()
        readyCallbacks.clear()
        callbacks.forEach { it() }
    }
}
