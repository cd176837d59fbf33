/*
 * Drives a push heartbeat from activity lifecycle callbacks, sending it every 60 seconds while the
 * app is in the foreground. A started-activity counter and the inBackground flag find the
 * transitions. The first start after going to the background sends the active state and schedules
 * the heartbeat. The last stop tracks a "stop" event and cancels the heartbeat, keeping the time
 * left. The next start then waits out that remainder instead of a full minute. register installs
 * the callbacks, and the first activity created posts OnCreate.
 */
package com.velriren.sdk.business.init

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.velriren.sdk.business.EventType
import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.event.EventBus
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.common.logger.Logger3
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlinx.atomicfu.atomic

class PushHeartBeat : Application.ActivityLifecycleCallbacks {
    /**
     * Holds the scheduled future and the delay for the next scheduling; changes happen under
     * synchronized on this object.
     */
    private data class HeartBeatState(
        @Volatile
        var future: ScheduledFuture<*>? = null,
        var initialDelay: Long = 60L
    ) {
        fun markScheduled(future: ScheduledFuture<*>) {
            this.future = future
            initialDelay = 60L
        }

        fun resetWithDelay(delay: Long) {
            future = null
            // A cancel with 20 seconds left makes the next start wait 20; zero or negative falls
            // back to 60.
            initialDelay = if (delay <= 0L) 60L else delay
        }
    }

    companion object {
        private fun createInstance(): PushHeartBeat {
            return PushHeartBeat()
        }

        /**
         * Counts created minus destroyed activities, not visible ones.
         */
        val foregroundCount = atomic(0)
        private val instanceLazy = lazy { createInstance() }

        val instance: PushHeartBeat
            get() = instanceLazy.value
        val callbacksRegistered = atomic(false)
        private val gameActivityCreated = atomic(false)

        fun register(app: Application) {
            ActivityHolder.appContext = app
            // The compareAndSet installs the callbacks only once, however often register is
            // called.
            if (callbacksRegistered.compareAndSet(false, true)) {
                app.registerActivityLifecycleCallbacks(instance)
            }
        }
    }

    private val inBackground = atomic(false)
    @Volatile
    private var startedActivityCount = 0
    private val heartBeatState = HeartBeatState()

    private fun startPushHeartBeat() {
        // A fast path without the lock; the check is repeated inside it so that two callers
        // schedule only one task.
        if (heartBeatState.future != null) {
            return
        }
        synchronized(heartBeatState) {
            if (heartBeatState.future == null) {
                val delay = heartBeatState.initialDelay
                Logger3.debug { "startPushHeartBeat - initialDelay=$delay" }
                // The first beat runs after the stored delay, then every 60 seconds.
                val future = TaskExecutor.Pools.scheduler.scheduleAtFixedRate({
                    HeartBeatTask.sendHeartBeat()
                }, delay, 60, TimeUnit.SECONDS)
                heartBeatState.markScheduled(future)
            }
        }
    }

    private fun stopHeartBeatTask() {
        Logger3.debug { "stopPushHeartBeatAsync" }
        synchronized(heartBeatState) {
            val heartBeatFuture = heartBeatState.future ?: return@synchronized
            // cancel(false) lets a beat that is running finish; if it returns false the task had
            // already ended, so the delay resets to 60.
            if (heartBeatFuture.cancel(false)) {
                val delay = heartBeatFuture.getDelay(TimeUnit.SECONDS)
                // A beat that was due but cancelled before it ran is sent now, so the cycle loses
                // none.
                if (delay <= 0L) {
                    HeartBeatTask.sendHeartBeat()
                }
                heartBeatState.resetWithDelay(delay)
            } else {
                heartBeatState.resetWithDelay(0L)
            }
        }
    }

    private fun onAppForegrounded() {
        TaskExecutor.execute {
            startHeartBeatTask()
        }
    }

    private fun onAppBackgrounded() {
        TaskExecutor.execute {
            stopHeartBeatTask()
        }
    }

    internal fun startHeartBeatTask() {
        Logger3.debug { "startPushHeartBeatAsync" }
        startPushHeartBeat()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        foregroundCount.incrementAndGet()
        // The first activity created is the game's: only it starts the SDK (InitEventHandler takes OnCreate once).
        if (!gameActivityCreated.compareAndSet(false, true)) return
        NativeInitializer.setLaunchUri(activity.intent?.data)
        EventBus.post(EventType.OnCreate.ordinal, activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        foregroundCount.decrementAndGet()
    }

    override fun onActivityStarted(activity: Activity) {
        ++startedActivityCount
        if (startedActivityCount <= 0) {
            return
        }
        // Only the true-to-false transition continues; inBackground starts false, so the first
        // launch does not send the active state here.
        if (inBackground.compareAndSet(true, false)) {
        } else {
            return
        }
        HeartBeatTask.sendActiveState(true)
        onAppForegrounded()
    }

    override fun onActivityResumed(activity: Activity) {
        EventBus.post(EventType.OnResume.ordinal, activity)
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        --startedActivityCount
        if (startedActivityCount <= 0) {
        } else {
            return
        }
        // Only the transition into the background tracks "stop" and stops the heartbeat, so extra
        // stops do nothing.
        if (inBackground.compareAndSet(false, true)) {
        } else {
            return
        }
        SdkCore.pushManager.value.trackEvent("stop", emptyMap())
        onAppBackgrounded()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }
}
