/*
 * setMetaDataLookup both stores the lookup and passes it to configure, so a subclass reads its
 * keys at that moment. Until it is called, isSdkEnabled stays false whatever isEnabled says.
 */
package com.velriren.sdk.business.ad1

/**
 * One ad network SDK. Its meta-data lookup is set first (configure reads the network's keys from
 * it), then initialize starts the SDK; it then hands out its format platforms, each null when the
 * network does not serve that format or is not configured for it.
 */
abstract class SdkPlatform {
    abstract val networkName: String

    open val isEnabled: Boolean get() = true

    private var metaDataLookup: ((String) -> String)? = null

    /** Enabled and configured (a meta-data lookup was set). */
    fun isSdkEnabled(): Boolean = isEnabled && metaDataLookup != null

    open fun configure(configGet: (String) -> String) {}

    open fun createRewardPlatform(): FullscreenPlatform? = null

    open fun createInterstitialPlatform(): FullscreenPlatform? = null

    open fun createBannerPlatform(): AdPlatform? = null

    abstract fun initialize(index: Int)

    fun setMetaDataLookup(lookup: (String) -> String) {
        // Stored before configure runs, so isSdkEnabled already holds true while configure reads
        // its keys.
        metaDataLookup = lookup
        configure(lookup)
    }
}
