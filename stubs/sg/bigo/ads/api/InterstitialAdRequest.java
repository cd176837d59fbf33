// Stand-in for Bigo Ads SDK's InterstitialAdRequest, not the real library.
package sg.bigo.ads.api;

public final class InterstitialAdRequest {
    private final String slotId;

    private InterstitialAdRequest(String slotId) {
        this.slotId = slotId;
    }

    String slotId() {
        return slotId;
    }

    public static final class Builder {
        private String slotId;

        public Builder() {
        }

        public Builder withSlotId(String slotId) {
            this.slotId = slotId;
            return this;
        }

        public InterstitialAdRequest build() {
            return new InterstitialAdRequest(slotId);
        }
    }
}
