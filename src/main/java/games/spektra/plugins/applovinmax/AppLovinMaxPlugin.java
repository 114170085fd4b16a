package games.spektra.plugins.applovinmax;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;
import com.applovin.sdk.AppLovinTermsAndPrivacyPolicyFlowSettings;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Capacitor bridge to the AppLovin MAX SDK: initialization, privacy settings, and rewarded,
 * interstitial and banner ads keyed by ad unit id. Ad events are forwarded to the web layer
 * through {@link AdEventRelay}.
 */
@CapacitorPlugin(name = "AppLovinMax")
public class AppLovinMaxPlugin extends Plugin {

    private static final String TAG = "AppLovinMax";
    private static final String PLUGIN_VERSION = "0.4.0";

    /**
     * NONE -> IN_FLIGHT -> DONE. Loads and shows are rejected until DONE. IN_FLIGHT queues init
     * callers so concurrent initialize() calls share one SDK init.
     */
    private enum InitState { NONE, IN_FLIGHT, DONE }

    private InitState initState = InitState.NONE;
    private final List<PluginCall> pendingInitCalls = new ArrayList<>();

    private final Map<String, MaxRewardedAd> rewardedAds = new HashMap<>();
    private final Map<String, MaxInterstitialAd> interstitialAds = new HashMap<>();
    private final Map<String, MaxAdView> bannerViews = new HashMap<>();

    private final AdEventRelay rewardedRelay =
            new AdEventRelay("rewarded", (event, data) -> notifyListeners(event, data));
    private final AdEventRelay interstitialRelay =
            new AdEventRelay("interstitial", (event, data) -> notifyListeners(event, data));
    private final AdEventRelay bannerRelay =
            new AdEventRelay("banner", (event, data) -> notifyListeners(event, data));

    /** Reject and return null if the call carries no adUnitId. */
    private String requireAdUnitId(PluginCall call) {
        String adUnitId = call.getString("adUnitId");
        // An empty string is rejected the same way as an absent key.
        if (adUnitId == null || adUnitId.isEmpty()) {
            call.reject("adUnitId is required", "invalid-arguments");
            return null;
        }
        return adUnitId;
    }

    /** Reject and return false unless init completed. */
    private boolean requireInitialized(PluginCall call) {
        // IN_FLIGHT counts as not initialized, so loads and shows during an init are rejected.
        if (initState == InitState.DONE) return true;
        call.reject("AppLovin MAX is not initialized; call initialize() first",
            "not-initialized");
        return false;
    }

    /** Absolute https URL or null. */
    private static Uri httpsUri(String url) {
        if (url == null) return null;
        Uri parsed = Uri.parse(url);
        String scheme = parsed.getScheme();
        // The scheme match is case-sensitive. A relative URL (null scheme) and "https:" with no
        // host both return null.
        if (!"https".equals(scheme) || parsed.getHost() == null || parsed.getHost().isEmpty()) {
            return null;
        }
        return parsed;
    }

    /**
     * App-supplied terms and privacy policy flow. Enabled unless "enabled" is explicitly false;
     * debugUserGeography "gdpr" or "other" forces that geography, anything else leaves it unset.
     */
    private static void applyConsentFlow(
            AppLovinSdk sdk, JSObject consentFlow,
            Uri privacyPolicyUri, Uri termsOfServiceUri) {
        AppLovinTermsAndPrivacyPolicyFlowSettings flow =
            sdk.getSettings().getTermsAndPrivacyPolicyFlowSettings();
        // A missing "enabled" defaults to true. Boolean.FALSE.equals also treats a null result as
        // enabled.
        flow.setEnabled(!Boolean.FALSE.equals(consentFlow.getBoolean("enabled", true)));
        // This is never null here, because initialize() rejects a consentFlow without a valid
        // privacyPolicyUrl.
        flow.setPrivacyPolicyUri(privacyPolicyUri);
        if (termsOfServiceUri != null) flow.setTermsOfServiceUri(termsOfServiceUri);
        String geo = consentFlow.getString("debugUserGeography");
        if ("gdpr".equals(geo)) {
            flow.setDebugUserGeography(AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR);
        } else if ("other".equals(geo)) {
            flow.setDebugUserGeography(AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER);
        }
    }

    @PluginMethod
    public void initialize(PluginCall call) {
        final String sdkKey = call.getString("sdkKey");
        if (sdkKey == null || sdkKey.isEmpty()) {
            call.reject("sdkKey is required", "invalid-arguments");
            return;
        }
        // consentFlow is validated before touching the SDK: privacyPolicyUrl must be an absolute
        // https URL, and termsOfServiceUrl too when given.
        final JSObject consentFlow = call.getObject("consentFlow");
        final Uri privacyPolicyUri = consentFlow == null
            ? null : httpsUri(consentFlow.getString("privacyPolicyUrl"));
        final Uri termsUri = consentFlow == null
            ? null : httpsUri(consentFlow.getString("termsOfServiceUrl"));
        // Because && binds tighter than ||, this rejects in two cases: a missing or non-https
        // privacyPolicyUrl, or a termsOfServiceUrl that is present but not https. For example, a
        // privacy URL with the http scheme is rejected. A valid privacy URL with no terms URL
        // passes. The message names the URL at fault, the privacy URL first.
        if (consentFlow != null && (privacyPolicyUri == null
            || consentFlow.getString("termsOfServiceUrl") != null && termsUri == null)) {
            call.reject("consentFlow."
                + (privacyPolicyUri == null ? "privacyPolicyUrl" : "termsOfServiceUrl")
                + " must be an absolute https URL", "invalid-arguments");
            return;
        }
        // initState and pendingInitCalls are only changed inside this UI-thread block, so the
        // check, queueing and state change below happen in one step with respect to other
        // initialize() calls.
        getActivity().runOnUiThread(() -> {
            // During an in-flight init every caller queues and resolves in the single init
            // completion below; a caller after DONE resolves inline.
            if (initState == InitState.DONE) {
                call.resolve();
                return;
            }
            // The call is queued before the IN_FLIGHT check, so a caller arriving during an init
            // is still resolved by the completion callback.
            pendingInitCalls.add(call);
            // Later callers only wait. Their verboseLogging, consentFlow and
            // testDeviceAdvertisingIds are ignored; only the first caller's options reach the SDK.
            if (initState == InitState.IN_FLIGHT) return;
            initState = InitState.IN_FLIGHT;

            Context ctx = getContext();
            AppLovinSdk sdk = AppLovinSdk.getInstance(ctx);
            if (Boolean.TRUE.equals(call.getBoolean("verboseLogging", false))) {
                sdk.getSettings().setVerboseLogging(true);
            }

            // Consent flow settings are applied before initialize().
            if (consentFlow != null) {
                applyConsentFlow(sdk, consentFlow, privacyPolicyUri, termsUri);
            }

            AppLovinSdkInitializationConfiguration.Builder builder =
                AppLovinSdkInitializationConfiguration.builder(sdkKey, ctx)
                    .setMediationProvider(AppLovinMediationProvider.MAX);

            // Advertising IDs of devices that should receive test ads; malformed entries are
            // ignored.
            JSArray testDeviceIds = call.getArray("testDeviceAdvertisingIds");
            if (testDeviceIds != null) {
                try {
                    List<String> ids = new ArrayList<>();
                    // String.valueOf turns numeric entries into strings. If toList() throws, no
                    // test device IDs are set at all.
                    for (Object id : testDeviceIds.toList()) ids.add(String.valueOf(id));
                    builder.setTestDeviceAdvertisingIds(ids);
                } catch (JSONException ignored) {
                }
            }

            sdk.initialize(builder.build(), config -> {
                // DONE is set before the queued calls resolve, so any load or show they trigger
                // passes requireInitialized.
                initState = InitState.DONE;
                for (PluginCall pending : pendingInitCalls) pending.resolve();
                // The list is cleared after the loop. Callers that come after DONE resolve inline
                // and are never added again.
                pendingInitCalls.clear();
            });
        });
    }

    /**
     * Meta's Limited Data Use option, set by reflection so the plugin builds and runs without the
     * Audience Network SDK; when com.facebook.ads.AdSettings is absent this only logs.
     */
    private static void applyMetaLimitedDataUse(boolean enabled) {
        try {
            Class.forName("com.facebook.ads.AdSettings")
                .getMethod("setDataProcessingOptions", String[].class)
                .invoke(null, (Object) (enabled ? new String[]{"LDU"} : new String[]{}));
        } catch (Throwable e) {
            Log.d(TAG, "Meta Limited Data Use not applied: " + e);
        }
    }

    @PluginMethod
    public void setDoNotSell(PluginCall call) {
        // Applies the opt-out to AppLovin and to Meta's Limited Data Use setting.
        final Boolean doNotSell = call.getBoolean("doNotSell");
        if (doNotSell == null) {
            call.reject("doNotSell is required", "invalid-arguments");
            return;
        }
        getActivity().runOnUiThread(() -> {
            AppLovinPrivacySettings.setDoNotSell(doNotSell, getContext());
            applyMetaLimitedDataUse(doNotSell);
            call.resolve();
        });
    }

    /** Find-or-create a cached rewarded ad for the unit so distinct units coexist. */
    private MaxRewardedAd getOrCreateRewarded(String adUnitId) {
        MaxRewardedAd ad = rewardedAds.get(adUnitId);
        if (ad == null) {
            ad = MaxRewardedAd.getInstance(adUnitId, getActivity());
            // Listeners are attached only when the instance is created. Later loads of the same
            // unit reuse it.
            ad.setListener(rewardedRelay);
            ad.setRevenueListener(rewardedRelay);
            rewardedAds.put(adUnitId, ad);
        }
        return ad;
    }

    @PluginMethod
    public void loadRewarded(PluginCall call) {
        String adUnitId = requireAdUnitId(call);
        // Short-circuiting ensures at most one reject per call, because the id check runs first.
        if (adUnitId == null || !requireInitialized(call)) return;
        // Resolves once the load is requested; load outcomes arrive as relay events.
        getActivity().runOnUiThread(() -> {
            MaxRewardedAd ad = getOrCreateRewarded(adUnitId);
            ad.loadAd();
            call.resolve();
        });
    }

    @PluginMethod
    public void isRewardedReady(PluginCall call) {
        String adUnitId = requireAdUnitId(call);
        if (adUnitId == null) return;
        getActivity().runOnUiThread(() -> {
            MaxRewardedAd ad = rewardedAds.get(adUnitId);
            JSObject ret = new JSObject();
            // This reports false before init completes or before any load for the unit, so it
            // never rejects.
            ret.put("ready", initState == InitState.DONE && ad != null && ad.isReady());
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void showRewarded(PluginCall call) {
        String adUnitId = requireAdUnitId(call);
        if (adUnitId == null || !requireInitialized(call)) return;
        getActivity().runOnUiThread(() -> {
            MaxRewardedAd ad = rewardedAds.get(adUnitId);
            if (ad == null || !ad.isReady()) {
                call.reject("No rewarded fill is loaded for " + adUnitId, "not-ready");
                return;
            }
            // The optional placement is passed through to the SDK.
            String placement = call.getString("placement");
            if (placement != null) {
                ad.showAd(placement, getActivity());
            } else {
                ad.showAd(getActivity());
            }
            call.resolve();
        });
    }

    /** Find-or-create a cached interstitial for the unit so distinct units coexist. */
    private MaxInterstitialAd getOrCreateInterstitial(String adUnitId) {
        MaxInterstitialAd ad = interstitialAds.get(adUnitId);
        if (ad == null) {
            ad = new MaxInterstitialAd(adUnitId, getActivity());
            ad.setListener(interstitialRelay);
            ad.setRevenueListener(interstitialRelay);
            interstitialAds.put(adUnitId, ad);
        }
        return ad;
    }

    @PluginMethod
    public void loadInterstitial(PluginCall call) {
        String adUnitId = requireAdUnitId(call);
        if (adUnitId == null || !requireInitialized(call)) return;
        getActivity().runOnUiThread(() -> {
            MaxInterstitialAd ad = getOrCreateInterstitial(adUnitId);
            ad.loadAd();
            call.resolve();
        });
    }

    @PluginMethod
    public void isInterstitialReady(PluginCall call) {
        String adUnitId = requireAdUnitId(call);
        if (adUnitId == null) return;
        getActivity().runOnUiThread(() -> {
            MaxInterstitialAd ad = interstitialAds.get(adUnitId);
            JSObject ret = new JSObject();
            ret.put("ready", initState == InitState.DONE && ad != null && ad.isReady());
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void showInterstitial(PluginCall call) {
        String adUnitId = requireAdUnitId(call);
        if (adUnitId == null || !requireInitialized(call)) return;
        getActivity().runOnUiThread(() -> {
            MaxInterstitialAd ad = interstitialAds.get(adUnitId);
            if (ad == null || !ad.isReady()) {
                call.reject("No interstitial fill is loaded for " + adUnitId, "not-ready");
                return;
            }
            // The optional placement is passed through to the SDK.
            String placement = call.getString("placement");
            if (placement != null) {
                ad.showAd(placement, getActivity());
            } else {
                ad.showAd(getActivity());
            }
            call.resolve();
        });
    }

    /**
     * Pin a banner, horizontally centered, to the top or bottom edge of the content area, with a
     * margin equal to the system-bar inset of that edge. An inset listener keeps the margin up to
     * date.
     */
    private void anchorBanner(MaxAdView banner, boolean top) {
        // The cast relies on the banner already having FrameLayout.LayoutParams. showBanner adds
        // the view with those params before calling this method.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        params.gravity = (top ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL;
        banner.setLayoutParams(params);
        // Only the anchored edge gets the inset; the opposite margin is 0.
        banner.setOnApplyWindowInsetsListener((v, insets) -> {
            int topInset;
            int bottomInset;
            // API 30+ reads system-bar insets through WindowInsets.Type. Older releases use the
            // system-window getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets sb = insets.getInsets(WindowInsets.Type.systemBars());
                topInset = sb.top;
                bottomInset = sb.bottom;
            } else {
                topInset = insets.getSystemWindowInsetTop();
                bottomInset = insets.getSystemWindowInsetBottom();
            }
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            lp.topMargin = top ? topInset : 0;
            lp.bottomMargin = top ? 0 : bottomInset;
            v.setLayoutParams(lp);
            // The insets are returned unconsumed, so other views still receive them.
            return insets;
        });
        // This requests a new insets pass so the margin is applied now rather than on the next
        // layout change.
        banner.requestApplyInsets();
    }

    // Creates the banner on first use: a full-width adaptive banner with the adaptive height,
    // added to the activity's content view and anchored to the requested edge.
    @PluginMethod
    public void showBanner(PluginCall call) {
        String adUnitId = requireAdUnitId(call);
        if (adUnitId == null || !requireInitialized(call)) return;
        // When position is omitted, the banner goes to the bottom.
        String position = call.getString("position", "bottom");
        if (!"top".equals(position) && !"bottom".equals(position)) {
            call.reject("position must be 'top' or 'bottom'", "invalid-arguments");
            return;
        }
        getActivity().runOnUiThread(() -> {
            MaxAdView banner = bannerViews.get(adUnitId);
            if (banner == null) {
                Activity activity = getActivity();
                banner = new MaxAdView(adUnitId, activity);
                banner.setListener(bannerRelay);
                banner.setRevenueListener(bannerRelay);
                // Opt in to adaptive banners.
                banner.setExtraParameter("adaptive_banner", "true");
                // Adaptive banner height for this activity, converted from dp to px.
                int height = AppLovinSdkUtils.dpToPx(activity,
                        MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight());
                FrameLayout.LayoutParams params =
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
                // Views are added to the content root, so the banner sits on top of the app's own
                // views.
                ViewGroup content = activity.findViewById(android.R.id.content);
                content.addView(banner, params);
                bannerViews.put(adUnitId, banner);
                // Kick off the initial fill once the banner is in the hierarchy.
                banner.loadAd();
            }
            // This also runs for an existing banner, so calling showBanner again with another
            // position moves it.
            anchorBanner(banner, "top".equals(position));
            banner.setVisibility(View.VISIBLE);
            banner.startAutoRefresh();
            call.resolve();
        });
    }

    @PluginMethod
    public void hideBanner(PluginCall call) {
        String adUnitId = requireAdUnitId(call);
        if (adUnitId == null) return;
        getActivity().runOnUiThread(() -> {
            MaxAdView banner = bannerViews.get(adUnitId);
            if (banner != null) {
                // The view stays in the hierarchy and in bannerViews, so a later showBanner reuses
                // it without a new load.
                banner.setVisibility(View.GONE);
                banner.stopAutoRefresh();
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void showMediationDebugger(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            AppLovinSdk.getInstance(getContext()).showMediationDebugger();
            call.resolve();
        });
    }

    /**
     * Present the CMP consent flow again for an existing user. Resolves when the flow completes
     * without error, otherwise rejects with the CMP error code and message.
     */
    @PluginMethod
    public void showPrivacySettings(PluginCall call) {
        if (!requireInitialized(call)) return;
        getActivity().runOnUiThread(() -> AppLovinSdk.getInstance(getContext()).getCmpService()
            .showCmpForExistingUser(getActivity(), error -> {
                if (error == null) {
                    call.resolve();
                } else {
                    // The rejection message is prefixed with the numeric CMP error code.
                    call.reject(error.getCode().getValue() + ": " + error.getMessage(),
                        "cmp-error");
                }
            }));
    }

    @PluginMethod
    public void getConsentFlowInfo(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            AppLovinSdk sdk = AppLovinSdk.getInstance(getContext());
            String geo = "unknown";
            // Before init completes the configuration is not read and the geography stays
            // "unknown".
            if (initState == InitState.DONE) {
                AppLovinSdkConfiguration.ConsentFlowUserGeography g =
                    sdk.getConfiguration().getConsentFlowUserGeography();
                // Any geography other than GDPR or OTHER also reports "unknown".
                if (g == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR) geo = "gdpr";
                else if (g == AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER) geo = "other";
            }
            JSObject ret = new JSObject();
            ret.put("userGeography", geo);
            // This is read even before init. Only the geography depends on initState.
            ret.put("hasSupportedCmp", sdk.getCmpService().hasSupportedCmp());
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void getNativeVersions(PluginCall call) {
        // This touches no SDK instance or view, so it resolves directly without the UI thread.
        JSObject ret = new JSObject();
        ret.put("pluginVersion", PLUGIN_VERSION);
        ret.put("sdkVersion", AppLovinSdk.VERSION);
        call.resolve(ret);
    }
}
