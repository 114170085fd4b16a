// Stand-in for the AppLovin MAX SDK: the mediation provider named at init.
package com.applovin.sdk;

public final class AppLovinMediationProvider {
    public static final String MAX = "max";

    private AppLovinMediationProvider() {
    }
}
