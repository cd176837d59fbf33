package com.velriren.sdk.common.event

/**
 * One reply to a call of id: key is its code (1 success, 0 failure), resultCode a ResultCode
 * ordinal (NO_EVENT when no handler took the call).
 */
data class EventMeta(
    val id: Int,
    val key: Int,
    val resultCode: Int,
    val data: Any? = null,
)
