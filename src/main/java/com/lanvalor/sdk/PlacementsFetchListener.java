/*
 * Records a placement fetch result on view and posts the matching delegate notification to view,
 * so the delegate is called on the UI thread. loadError is set before posting, so the failure
 * notifier can read it.
 */
package com.lanvalor.sdk;

import java.util.List;

class PlacementsFetchListener implements YMFetchPlacementsDelegate {
    final YMView view, otherView;

    PlacementsFetchListener(YMView view, YMView otherView) {
        this.view = view;
        this.otherView = otherView;
    }

    @Override
    public void fetchPlacementsCompleted(List<YMPlacement> placements, Exception error) {

        view.loadError = error;

        if (error != null) {
            if (view.delegate != null) {
                view.post(new DisplayFailedNotifier(this));
            }
        } else {
            // Only the first placement is kept, and an empty list throws here.
            view.ymPlacement = placements.get(0);
            if (view.delegate != null) {
                view.post(new DisplayedNotifier(this));
            }
        }
    }
}
