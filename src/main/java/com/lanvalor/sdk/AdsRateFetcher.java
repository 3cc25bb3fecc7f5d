/*
 * Fetches an ads rate on its own thread and stores it in sdk.config.adsRate. It holds sdk.lock for
 * the whole request, so a thread waiting on that lock is woken by the notify only after the rate
 * has been set.
 */
package com.lanvalor.sdk;

import com.lanvalor.sdk.util.HttpRequests;
import com.lanvalor.sdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class AdsRateFetcher extends Thread {

    final String url;
    final YMSdk sdk;

    AdsRateFetcher(YMSdk sdk, String url) {
        this.sdk = sdk;
        this.url = url;
    }

    @Override
    public void run() {
        synchronized (sdk.lock) {

            try {
                String json = HttpRequests.httpGet(url);
                // A null result and a JSON error in the catch below both fall back to a rate of
                // 1.0. A body without "adsrate" also lands in that catch, because getDouble throws
                // JSONException for a missing key.
                if (json == null) {
                    sdk.config.adsRate = 1.0d;
                } else {
                    JSONObject object = new JSONObject(json);
                    Logger.debug("", "json = " + object);
                    sdk.config.adsRate = object.getDouble("adsrate");

                }
            } catch (JSONException exception) {
                Logger.error("", "" + exception);
                sdk.config.adsRate = 1.0;
            } finally {
                sdk.lock.notify();
            }
        }
    }
}
