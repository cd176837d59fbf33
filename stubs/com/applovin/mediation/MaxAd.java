// Stand-in for AppLovin MAX's MaxAd, not the real library.
package com.applovin.mediation;

/**
 * A MAX ad as its listeners see it. The revenue (USD for one impression, estimated) comes from
 * the ad unit id.
 */
public final class MaxAd {
    private final String adUnitId;
    private final String placement;

    public MaxAd(String adUnitId, String placement) {
        this.adUnitId = adUnitId;
        this.placement = placement;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getNetworkName() {
        return "AppLovin";
    }

    public String getPlacement() {
        return placement;
    }

    public double getRevenue() {
        // Fixed per ad unit: floorMod gives 0 to 499, so revenue runs 0.0001 to 0.05, not MAX's
        // per-impression figure.
        return (1 + Math.floorMod(adUnitId.hashCode(), 500)) / 10000.0;
    }

    public String getRevenuePrecision() {
        return "estimated";
    }
}
