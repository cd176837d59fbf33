// Stand-in for Bigo Ads SDK's BannerAdRequest, not the real library.
package sg.bigo.ads.api;

/** The slot and sizes a banner load asks for (the first size is used). */
public final class BannerAdRequest {
    private final String slotId;
    private final AdSize[] adSizes;

    private BannerAdRequest(String slotId, AdSize[] adSizes) {
        this.slotId = slotId;
        this.adSizes = adSizes;
    }

    String slotId() {
        return slotId;
    }

    AdSize size() {
        return adSizes.length > 0 ? adSizes[0] : AdSize.BANNER;
    }

    public static final class Builder {
        private String slotId;
        private AdSize[] adSizes = new AdSize[0];

        public Builder() {
        }

        public Builder withSlotId(String slotId) {
            this.slotId = slotId;
            return this;
        }

        public Builder withAdSizes(AdSize... adSizes) {
            this.adSizes = adSizes.clone();
            return this;
        }

        public BannerAdRequest build() {
            return new BannerAdRequest(slotId, adSizes);
        }
    }
}
