// Stand-in for the AppLovin MAX SDK: the settings an app makes before init.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    boolean verboseLogging;
    final AppLovinTermsAndPrivacyPolicyFlowSettings termsAndPrivacyPolicyFlowSettings =
        new AppLovinTermsAndPrivacyPolicyFlowSettings();

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    public AppLovinTermsAndPrivacyPolicyFlowSettings getTermsAndPrivacyPolicyFlowSettings() {
        return termsAndPrivacyPolicyFlowSettings;
    }
}
