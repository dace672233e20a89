/*
 * Holds the SDK's version, initialized flag and server address, and builds endpoint URLs from that
 * address.
 */
package com.briviria.apcp.properties;

public class SdkProperties {
    private static final String VERSION_NAME = "1.0.0";

    private static String mServerUrl = null;
    private static boolean mInitialized = false;

    /** The APCP server's address, e.g. "https://host:port"; requests fail while it is not set. */
    public static void setServerUrl(String serverUrl) {
        mServerUrl = serverUrl;
    }

    public static String getVersionName() {
        return VERSION_NAME;
    }

    public static void setInitialized(boolean initialized) {
        mInitialized = initialized;
    }

    public static String getInitUrl() {
        return getUrl("/init");
    }

    public static String getInterstitialUrl() {
        return getUrl("/interstitial");
    }

    public static String getAnalyticsUrl() {
        return getUrl("/analytics");
    }

    private static String getUrl(String path) {
        return mServerUrl == null ? null : mServerUrl + path;
    }
}
