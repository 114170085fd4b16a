// Stand-in for the AppsFlyer Purchase Connector: a subscription's validation result.
package com.appsflyer.internal.models;

public class SubscriptionValidationResult extends ValidationResult {
    public SubscriptionValidationResult(boolean success, ValidationFailureData failureData) {
        super(success, failureData);
    }
}
