// Stand-in for the AppLovin MAX SDK: the "do not sell" choice, kept in the app's preferences as
// the SDK keeps it.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
    static final String PREFERENCES = "com.applovin.sdk.preferences";

    private AppLovinPrivacySettings() {
    }

    public static void setDoNotSell(boolean doNotSell, Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putBoolean("do_not_sell", doNotSell).apply();
    }
}
