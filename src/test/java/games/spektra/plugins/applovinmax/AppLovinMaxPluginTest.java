/*
 * Drives the AppLovin MAX plugin through the bridge as the page would, checking replies,
 * rejections and the events sent to listeners. Each test starts from a freshly launched Page.
 * listen records which callbackId belongs to which event, and heard turns the bridge's outgoing
 * messages back into "name payload" strings in the order they were sent. Effects outside the
 * bridge are read from the AppLovinSdk log tag, shared preferences, Meta's ad settings and the
 * activity's content view. Ad calls need initialize first, and a load must come before a show.
 */
package games.spektra.plugins.applovinmax;

import static com.mitarix.idletycoon.Page.assertRejects;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.facebook.ads.AdSettings;
import com.mitarix.idletycoon.Page;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppLovinMaxPluginTest {
    /**
     * Consent settings reused by the tests that need the terms and privacy policy flow; its
     * debugUserGeography 'gdpr' is what getConsentFlowInfo later reports as userGeography.
     */
    private static final String CONSENT_FLOW =
        "consentFlow: {privacyPolicyUrl: 'https://example.com/privacy', debugUserGeography: 'gdpr'}";

    private Page page;
    /**
     * Maps the callbackId of each addListener call to its event name, since events arrive under
     * the listener's callbackId and not under the name.
     */
    private final Map<String, String> listeners = new HashMap<>();

    @Before
    public void launch() {
        page = Page.launch();
    }

    /**
     * Options are written with bare keys and single quotes, which the org.json parser used by
     * Page.call accepts.
     */
    private JSONObject call(String method, String options) throws Exception {
        return page.call("AppLovinMax", method, options);
    }

    private void listen(String... events) throws Exception {
        for (String event : events) listeners.put(page.listen("AppLovinMax", event), event);
    }

    /** The events the page heard, in order, as "name payload". */
    private List<String> heard() throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject message : page.sent()) {
            String event = listeners.get(message.getString("callbackId"));
            // Only messages carrying data count, and messages whose callbackId is not a
            // listener's, such as ordinary call replies, are skipped.
            if (event != null && message.has("data")) out.add(event + " " + message.getJSONObject("data"));
        }
        return out;
    }


    @Test
    public void initializeValidatesThenSharesOneInitBetweenConcurrentCalls() throws Exception {
        // Rejected calls never reach the SDK: the log check below counts one initialize in all,
        // despite these three attempts.
        assertRejects(call("initialize", "{}"), "invalid-arguments", "sdkKey is required");
        assertRejects(call("initialize", "{sdkKey: 'k', consentFlow: {privacyPolicyUrl: 'http://example.com'}}"),
            "invalid-arguments", "consentFlow.privacyPolicyUrl must be an absolute https URL");
        assertRejects(call("initialize", "{sdkKey: 'k', consentFlow: {privacyPolicyUrl: 'https://example.com',"
            + " termsOfServiceUrl: 'http://example.com'}}"),
            "invalid-arguments", "consentFlow.termsOfServiceUrl must be an absolute https URL");

        // Both calls are posted before settle, so the second arrives while the first is still in
        // flight.
        String first = page.post("AppLovinMax", "initialize", new JSONObject(
            "{sdkKey: 'k', verboseLogging: true, testDeviceAdvertisingIds: ['a', 7]}"));
        String second = page.post("AppLovinMax", "initialize", new JSONObject("{sdkKey: 'k'}"));
        page.settle();
        assertTrue(page.replies(first).get(0).getBoolean("success"));
        assertTrue(page.replies(second).get(0).getBoolean("success"));
        // A single AppLovinSdk log entry shows the two calls shared one SDK init; its text carries
        // the first call's key and test devices, the number 7 included as listed.
        assertEquals(1, ShadowLog.getLogsForTag("AppLovinSdk").size());
        assertEquals("initialize k (max), test devices [a, 7]", ShadowLog.getLogsForTag("AppLovinSdk").get(0).msg);
    }

    @Test
    public void setDoNotSellReachesThePrivacySettingsAndMetasLimitedDataUse() throws Exception {
        assertTrue(call("setDoNotSell", "{doNotSell: true}").getBoolean("success"));
        // The default false makes a missing key fail this check, as the default true does below.
        assertTrue(page.activity.getSharedPreferences("com.applovin.sdk.preferences", Context.MODE_PRIVATE)
            .getBoolean("do_not_sell", false));
        // Do-not-sell also sets Meta's data processing options to LDU, and clearing it sets them
        // to an empty array.
        assertArrayEquals(new String[] {"LDU"}, AdSettings.dataProcessingOptions);
        call("setDoNotSell", "{doNotSell: false}");
        assertFalse(page.activity.getSharedPreferences("com.applovin.sdk.preferences", Context.MODE_PRIVATE)
            .getBoolean("do_not_sell", true));
        assertArrayEquals(new String[] {}, AdSettings.dataProcessingOptions);
        assertRejects(call("setDoNotSell", "{}"), "invalid-arguments", "doNotSell is required");
    }

    @Test
    public void rewardedAdsLoadShowAndRewardAfterInit() throws Exception {
        // Loading before initialize is refused with not-initialized; after initialize, showing
        // with nothing loaded gives not-ready.
        assertRejects(call("loadRewarded", "{adUnitId: 'r'}"), "not-initialized",
            "AppLovin MAX is not initialized; call initialize() first");
        call("initialize", "{sdkKey: 'k'}");
        assertRejects(call("showRewarded", "{adUnitId: 'r'}"), "not-ready", "No rewarded fill is loaded for r");
        assertRejects(call("loadRewarded", "{}"), "invalid-arguments", "adUnitId is required");
        listen("rewardedLoaded", "rewardedDisplayed", "rewardedRevenue", "userRewarded", "rewardedHidden");

        assertTrue(call("loadRewarded", "{adUnitId: 'r'}").getBoolean("success"));
        // A loaded fill is reported ready and is consumed by the show, so ready turns false
        // afterwards.
        assertTrue(call("isRewardedReady", "{adUnitId: 'r'}").getJSONObject("data").getBoolean("ready"));
        assertTrue(call("showRewarded", "{adUnitId: 'r', placement: 'shop'}").getBoolean("success"));
        assertFalse(call("isRewardedReady", "{adUnitId: 'r'}").getJSONObject("data").getBoolean("ready"));
        // The full rewarded sequence is loaded, displayed, revenue with the placement passed to
        // showRewarded, reward, hidden; revenue 0 with precision undefined and an empty reward
        // label are what the SDK reports here.
        assertEquals(Arrays.asList(
            "rewardedLoaded {\"adUnitId\":\"r\"}",
            "rewardedDisplayed {\"adUnitId\":\"r\"}",
            "rewardedRevenue {\"adUnitId\":\"r\",\"revenue\":0,\"revenuePrecision\":\"undefined\","
                + "\"networkName\":\"AppLovin\",\"placement\":\"shop\"}",
            "userRewarded {\"adUnitId\":\"r\",\"rewardLabel\":\"\",\"rewardAmount\":0}",
            "rewardedHidden {\"adUnitId\":\"r\"}"), heard());

        call("loadRewarded", "{adUnitId: 'r'}");
        assertTrue(call("showRewarded", "{adUnitId: 'r'}").getBoolean("success"));
        // Index 7 is the second round's revenue event: the first round filled indices 0 to 4, then
        // loaded is 5 and displayed 6; no placement was passed, so the payload has no placement
        // key.
        assertEquals("rewardedRevenue {\"adUnitId\":\"r\",\"revenue\":0,\"revenuePrecision\":\"undefined\","
            + "\"networkName\":\"AppLovin\"}", heard().get(7));
    }

    @Test
    public void interstitialAdsLoadAndShowAfterInit() throws Exception {
        call("initialize", "{sdkKey: 'k'}");
        assertRejects(call("showInterstitial", "{adUnitId: 'i'}"), "not-ready", "No interstitial fill is loaded for i");
        // userRewarded is listened for too, and the expected list shows interstitials never emit
        // it.
        listen("interstitialLoaded", "interstitialDisplayed", "interstitialHidden", "userRewarded");
        call("loadInterstitial", "{adUnitId: 'i'}");
        assertTrue(call("isInterstitialReady", "{adUnitId: 'i'}").getJSONObject("data").getBoolean("ready"));
        assertTrue(call("showInterstitial", "{adUnitId: 'i'}").getBoolean("success"));
        assertEquals(Arrays.asList("interstitialLoaded {\"adUnitId\":\"i\"}", "interstitialDisplayed {\"adUnitId\":\"i\"}",
            "interstitialHidden {\"adUnitId\":\"i\"}"), heard());
    }

    @Test
    public void bannersShowAtAnEdgeMoveRefreshAndHide() throws Exception {
        call("initialize", "{sdkKey: 'k'}");
        listen("bannerLoaded", "bannerRevenue", "bannerClicked");
        // Positions other than top and bottom are refused; with no position the banner goes to the
        // bottom, centred.
        assertRejects(call("showBanner", "{adUnitId: 'b', position: 'left'}"),
            "invalid-arguments", "position must be 'top' or 'bottom'");
        assertTrue(call("showBanner", "{adUnitId: 'b'}").getBoolean("success"));
        ViewGroup content = page.activity.findViewById(android.R.id.content);
        // The banner is added as the last child of the activity's content view.
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        call("showBanner", "{adUnitId: 'b', position: 'top'}");
        // A second showBanner for the same unit moves the existing view to the top instead of
        // adding another.
        assertSame(banner, content.getChildAt(content.getChildCount() - 1));
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        page.settle();
        assertEquals(Arrays.asList("bannerLoaded {\"adUnitId\":\"b\"}", "bannerRevenue {\"adUnitId\":\"b\",\"revenue\":0,"
            + "\"revenuePrecision\":\"undefined\",\"networkName\":\"AppLovin\"}", "bannerClicked {\"adUnitId\":\"b\"}"),
            heard());

        // Ten seconds on the main looper let the banner refresh, taking the events heard from
        // three to five.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        page.settle();
        assertEquals(5, heard().size());
        assertTrue(call("hideBanner", "{adUnitId: 'b'}").getBoolean("success"));
        assertEquals(View.GONE, banner.getVisibility());
        // Once hidden, the banner is gone and thirty more seconds add no events, so hiding also
        // stops refreshing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        page.settle();
        assertEquals(5, heard().size());
    }

    @Test
    public void mediationDebuggerAndPrivacySettingsShow() throws Exception {
        assertTrue(call("showMediationDebugger", "{}").getBoolean("success"));
        // The mediation debugger works before initialize and leaves a log entry.
        assertEquals("Mediation debugger shown", ShadowLog.getLogsForTag("AppLovinSdk").get(0).msg);
        call("initialize", "{sdkKey: 'k'}");
        // Initializing without a consent flow leaves privacy settings unable to show, refused with
        // cmp-error.
        assertRejects(call("showPrivacySettings", "{}"), "cmp-error",
            "1: no consent flow is set up: the SDK was initialized without the terms and privacy policy flow");

        // The page field is replaced, so the later calls go to a newly launched activity's bridge.
        page = Page.launch();
        call("initialize", "{sdkKey: 'k', " + CONSENT_FLOW + "}");
        assertTrue(call("showPrivacySettings", "{}").getBoolean("success"));
    }

    @Test
    public void consentFlowInfoTellsTheGeographyAfterInit() throws Exception {
        // Before initialize the geography is unknown and no supported CMP is reported; the consent
        // flow's debug geography shows up once initialized.
        assertEquals("{\"userGeography\":\"unknown\",\"hasSupportedCmp\":false}",
            call("getConsentFlowInfo", "{}").getJSONObject("data").toString());
        call("initialize", "{sdkKey: 'k', " + CONSENT_FLOW + "}");
        assertEquals("{\"userGeography\":\"gdpr\",\"hasSupportedCmp\":true}",
            call("getConsentFlowInfo", "{}").getJSONObject("data").toString());
    }

    @Test
    public void failuresCarryTheAdUnitAndTheError() {
        List<String> emitted = new ArrayList<>();
        // The relay is built directly with the format rewarded and an emitter that records "event
        // data", so failure callbacks are tested without loading an ad.
        AdEventRelay relay = new AdEventRelay("rewarded", (event, data) -> emitted.add(event + " " + data));
        MaxError error = new MaxError() {
            @Override
            public int getCode() {
                return 204;
            }

            @Override
            public String getMessage() {
                return "No fill";
            }
        };
        // Event names join the format and the callback, and both payloads carry the ad unit, error
        // code and message, the display failure taking the unit from the MaxAd.
        relay.onAdLoadFailed("r", error);
        relay.onAdDisplayFailed(new MaxAd("r", null), error);
        assertEquals(Arrays.asList(
            "rewardedLoadFailed {\"adUnitId\":\"r\",\"errorCode\":204,\"errorMessage\":\"No fill\"}",
            "rewardedDisplayFailed {\"adUnitId\":\"r\",\"errorCode\":204,\"errorMessage\":\"No fill\"}"), emitted);
    }
}
