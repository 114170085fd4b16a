// Stand-in for the AppLovin MAX SDK, whose ad service no machine here reaches: an ad that the
// stand-in filled itself, with no auction.
package com.applovin.mediation;

public class MaxAd {
    private final String adUnitId;
    private final String placement;

    public MaxAd(String adUnitId, String placement) {
        this.adUnitId = adUnitId;
        this.placement = placement;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getPlacement() {
        return placement;
    }

    /** No auction took place, so nothing was paid. */
    public double getRevenue() {
        return 0;
    }

    public String getRevenuePrecision() {
        return "undefined";
    }

    public String getNetworkName() {
        return "AppLovin";
    }
}
