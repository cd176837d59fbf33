/*
 * Runs rounds of task one after another. All state changes happen under the object's lock, while
 * the task itself runs on the executor outside it.
 */
package com.velriren.sdk.common.executor

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

/**
 * Runs task in rounds on executor. A round ends when task returns a code or, when it returns null,
 * when finish(code) is called later: 1 = nothing left (stop), 2 = failed (next round after
 * interval), 3 = done (next round at once).
 */
class RetryExecutor(private val interval: Duration, private val executor: TaskExecutor, private val task: () -> Int?) {
    private var running = false
    private var again = false
    private var timer: ScheduledFuture<*>? = null

    /**
     * Starts a round unless one is running or waiting for its interval. force cuts the wait short,
     * or runs one more round after the running one.
     */
    @Synchronized
    fun start(force: Boolean = false) {
        // A call during a round only records force, so a plain start at that moment is dropped
        // rather than queued.
        if (running) {
            again = again || force
            return
        }
        // A pending retry timer wins over a plain start; force cancels it without interrupting it
        // and starts a round now.
        timer?.let {
            if (!force) return
            it.cancel(false)
            timer = null
        }
        running = true
        // When task returns null, running stays true until finish is called.
        executor.execute { task()?.let(::finish) }
    }

    @Synchronized
    fun finish(code: Int) {
        running = false
        // again wins over the code: a forced start during a round that ends with 1 still runs once
        // more.
        if (again || code == 3) {
            again = false
            start()
        } else if (code == 2) {
            // For example, an interval of 30 s and code 2 schedule onTimer 30000 ms later, which
            // clears the timer and starts the next round.
            timer = TaskExecutor.Pools.scheduler.schedule(::onTimer, interval.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        }
    }

    @Synchronized
    private fun onTimer() {
        timer = null
        start()
    }
}
