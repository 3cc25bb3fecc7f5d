/*
 * Runnable that reports a successful display to the view's delegate, passing otherView.
 */
package com.lanvalor.sdk;

class DisplayedNotifier implements Runnable {
    final PlacementsFetchListener listener;
    DisplayedNotifier(PlacementsFetchListener listener) {this.listener = listener;}

    @Override
    public void run() {
        listener.view.delegate.adDisplayed(listener.otherView);
    }
}
