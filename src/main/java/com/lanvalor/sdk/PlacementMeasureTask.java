/*
 * Logs each placement container's width in pixels and in density-independent units, and in debug
 * mode asserts that each width is non-zero. It then starts the placement fetch with the fetch-ads
 * URL. Widths are read at the moment the task runs, so a container that has not been laid out yet
 * reports 0, and outside debug mode that is only logged.
 */
package com.lanvalor.sdk;

import android.view.ViewGroup;

import com.lanvalor.sdk.util.Logger;

import java.util.List;

class PlacementMeasureTask implements Runnable {

    final YMSdk ymSdk;
    final YMSdk sdk;
    final List placements;
    final FetchPlacementsTask fetcher;

    PlacementMeasureTask(YMSdk sdk, YMSdk ymSdk,
                         List placements,
                         FetchPlacementsTask fetcher) {
        this.sdk = sdk;
        this.ymSdk = ymSdk;
        this.placements = placements;
        this.fetcher = fetcher;
    }

    @Override
    public void run() {
        float density = ymSdk.appContext.getResources().getDisplayMetrics().density;
        Logger.debug("Activity screen Density", density + "");

        // Each element must be a YMPlacement, or the cast throws ClassCastException. An empty list
        // skips the checks and still starts the fetch.
        for (YMPlacement placement : (List<YMPlacement>)placements) {
            ViewGroup containerView = placement.containerView;
            if (containerView.getWidth() == 0) {
                Logger.debug("Expected container view to be measured and have a non-zero width", "");
                if (ymSdk.debug) {
                    YMSdk.assertTrue("expected non-zero width container", false);
                }
            }
            Logger.debug("Container pixel width", containerView.getWidth() + "");

            if (ymSdk.debug) {
                YMSdk.assertTrue("Expected container view width > 0",
                        containerView.getWidth() > 0);
            }
            Logger.debug("Container pixel measured width", containerView.getMeasuredWidth() + "");
            // Pixels divided by density give dp, e.g. 720 px at density 2.0 logs 360.0.
            Logger.debug("Container DPI measured width", containerView.getWidth() / density + "");
        }

        String urlData = YMEndpoints.getFetchAdsUrl();
        fetcher.execute(new String[]{urlData});
    }
}
