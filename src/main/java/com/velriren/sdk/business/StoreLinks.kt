/*
 * Hands every ad platform a meta-data lookup built from the current activity's application info,
 * then initializes it. Also opens store links, falling back to this app's Play Store page.
 */
package com.velriren.sdk.business

import com.velriren.sdk.business.ad1.AdPlatforms
import com.velriren.sdk.common.ActivityHolder
import com.velriren.sdk.common.executor.TaskExecutor
import com.velriren.sdk.helper.ResourceHelper

object StoreLinks {

    fun initAdNetworks() {
        val info   = ResourceHelper.getApplicationInfo(ActivityHolder.currentActivity()!!)
        val lookup = MetaDataLookup(info)
        AdPlatforms.platforms.forEach { p ->
            p.setMetaDataLookup(lookup)
            p.initialize(0)
        }
    }

    /**
     * Takes its arguments in the opposite order to openStoreLink and swaps them when it passes
     * them on.
     */
    fun openStoreLinkAsync(forced: Boolean, url: String?) {
        TaskExecutor.execute { openStoreLink(url, forced) }
    }

    fun openStoreLink(url: String?, forced: Boolean) {
        // A null or empty url becomes the details page whose id is the current activity's package
        // name.
        val finalUrl = if (url.isNullOrEmpty())
            "https://play.google.com/store/apps/details?id=${ActivityHolder.currentActivity()!!.packageName}"
        else url
        UrlOpener.openUrl(forced, finalUrl)
    }

    // Intentionally empty.
    fun noOp() {}
}
