// Stand-in for the AppLovin MAX SDK: why the consent flow could not be shown.
package com.applovin.sdk;

public class AppLovinCmpError {
    public enum Code {
        INTEGRATION_ERROR(1);

        private final int value;

        Code(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final Code code;
    private final String message;

    AppLovinCmpError(Code code, String message) {
        this.code = code;
        this.message = message;
    }

    public Code getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
