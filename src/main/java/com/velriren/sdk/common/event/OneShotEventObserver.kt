/*
 * An observer on one generated id that counts down its deliveries. When remaining reaches zero, it
 * clears that id's bucket and passes NO_EVENT in place of the id. Example: with remaining 2, func
 * gets the id and then NO_EVENT.
 */
package com.velriren.sdk.common.event

internal class OneShotEventObserver<T>(
    id: Int,
    func: (Int, T, EventHandlerContext) -> Unit,
    private var remaining: Int,
) : EventObserver<T>(func) {
    init {
        this.listen(id)
    }

    override fun handle(id: Int, data: Any?, context: EventHandlerContext) {
        remaining -= 1
        val noMore = remaining == 0
        if (noMore) {
            context.eventQueue.clearBucket(id)
        }
        super.handle(if (noMore) EventQueue.NO_EVENT else id, data, context)
    }
}
