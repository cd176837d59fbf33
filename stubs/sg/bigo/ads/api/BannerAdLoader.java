// Stand-in for Bigo Ads SDK's BannerAdLoader, not the real library.
package sg.bigo.ads.api;

import sg.bigo.ads.BigoAdSdk;

/** Loads banners as StandInBigoAd says; the listener gets the ad or the error on the main thread. */
public final class BannerAdLoader {
    private final AdLoadListener<BannerAd> listener;

    private BannerAdLoader(AdLoadListener<BannerAd> listener) {
        this.listener = listener;
    }

    public void loadAd(BannerAdRequest request) {
        StandInBigoAd.load(request.slotId(), listener,
                slotId -> new BannerAd(slotId, request.size(), BigoAdSdk.initializedContext()));
    }

    public static final class Builder {
        private AdLoadListener<BannerAd> listener;

        public Builder() {
        }

        public Builder withAdLoadListener(AdLoadListener<BannerAd> listener) {
            this.listener = listener;
            return this;
        }

        public BannerAdLoader build() {
            return new BannerAdLoader(listener);
        }
    }
}
