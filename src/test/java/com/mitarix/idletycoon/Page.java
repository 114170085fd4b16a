package com.mitarix.idletycoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's part under Robolectric, whose WebView runs no script: launches MainActivity, posts
 * plug-in calls into the bridge as native-bridge.js does, and reads what the bridge sends back to
 * the page. It stands in for the phone's WebView where Robolectric has none: a WebView package and
 * a ServiceWorkerController.
 */
public final class Page {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    private final List<String> scripts;
    private int callbackIds;

    private Page() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        scripts = ((PhoneWebView) Shadow.extract(webView)).scripts;
        settle();
    }

    public static Page launch() {
        return new Page();
    }

    /** Posts a call as native-bridge.js does and gives the call's callbackId. */
    public String post(String pluginId, String methodName, JSONObject options) throws JSONException {
        String callbackId = String.valueOf(++callbackIds);
        JSONObject message = new JSONObject().put("callbackId", callbackId)
            .put("pluginId", pluginId).put("methodName", methodName).put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
            .postMessage(message.toString());
        return callbackId;
    }

    /** Runs every looper until none has work left. */
    public void settle() {
        for (boolean busy = true; busy; ) {
            busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) busy |= !shadowOf(looper).isIdle();
        }
    }

    /** Posts a call and gives the bridge's reply to it. */
    public JSONObject call(String pluginId, String methodName, String options) throws JSONException {
        String callbackId = post(pluginId, methodName, new JSONObject(options));
        settle();
        return replies(callbackId).get(0);
    }

    /** Adds a listener for the plug-in's event, as the page does, and gives its callbackId. */
    public String listen(String pluginId, String eventName) throws JSONException {
        String callbackId = post(pluginId, "addListener", new JSONObject().put("eventName", eventName));
        settle();
        return callbackId;
    }

    /** The messages the bridge sent to the page for one call: its reply, or each event. */
    public List<JSONObject> replies(String callbackId) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject message : sent()) {
            if (callbackId.equals(message.getString("callbackId"))) out.add(message);
        }
        return out;
    }

    /** Asserts that the call was rejected with this code and message. */
    public static void assertRejects(JSONObject reply, String code, String message) throws JSONException {
        assertFalse(reply.toString(), reply.getBoolean("success"));
        assertEquals(code, reply.getJSONObject("error").getString("code"));
        assertEquals(message, reply.getJSONObject("error").getString("message"));
    }

    /** Every message the bridge sent to the page, in order: each fromNative call. */
    public List<JSONObject> sent() throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (String script : scripts) {
            if (script.startsWith(FROM_NATIVE)) {
                out.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            }
        }
        return out;
    }

    /** The phone's WebView, as far as the bridge needs it: the scripts it is asked to run. */
    @Implements(WebView.class)
    public static class PhoneWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class PhoneServiceWorkerController {
        private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return INSTANCE;
        }
    }
}
