/*
 * Counts heartbeats and rewarded-ad shows in one process-wide instance. The private constructor
 * makes callers go through getInstance. AtomicInteger lets any thread add or read a count without
 * a lock.
 */
package com.velriren.sdk.business

import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts of this run, sent with app events: heartbeats sent and rewarded ads shown.
 */
class SessionCounters private constructor() {
    private val heartbeat = AtomicInteger()
    private val rewarded = AtomicInteger()

    fun getHeartbeat(): Int = heartbeat.get()
    fun getRewarded(): Int = rewarded.get()

    fun addHeartbeat() { heartbeat.incrementAndGet() }
    fun addRewarded() { rewarded.incrementAndGet() }

    companion object {
        private val instance = SessionCounters()

        @JvmStatic
        fun getInstance(): SessionCounters = instance
    }
}
