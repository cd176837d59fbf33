/*
 * Pairs a region with a country; the has-checks treat null and empty strings alike as absent.
 */
package com.velriren.sdk.business.login1

data class RegionInfo(val region: String?, val country: String?) {
    fun hasCountry(): Boolean {
        return !country.isNullOrEmpty()
    }

    fun hasRegion(): Boolean {
        return !region.isNullOrEmpty()
    }
}
