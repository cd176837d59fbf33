// Stand-in for Bigo Ads SDK's InterstitialAdLoader, not the real library.
package sg.bigo.ads.api;

/**
 * Loads interstitials as StandInBigoAd says; the listener gets the ad or the error on the main
 * thread. The ext text (mediation details) is accepted; the stand-in has no use for it.
 */
public final class InterstitialAdLoader {
    private final AdLoadListener<InterstitialAd> listener;

    private InterstitialAdLoader(AdLoadListener<InterstitialAd> listener) {
        this.listener = listener;
    }

    public void loadAd(InterstitialAdRequest request) {
        StandInBigoAd.load(request.slotId(), listener, InterstitialAd::new);
    }

    public static final class Builder {
        private AdLoadListener<InterstitialAd> listener;
        private String ext;

        public Builder() {
        }

        public Builder withExt(String ext) {
            this.ext = ext;
            return this;
        }

        public Builder withAdLoadListener(AdLoadListener<InterstitialAd> listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialAdLoader build() {
            return new InterstitialAdLoader(listener);
        }
    }
}
