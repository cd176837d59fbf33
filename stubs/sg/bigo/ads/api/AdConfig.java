// Stand-in for Bigo Ads SDK's AdConfig, not the real library.
package sg.bigo.ads.api;

/** The app id the SDK is initialized for. */
public final class AdConfig {
    private final String appId;

    private AdConfig(String appId) {
        this.appId = appId;
    }

    public String appId() {
        return appId;
    }

    public static final class Builder {
        private String appId;

        public Builder() {
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public AdConfig build() {
            return new AdConfig(appId);
        }
    }
}
