// Stand-in for Bigo Ads SDK's RewardVideoAdLoader, not the real library.
package sg.bigo.ads.api;

/**
 * Loads reward videos as StandInBigoAd says; the listener gets the ad or the error on the main
 * thread. The ext text (mediation details) is accepted; the stand-in has no use for it.
 */
public final class RewardVideoAdLoader {
    private final AdLoadListener<RewardVideoAd> listener;

    private RewardVideoAdLoader(AdLoadListener<RewardVideoAd> listener) {
        this.listener = listener;
    }

    public void loadAd(RewardVideoAdRequest request) {
        StandInBigoAd.load(request.slotId(), listener, RewardVideoAd::new);
    }

    public static final class Builder {
        private AdLoadListener<RewardVideoAd> listener;
        private String ext;

        public Builder() {
        }

        public Builder withExt(String ext) {
            this.ext = ext;
            return this;
        }

        public Builder withAdLoadListener(AdLoadListener<RewardVideoAd> listener) {
            this.listener = listener;
            return this;
        }

        public RewardVideoAdLoader build() {
            return new RewardVideoAdLoader(listener);
        }
    }
}
