// Stand-in for the AppsFlyer Purchase Connector: what in-app and subscription validation results
// share.
package com.appsflyer.internal.models;

public abstract class ValidationResult {
    private final boolean success;
    private final ValidationFailureData failureData;

    ValidationResult(boolean success, ValidationFailureData failureData) {
        this.success = success;
        this.failureData = failureData;
    }

    public boolean getSuccess() {
        return success;
    }

    public ValidationFailureData getFailureData() {
        return failureData;
    }
}
