/*
 * Turns a tracker response's redirect into a phone dialer launch. It reads the first Location
 * header, strips the header text and opens ACTION_DIAL with the remaining URI. An exception, a
 * null response or a missing header is only logged.
 */
package com.lanvalor.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanvalor.sdk.util.Logger;

import org.apache.http.HttpResponse;

class CallIntentDelegate implements YMUrlConnectionTaskDelegate {

    final YMAd ad;
    final Context context;

    CallIntentDelegate(YMAd ad, Context context) {
        this.ad = ad;
        this.context = context;
    }

    @Override
    public void callCompleted(HttpResponse response, Exception exception) {
        if ((exception == null) &&
            (response != null) &&
            (response.getHeaders("Location").length > 0)) {
            String callRequestUrl = response.getHeaders("Location")[0].toString().replace("Location: ", "").replace("//", "");
            Logger.debug(YMSdk.TAG, "Starting call activity w intent url: " + callRequestUrl + " ...");

            try {
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(callRequestUrl));
                // The flag is required when the context is not an Activity, because only then can
                // startActivity open a new task.
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(callIntent);
            } catch (Exception e) {
                // Covers cases such as no app handling the dial intent, which is logged rather
                // than thrown.
                Logger.error(YMSdk.TAG, "Failed to start call activity", e);
            }
        } else {
            Logger.error(YMSdk.TAG, "Failed to get call url from tracker.");
        }
    }
}
