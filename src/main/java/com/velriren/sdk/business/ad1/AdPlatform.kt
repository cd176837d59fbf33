/*
 * Defines one network's banner slot. load reports a LoadedAd or an error through fn, and show and
 * destroy act on a banner that load produced, at the given position.
 */
package com.velriren.sdk.business.ad1

/**
 * The banner format of one ad network: loads banners for its slot, shows a loaded one at a
 * position and takes it down.
 */
abstract class AdPlatform {
    abstract val networkName: String

    abstract val slotId: String

    abstract fun load(fn: (LoadedAd?, Throwable?) -> Unit)

    abstract fun show(pad: LoadedAd, position: AdSettings.AdPosition)

    abstract fun destroy(pad: LoadedAd, position: AdSettings.AdPosition)
}
