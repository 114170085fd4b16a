/*
 * Launches the app and checks through the bridge that each registered plugin answers a version
 * call and that an unknown plugin id gets a failed reply.
 */
package com.mitarix.idletycoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.applovin.sdk.AppLovinSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersTheThreePlugInsAndTheBridgeReachesEach() throws Exception {
        Page page = Page.launch();

        JSONObject haptics = page.call("SpektraHaptics", "getPluginVersion", "{}");
        assertEquals("0.1.0", haptics.getJSONObject("data").getString("version"));
        JSONObject max = page.call("AppLovinMax", "getNativeVersions", "{}");
        assertEquals("0.4.0", max.getJSONObject("data").getString("pluginVersion"));
        // The expected SDK version comes from the AppLovinSdk class on the test classpath, so it
        // follows whichever SDK is linked.
        assertEquals(AppLovinSdk.VERSION, max.getJSONObject("data").getString("sdkVersion"));
        JSONObject connector = page.call("AppsFlyerPurchaseConnector", "getPluginVersion", "{}");
        assertEquals("0.1.0", connector.getJSONObject("data").getString("version"));

        // Page.call takes the first reply, so an unregistered plugin must still get one, with
        // success false, or get(0) would throw.
        JSONObject missing = page.call("NoSuchPlugin", "getPluginVersion", "{}");
        assertFalse(missing.getBoolean("success"));
    }
}
