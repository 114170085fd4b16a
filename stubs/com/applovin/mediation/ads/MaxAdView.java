// Stand-in for the AppLovin MAX SDK, whose ad service no machine here reaches: a banner view. A
// load fills later on the main thread and pays its revenue; while refreshing it loads again every
// REFRESH_MS; a click on it is reported.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    static final long REFRESH_MS = 10_000;

    private final String adUnitId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> extraParameters = new HashMap<>();
    private final Runnable refresh = this::refresh;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
        setOnClickListener(v -> listener.onAdClicked(new MaxAd(adUnitId, null)));
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void loadAd() {
        main.post(() -> {
            MaxAd ad = new MaxAd(adUnitId, null);
            listener.onAdLoaded(ad);
            revenueListener.onAdRevenuePaid(ad);
        });
    }

    public void startAutoRefresh() {
        main.removeCallbacks(refresh);
        main.postDelayed(refresh, REFRESH_MS);
    }

    public void stopAutoRefresh() {
        main.removeCallbacks(refresh);
    }

    private void refresh() {
        loadAd();
        main.postDelayed(refresh, REFRESH_MS);
    }
}
