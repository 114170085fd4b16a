/*
 * Turns AppLovin MAX callbacks for rewarded ads, ad views and ad revenue into named events with
 * JSObject payloads, which it hands to an Emitter. Most event names are the prefix plus a fixed
 * suffix, and each payload starts with the ad unit id. Error callbacks add the error code and
 * message. Expand and collapse callbacks emit nothing.
 */
package games.spektra.plugins.applovinmax;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.getcapacitor.JSObject;

final class AdEventRelay implements MaxRewardedAdListener, MaxAdViewAdListener, MaxAdRevenueListener {

    /**
     * Every event this relay produces passes through this one call, so the receiver decides where
     * events go.
     */
    interface Emitter {
        void emit(String eventName, JSObject data);
    }

    /**
     * Keeps separate relays' events apart: with the prefix "banner", onAdLoaded emits
     * "bannerLoaded".
     */
    private final String prefix;
    private final Emitter emitter;

    AdEventRelay(String prefix, Emitter emitter) {
        this.prefix = prefix;
        this.emitter = emitter;
    }

    private static JSObject adEvent(String adUnitId) {
        JSObject data = new JSObject();
        data.put("adUnitId", adUnitId);
        return data;
    }

    /**
     * Builds on adEvent, so error payloads carry adUnitId as well as the error fields.
     */
    private static JSObject errorEvent(String adUnitId, MaxError error) {
        JSObject data = adEvent(adUnitId);
        data.put("errorCode", error.getCode());
        data.put("errorMessage", error.getMessage());
        return data;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        emitter.emit(prefix + "Loaded", adEvent(ad.getAdUnitId()));
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        emitter.emit(prefix + "LoadFailed", errorEvent(adUnitId, error));
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        emitter.emit(prefix + "Displayed", adEvent(ad.getAdUnitId()));
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        emitter.emit(prefix + "DisplayFailed", errorEvent(ad.getAdUnitId(), error));
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        emitter.emit(prefix + "Clicked", adEvent(ad.getAdUnitId()));
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        emitter.emit(prefix + "Hidden", adEvent(ad.getAdUnitId()));
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        JSObject data = adEvent(ad.getAdUnitId());
        data.put("rewardLabel", reward.getLabel());
        data.put("rewardAmount", reward.getAmount());
        // The name has no prefix, so reward events from relays with different prefixes all share
        // "userRewarded".
        emitter.emit("userRewarded", data);
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        JSObject data = adEvent(ad.getAdUnitId());
        data.put("revenue", ad.getRevenue());
        data.put("revenuePrecision", ad.getRevenuePrecision());
        data.put("networkName", ad.getNetworkName());
        // The placement key is left out when the ad has no placement, rather than being set to
        // null.
        String placement = ad.getPlacement();
        if (placement != null) {
            data.put("placement", placement);
        }
        emitter.emit(prefix + "Revenue", data);
    }

    // Required by MaxAdViewAdListener; no event is emitted.
    @Override
    public void onAdExpanded(MaxAd ad) {
    }

    /**
     * Empty like onAdExpanded, so collapsing an ad view sends no event.
     */
    @Override
    public void onAdCollapsed(MaxAd ad) {
    }
}
