// Stand-in for the AppLovin MAX SDK, whose ad service no machine here reaches: what rewarded and
// interstitial ads share. A load always fills, later on the main thread; a show displays the fill,
// pays its revenue and hides it again.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

abstract class FullscreenAd {
    private final String adUnitId;
    private final Handler main = new Handler(Looper.getMainLooper());
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready;

    FullscreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        main.post(() -> {
            ready = true;
            listener.onAdLoaded(new MaxAd(adUnitId, null));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd(Activity activity) {
        showAd(null, activity);
    }

    public void showAd(String placement, Activity activity) {
        ready = false;
        MaxAd ad = new MaxAd(adUnitId, placement);
        listener.onAdDisplayed(ad);
        revenueListener.onAdRevenuePaid(ad);
        shown(ad);
        listener.onAdHidden(ad);
    }

    /** Called between the revenue and the hide of a show. */
    void shown(MaxAd ad) {
    }
}
