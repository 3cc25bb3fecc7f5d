/*
 * Builds the device part of a placements request as a JSON object, using one shared instance. It
 * holds the OS name and release, the device model, the default locale, the screen width and height
 * in density-independent pixels, and the app's package name.
 */
package com.lanvalor.sdk;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.lanvalor.sdk.util.Logger;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device data sent with each placements request.
 */
class YMDataCollector {

    private static final YMDataCollector instance = new YMDataCollector();

    static YMDataCollector sharedInstance() {
        return instance;
    }

    JSONObject getDeviceData(Context context) {
        JSONObject data = new JSONObject();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        try {
            data.put("os", "android");
            data.put("osv", Build.VERSION.RELEASE);
            data.put("dm", Build.MODEL);
            data.put("lang", Locale.getDefault().toString());
            // Pixels are divided by density and truncated: 1080 px wide at density 3.0 gives 360.
            data.put("sw", (int) (metrics.widthPixels / metrics.density));
            data.put("sh", (int) (metrics.heightPixels / metrics.density));
            data.put("app", context.getPackageName());
        } catch (JSONException e) {
            Logger.error(YMSdk.TAG, "Failed to collect device data. ", e);
        }
        // On a JSONException, the keys put before the failure are still returned.
        return data;
    }
}
