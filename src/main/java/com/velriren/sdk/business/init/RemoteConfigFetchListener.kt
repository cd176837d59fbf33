/*
 * Turns the result of a Remote Config fetch into exactly one EventBus post of RemoteConfigResult
 * under the given event id. On success it activates the fetched values first, and every failure is
 * also sent to InitEventReporter.
 */
package com.velriren.sdk.business.init

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException
import com.velriren.sdk.common.event.EventBus

// Result status: 0 = failed, 1 = activated, 2 = throttled.
class RemoteConfigFetchListener(private val eventId: Int): OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (!task.isSuccessful()) {
            val ex = task.exception
            InitEventReporter.reportError(ex?.toString() ?: "fetch fail")
            // A throttling failure is kept apart from other failures and carries the time when
            // fetching is allowed again.
            if (ex is FirebaseRemoteConfigFetchThrottledException) {
                EventBus.post(eventId,
                    RemoteConfigResult(2, ex.throttleEndTimeMillis))
                return
            }
            EventBus.post(eventId, RemoteConfigResult(0))
            return
        }
        // A successful fetch is not reported until activation completes, so status 1 means the
        // fetched values are in use.
        FirebaseRemoteConfig.getInstance().activate().addOnCompleteListener {
            if (!it.isSuccessful()) {
                val ex = it.exception
                InitEventReporter.reportError(ex?.toString() ?: "activate fail")
                EventBus.post(eventId, RemoteConfigResult(0))
                return@addOnCompleteListener
            }
            EventBus.post(eventId, RemoteConfigResult(1))
        }
    }
}
