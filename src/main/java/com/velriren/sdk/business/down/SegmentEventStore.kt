/*
 * Sets seg data as a user property; returning false settles it at once.
 */
package com.velriren.sdk.business.down

import com.velriren.sdk.business.init.InitTask

class SegmentEventStore : EventDataStore("seg") {
    override fun acceptData(data: String): Boolean {
        InitTask.setUserProperty("seg", data)
        return false
    }
}
