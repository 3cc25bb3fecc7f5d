// Stand-in for the Krux SDK's KruxEventAggregator (not served): logs page views, sends nothing.
package com.krux.androidsdk.aggregator;

import android.os.Bundle;
import android.util.Log;

public class KruxEventAggregator {
    private static final String TAG = "KruxEventAggregator";

    public static void trackPageView(String pageName, Bundle pageAttributes, Bundle userAttributes) {
        Log.d(TAG, "page view " + pageName + " page=" + pageAttributes + " user=" + userAttributes);
    }

    public static void close() {
        Log.d(TAG, "closed");
    }
}
