// Stand-in for the AppLovin MAX SDK, whose ad service no machine here reaches: one SDK per
// application, whose init completes later on the main thread.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    public static final String VERSION = "0.0.0-stand-in";
    private static final String TAG = "AppLovinSdk";

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;

    private final Context application;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinCmpService cmpService = new AppLovinCmpService(this);
    private AppLovinSdkConfiguration configuration;

    private AppLovinSdk(Context application) {
        this.application = application;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.application != application) {
            instance = new AppLovinSdk(application);
        }
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public void initialize(AppLovinSdkInitializationConfiguration config,
            SdkInitializationListener listener) {
        AppLovinTermsAndPrivacyPolicyFlowSettings flow = settings.termsAndPrivacyPolicyFlowSettings;
        if (settings.verboseLogging) {
            Log.v(TAG, "initialize " + config.sdkKey + " (" + config.mediationProvider
                + "), test devices " + config.testDeviceAdvertisingIds);
        }
        // Init here always succeeds without any network call, and the geography is the flow's
        // debug value or UNKNOWN, not one that the real SDK's service works out.
        new Handler(Looper.getMainLooper()).post(() -> {
            configuration = new AppLovinSdkConfiguration(flow.debugUserGeography != null
                ? flow.debugUserGeography : AppLovinSdkConfiguration.ConsentFlowUserGeography.UNKNOWN);
            listener.onSdkInitialized(configuration);
        });
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }

    public AppLovinCmpService getCmpService() {
        return cmpService;
    }

    /**
     * This stub only logs, whereas the real SDK opens its mediation debugger screen.
     */
    public void showMediationDebugger() {
        Log.i(TAG, "Mediation debugger shown");
    }
}
