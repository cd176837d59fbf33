/*
 * Sends the start-up report to the push manager's app log under the start path, and hands each
 * init error message to the remote log.
 */
package com.velriren.sdk.business.init

import com.velriren.sdk.business.SdkCore
import com.velriren.sdk.business.push.RemoteLogReporter

/** The init report (the SDK log at start) and the remote log of init errors. */
object InitEventReporter {

    fun reportInit(params: Map<String, String>) {
        SdkCore.pushManager.value.postAppLog(RemoteLogReporter.START_PATH, params)
    }

    fun reportError(msg: String) {
        RemoteLogReporter.sendLog(msg)
    }
}
