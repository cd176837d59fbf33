// Stand-in for Bigo Ads SDK's RewardVideoAdRequest, not the real library.
package sg.bigo.ads.api;

public final class RewardVideoAdRequest {
    private final String slotId;

    private RewardVideoAdRequest(String slotId) {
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

        public RewardVideoAdRequest build() {
            return new RewardVideoAdRequest(slotId);
        }
    }
}
