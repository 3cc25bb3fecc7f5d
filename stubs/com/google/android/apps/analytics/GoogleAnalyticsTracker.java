// Stand-in for the old (v1) Google Analytics SDK's GoogleAnalyticsTracker (not served):
// logs the page views it is given; nothing is dispatched.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";
    private static GoogleAnalyticsTracker instance;
    private String accountId;

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance == null) instance = new GoogleAnalyticsTracker();
        return instance;
    }

    public void start(String accountId, int dispatchPeriod, Context context) {
        this.accountId = accountId;
        Log.d(TAG, "start " + accountId);
    }

    public void trackPageView(String pageUrl) {
        Log.d(TAG, accountId + " page view " + pageUrl);
    }

    public void stop() {
        Log.d(TAG, "stop " + accountId);
    }
}
