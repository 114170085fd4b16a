// Stand-in for the AppLovin MAX SDK: the consent flow, which shows only when the SDK was
// initialized with the terms and privacy policy flow enabled.
package com.applovin.sdk;

import android.app.Activity;

public class AppLovinCmpService {
    public interface OnCompletedListener {
        void onCompleted(AppLovinCmpError error);
    }

    private final AppLovinSdk sdk;

    AppLovinCmpService(AppLovinSdk sdk) {
        this.sdk = sdk;
    }

    public boolean hasSupportedCmp() {
        return sdk.getSettings().termsAndPrivacyPolicyFlowSettings.enabled;
    }

    public void showCmpForExistingUser(Activity activity, OnCompletedListener listener) {
        listener.onCompleted(sdk.getConfiguration() != null && hasSupportedCmp() ? null
            : new AppLovinCmpError(AppLovinCmpError.Code.INTEGRATION_ERROR,
                "no consent flow is set up: the SDK was initialized without the terms and privacy"
                    + " policy flow"));
    }
}
