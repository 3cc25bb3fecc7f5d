package com.meldavel.androidtracker.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.models.SpAdPage;

/**
 * Places native ads for one screen. The placements and their networks come from the ad
 * configuration Splash loads into appContext.listAdPages. No ad network is wired in yet, so a
 * placement shows no ad: a container whose placement is missing or inactive is hidden.
 */
public class SpAdManager {
    // a web-rendered ad view the owning screen destroys with it; null while no ad is shown
    public WebView fbAdView = null;

    private final SpApplication appContext;

    public SpAdManager(Activity activity) {
        appContext = (SpApplication) activity.getApplicationContext();
    }

    /**
     * Shows the ad configured for placement in container (which may be null when the placement
     * needs none, like a full-screen ad).
     */
    public void displayNativeAds(String placement, ViewGroup container) {
        SpAdPage page = appContext.listAdPages.get(placement);
        if (page == null || !page.bActive) {
            if (container != null)
                container.setVisibility(View.GONE);
        }
    }
}
