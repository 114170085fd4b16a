// Stand-in for the AppsFlyer Purchase Connector: why a purchase did not validate.
package com.appsflyer.internal.models;

public class ValidationFailureData {
    private final int status;
    private final String description;

    public ValidationFailureData(int status, String description) {
        this.status = status;
        this.description = description;
    }

    public int getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }
}
