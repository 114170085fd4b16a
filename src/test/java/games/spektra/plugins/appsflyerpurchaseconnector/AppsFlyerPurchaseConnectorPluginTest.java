/*
 * Checks the purchase connector plugin through the bridge: start and stop control whether
 * purchases reported through PurchaseClient reach a validationResult listener, and each delivered
 * report becomes one event. Start logs under the PurchaseClient tag, which observing reads back.
 */
package games.spektra.plugins.appsflyerpurchaseconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appsflyer.api.PurchaseClient;
import com.appsflyer.internal.models.ValidationFailureData;
import com.mitarix.idletycoon.Page;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerPurchaseConnectorPluginTest {
    private Page page;

    @Before
    public void launch() {
        page = Page.launch();
    }

    private JSONObject call(String method, String options) throws Exception {
        return page.call("AppsFlyerPurchaseConnector", method, options);
    }

    private List<String> validationResults(String listener) throws Exception {
        // Settling first lets any work the reports queued on the loopers reach the page before the
        // messages are read.
        page.settle();
        List<String> out = new ArrayList<>();
        for (JSONObject event : page.replies(listener)) {
            // Messages without data are skipped, so only validation events are counted.
            if (event.has("data")) out.add(event.getJSONObject("data").toString());
        }
        return out;
    }

    @Test
    public void startObservesOnOneClientUntilStop() throws Exception {
        // Stop before any start still succeeds.
        assertTrue(call("stop", "{}").getBoolean("success"));
        assertTrue(call("start", "{sandbox: true}").getBoolean("success"));
        assertTrue(call("start", "{}").getBoolean("success"));
        // Both starts log sandbox, the second without the option, so they observe through the one
        // client the first start set up.
        assertEquals(Arrays.asList("observing GOOGLE (sandbox)", "observing GOOGLE (sandbox)"), observing());
        String listener = page.listen("AppsFlyerPurchaseConnector", "validationResult");
        PurchaseClient.reportPurchase("t1", false, null, null);
        assertEquals(1, validationResults(listener).size());

        assertTrue(call("stop", "{}").getBoolean("success"));
        PurchaseClient.reportPurchase("t2", false, null, null);
        // After stop a report reaches no one, while the listener registered earlier stays and gets
        // the next report once start runs again.
        assertEquals(1, validationResults(listener).size());
        call("start", "{}");
        PurchaseClient.reportPurchase("t3", true, null, null);
        assertEquals(2, validationResults(listener).size());
    }

    private static List<String> observing() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PurchaseClient")) out.add(item.msg);
        return out;
    }

    @Test
    public void validationResultsReachThePage() throws Exception {
        call("start", "{}");
        String listener = page.listen("AppsFlyerPurchaseConnector", "validationResult");
        PurchaseClient.reportPurchase("t1", false, null, null);
        PurchaseClient.reportPurchase("t2", true, new ValidationFailureData(400, "expired"), null);
        PurchaseClient.reportPurchase("t3", true, null, new IOException("offline"));
        PurchaseClient.reportPurchase("t4", false, null, new IOException("offline"));
        // The second report argument picks the kind, true for subscription; failure data gives
        // code and message with the token, while an exception gives "token: exception" and no
        // purchaseToken field.
        assertEquals(Arrays.asList(
            "{\"kind\":\"in-app\",\"success\":true,\"purchaseToken\":\"t1\"}",
            "{\"kind\":\"subscription\",\"success\":false,\"purchaseToken\":\"t2\",\"error\":\"400: expired\"}",
            "{\"kind\":\"subscription\",\"success\":false,\"error\":\"t3: java.io.IOException: offline\"}",
            "{\"kind\":\"in-app\",\"success\":false,\"error\":\"t4: java.io.IOException: offline\"}"),
            validationResults(listener));
    }

    @Test
    public void logConsumableTransactionIsLeftToTheClient() throws Exception {
        // The plugin does not log consumables itself and answers logged false.
        assertEquals("{\"logged\":false}", call("logConsumableTransaction", "{}").getJSONObject("data").toString());
    }
}
