// Stand-in for Google Mobile Ads' InitializationStatus, not the real library.
package com.google.android.gms.ads.initialization;

/** Handed to the initialization listener once {@code MobileAds.initialize} has finished. */
public interface InitializationStatus {
}
