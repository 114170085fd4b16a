// Stand-in for the AppsFlyer Purchase Connector: an in-app purchase's validation result.
package com.appsflyer.internal.models;

public class InAppPurchaseValidationResult extends ValidationResult {
    public InAppPurchaseValidationResult(boolean success, ValidationFailureData failureData) {
        super(success, failureData);
    }
}
