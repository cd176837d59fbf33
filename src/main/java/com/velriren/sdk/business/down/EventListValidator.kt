/*
 * Receives the store list DownEventHub builds before indexing it by name.
 */
package com.velriren.sdk.business.down

object EventListValidator {
    @JvmStatic
    fun validateEvents(list: List<EventDataStore>) {
    }
}
