/*
 * Fans one push event out to every handler from PushHelper.getHandlers(). dispatch picks the
 * callback that matches the event type and calls it on each handler in turn with the same data
 * map. Any Throwable is logged under an event-specific message and swallowed.
 */
package com.velriren.sdk.business.push

import com.velriren.sdk.common.logger.Logger3

internal object PushDispatcher {

    /**
     * Fetched once, when the object is first used, and reused by every dispatch call.
     */
    private val listeners = PushHelper.getHandlers()


    fun dispatch(event: PushEventType, data: Map<AdEventKey, Any>) {
        when (event) {
            PushEventType.Reg -> {
                for (v in listeners) {
                    // The try sits inside the loop, so the handlers after one that throws still
                    // receive the event.
                    try {
                        v.onReg(data)
                    } catch (t: Throwable) {
                        Logger3.error(t) { "pushReg_error" }
                    }
                }
            }

            PushEventType.Login -> {
                for (v in listeners) {
                    try {
                        v.onLogin(data)
                    } catch (t: Throwable) {
                        Logger3.error(t) { "pushLogin_error" }
                    }
                }
            }

            PushEventType.AdRevenue -> {
                for (v in listeners) {
                    try {
                        v.onAdRevenue(data)
                    } catch (t: Throwable) {
                        Logger3.error(t) { "pushAdRevenue_error" }
                    }
                }
            }

            PushEventType.AdClick -> {
                for (v in listeners) {
                    try {
                        v.onAdClick(data)
                    } catch (t: Throwable) {
                        Logger3.error(t) { "pushAdClick_error" }
                    }
                }
            }
        }
    }
}
