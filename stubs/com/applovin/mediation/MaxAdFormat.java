// Stand-in for the AppLovin MAX SDK: the banner format and its adaptive size.
package com.applovin.mediation;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdkUtils;

public final class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat();

    private MaxAdFormat() {
    }

    /** The activity's width in dp, and the banner height for it: 90 dp from 728 dp wide, else 50. */
    public AppLovinSdkUtils.Size getAdaptiveSize(Activity activity) {
        int width = activity.getResources().getConfiguration().screenWidthDp;
        return new AppLovinSdkUtils.Size(width, width >= 728 ? 90 : 50);
    }
}
