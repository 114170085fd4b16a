// Stand-in for Meta's Audience Network SDK, present in the tests alone: keeps the data processing
// options that the app sets.
package com.facebook.ads;

public final class AdSettings {
    public static String[] dataProcessingOptions;

    private AdSettings() {
    }

    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options;
    }
}
