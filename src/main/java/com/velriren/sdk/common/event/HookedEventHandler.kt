/*
 * A value handler that calls hook with the target before each handle, and with the result
 * EventMeta on the next dispatch after that handle.
 */
package com.velriren.sdk.common.event

internal class HookedEventHandler<T>(
    id: Int,
    func: (Int, T, EventHandlerContext) -> Unit,
    private val hook: (EventTarget<*, *>?, EventMeta?) -> Unit,
    key: Int? = null,
) : ValueEventHandler<T>(id, func, key) {
    /**
     * Set by handle and cleared by dispatch, so a dispatch with no handle before it skips the
     * hook, and two handles before one dispatch give only one after-call.
     */
    private var pendingHook = false

    override fun handle(data: EventTarget<*, *>, context: EventHandlerContext) {
        hook(data, null)
        pendingHook = true
        super.handle(data, context)
    }

    override fun dispatch(message: EventMeta, eventQueue: EventQueue): EventTarget<*, *>? {
        val result = super.dispatch(message, eventQueue)
        if (pendingHook) {
            pendingHook = false
            hook(null, message)
        }
        return result
    }
}
