/*
 * Holds a remote config status and a throttle end time, zero by default.
 */
package com.velriren.sdk.business.init

internal data class RemoteConfigResult(val status: Int, val throttleEndTimeMillis: Long = 0)
