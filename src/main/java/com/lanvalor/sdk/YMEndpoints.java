package com.lanvalor.sdk;

/**
 * The ad server's addresses. The system property ymsdk.server (scheme, host and port) points the
 * SDK at another ad server; the SDK's own host is the default.
 */
class YMEndpoints {

    static String getFetchAdsUrl() {
        return System.getProperty("ymsdk.server", "http://static.adsdk.example") + "/sdk/placements/2.1/android";
    }
}
