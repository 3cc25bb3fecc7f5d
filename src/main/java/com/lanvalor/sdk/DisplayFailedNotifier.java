/*
 * Runnable that reports a failed display to the view's delegate, passing otherView and the view's
 * loadError wrapped in a YMException.
 */
package com.lanvalor.sdk;

class DisplayFailedNotifier implements Runnable {
    final PlacementsFetchListener listener;
    DisplayFailedNotifier(PlacementsFetchListener listener) { this.listener = listener; }

    @Override
    public void run() {
        listener.view.delegate.adDisplayFailed(listener.otherView,
                new YMException(listener.view.loadError));
    }
}
