/*
 * Bridges a Capacitor web app to the AppsFlyer purchase connector for the Google store. start
 * builds a single PurchaseClient on first use, under the plugin's own lock, with in-app and
 * subscription validation listeners, then begins observing transactions. stop halts observation
 * but keeps the client, so a later start reuses it with the sandbox setting it was first built
 * with. Validation callbacks become "validationResult" events through emit and emitFailure.
 * logConsumableTransaction and getPluginVersion answer at once without touching the client.
 */
package games.spektra.plugins.appsflyerpurchaseconnector;

import com.appsflyer.api.PurchaseClient;
import com.appsflyer.api.Store;
import com.appsflyer.internal.models.InAppPurchaseValidationResult;
import com.appsflyer.internal.models.SubscriptionValidationResult;
import com.appsflyer.internal.models.ValidationFailureData;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

@CapacitorPlugin(name = "AppsFlyerPurchaseConnector")
public class AppsFlyerPurchaseConnectorPlugin extends Plugin {

    private static final String PLUGIN_VERSION = "0.1.0";

    /**
     * Created at most once and never cleared; start and stop read and write it only while holding
     * this object's monitor.
     */
    private PurchaseClient client;

    @PluginMethod
    public void start(final PluginCall call) {
        // Boolean.TRUE.equals treats a null result as false, so only an explicit true turns on
        // sandbox mode.
        final boolean sandbox = Boolean.TRUE.equals(call.getBoolean("sandbox", false));

        try {
            synchronized (this) {
                // The builder runs only on the first start, so the sandbox flag passed to any
                // later start has no effect.
                if (client == null) {
                    client = new PurchaseClient.Builder(
                            getContext().getApplicationContext(),
                            Store.GOOGLE)
                            .logSubscriptions(true)
                            .autoLogInApps(true)
                            .setSandbox(sandbox)
                            .setInAppValidationResultListener(
                                    new PurchaseClient.InAppPurchaseValidationResultListener() {
                                        @Override
                                        public void onResponse(
                                                final Map<String, ? extends InAppPurchaseValidationResult> results) {
                                            // A null map ends the callback without sending any
                                            // event.
                                            if (results == null) {
                                                return;
                                            }
                                            for (final Map.Entry<String,
                                                    ? extends InAppPurchaseValidationResult> entry
                                                    : results.entrySet()) {
                                                final InAppPurchaseValidationResult result = entry.getValue();
                                                // A null entry value is reported as success false
                                                // with no error text, because emit adds "error" only
                                                // when failure data is present.
                                                emit("in-app", entry.getKey(),
                                                        result != null && result.getSuccess(),
                                                        result == null ? null : result.getFailureData());
                                            }
                                        }

                                        @Override
                                        public void onFailure(final String token, final Throwable error) {
                                            // The event carries the token and error only inside
                                            // the "error" string, never as a separate
                                            // purchaseToken field.
                                            emitFailure("in-app", token, error);
                                        }
                                    })
                            .setSubscriptionValidationResultListener(
                                    new PurchaseClient.SubscriptionPurchaseValidationResultListener() {
                                        @Override
                                        public void onResponse(
                                                final Map<String, ? extends SubscriptionValidationResult> results) {
                                            if (results == null) {
                                                return;
                                            }
                                            for (final Map.Entry<String,
                                                    ? extends SubscriptionValidationResult> entry
                                                    : results.entrySet()) {
                                                final SubscriptionValidationResult result = entry.getValue();
                                                // Same handling as the in-app listener, tagged
                                                // "subscription" so the web side can tell the two
                                                // apart.
                                                emit("subscription", entry.getKey(),
                                                        result != null && result.getSuccess(),
                                                        result == null ? null : result.getFailureData());
                                            }
                                        }

                                        @Override
                                        public void onFailure(final String token, final Throwable error) {
                                            emitFailure("subscription", token, error);
                                        }
                                    })
                            .build();
                }
                // Runs on every start, including repeated calls after the client already exists.
                client.startObservingTransactions();
            }
            call.resolve();
        } catch (final Exception | LinkageError error) {
            // Catching LinkageError as well as Exception turns a missing or mismatched AppsFlyer
            // library into a rejected call with code "start-failed" instead of a crash.
            call.reject("AppsFlyer Purchase Connector did not start: " + error,
                    "start-failed");
        }
    }

    @PluginMethod
    public void stop(final PluginCall call) {
        synchronized (this) {
            // Calling stop before any start does nothing here and still resolves.
            if (client != null) {
                client.stopObservingTransactions();
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void logConsumableTransaction(final PluginCall call) {
        // Always resolves with logged false; the client is not called.
        final JSObject result = new JSObject();
        result.put("logged", false);
        call.resolve(result);
    }

    @PluginMethod
    public void getPluginVersion(final PluginCall call) {
        final JSObject result = new JSObject();
        result.put("version", PLUGIN_VERSION);
        call.resolve(result);
    }

    private void emit(final String kind, final String purchaseToken, final boolean success,
            final ValidationFailureData failureData) {
        final JSObject payload = new JSObject();
        payload.put("kind", kind);
        payload.put("success", success);
        if (purchaseToken != null) {
            payload.put("purchaseToken", purchaseToken);
        }
        // Error text is "status: description", and a successful result never carries it.
        if (!success && failureData != null) {
            payload.put("error", failureData.getStatus() + ": " + failureData.getDescription());
        }
        notifyListeners("validationResult", payload);
    }

    private void emitFailure(final String kind, final String purchaseToken, final Throwable error) {
        final JSObject payload = new JSObject();
        payload.put("kind", kind);
        payload.put("success", false);
        // With a null error this is just the token, e.g. "abc", or the text "null" when the token
        // is also null; otherwise "abc: " followed by the error's string form.
        payload.put("error", error == null ? String.valueOf(purchaseToken) : purchaseToken + ": " + error);
        notifyListeners("validationResult", payload);
    }
}
