/*
 * Callable that returns BundleUtils.getString for a key from the application's meta-data bundle.
 */
package com.velriren.sdk.business

import android.content.pm.ApplicationInfo
import com.velriren.sdk.common.util.BundleUtils

class MetaDataLookup(
    private val info: ApplicationInfo,
) : (String) -> String {
    override fun invoke(key: String): String {
        val bundle = info.metaData
        return BundleUtils.getString(bundle, key)
    }

}
