/*
 * Logs the outcome of a background tracking call to the ad's trackerUrl. It then forwards the same
 * response and exception unchanged to an optional next delegate, so it can sit in front of another
 * handler.
 */
package com.lanvalor.sdk;

import com.lanvalor.sdk.util.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

class TrackCompletionDelegate implements YMUrlConnectionTaskDelegate {

    final YMAd ad;
    final YMUrlConnectionTaskDelegate delegate;

    TrackCompletionDelegate(YMAd ad, YMUrlConnectionTaskDelegate delegate) {
        this.ad = ad;
        this.delegate = delegate;
    }

    @Override
    public void callCompleted(HttpResponse response, Exception exception) {
        Logger.debug(YMSdk.TAG, "Called track url in the background: " + ad.trackerUrl);
        // The exception is checked first. Without one, the response is expected to be non-null,
        // and any status other than 200 is logged as an error.
        if (exception != null) {
            Logger.error(YMSdk.TAG, "Track app install error: " + exception.toString());
        } else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            Logger.error(YMSdk.TAG, "Response: " + response.getStatusLine().toString());
        } else {
            Logger.debug(YMSdk.TAG, "Response: " + response.getStatusLine().toString());
        }
        // Forwarding happens whatever the outcome, including on error.
        if (delegate != null) {
            delegate.callCompleted(response, exception);
        }
    }
}
