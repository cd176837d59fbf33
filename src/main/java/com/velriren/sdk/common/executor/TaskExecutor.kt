/*
 * Hands work to a chosen Executor: execute and post pass a block straight to it, while schedule
 * waits on the one shared scheduler thread and only then passes the block to the same executor, so
 * delayed work still runs on that executor's thread. The companion wraps the main Looper, and
 * createQueue wraps a new single-thread executor. Every thread that Pools makes is a named daemon
 * thread.
 */
package com.velriren.sdk.common.executor

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration

/**
 * Runs blocks later, in order, on one thread. The companion (TaskExecutor.execute/post/schedule) is
 * the main thread: UI work, the event queue and the hops back from network callbacks.
 * createQueue() gives a background queue of its own; Pools holds the shared scheduler and the
 * background pool.
 */
open class TaskExecutor(private val executor: Executor) {

    fun execute(fn: () -> Unit) {
        executor.execute(fn)
    }

    fun post(fn: () -> Unit) = execute(fn)

    /** Runs fn on this executor after delay. */
    fun schedule(delay: Duration, fn: () -> Unit) {
        // The scheduler thread only makes the hop, and fn never runs there. The delay is cut to
        // whole milliseconds, so 1.9 ms waits 1 ms, and a delay of zero or less runs at once.
        Pools.scheduler.schedule({ execute(fn) }, delay.inWholeMilliseconds, TimeUnit.MILLISECONDS)
    }

    /**
     * Each block gets a new Handler, but all of them post to the main looper's queue, so blocks
     * run in the order they were posted.
     */
    companion object Default : TaskExecutor(Executor { Handler(Looper.getMainLooper()).post(it) }) {
        // Each call gives a separate queue with its own thread, and that thread runs its blocks
        // one at a time in the order they were submitted.
        fun createQueue(): TaskExecutor = TaskExecutor(Executors.newSingleThreadExecutor(Pools.threads("queue")))
    }

    object Pools {
        val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(threads("scheduler"))

        /** Network, disk and other blocking work. */
        val background: ExecutorService = Executors.newCachedThreadPool(threads("background"))

        internal fun threads(name: String): ThreadFactory {
            val n = AtomicInteger()
            // Each factory numbers its own threads sdk-<name>-1, sdk-<name>-2 and so on. Daemon
            // threads do not keep the JVM alive.
            return ThreadFactory { r -> Thread(r, "sdk-$name-${n.incrementAndGet()}").apply { isDaemon = true } }
        }
    }
}
