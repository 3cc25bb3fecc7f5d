package com.meldavel.androidtracker.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanvalor.sdk.YMException;
import com.lanvalor.sdk.YMView;
import com.lanvalor.sdk.YMViewDelegate;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.models.SpAdPage;

/**
 * Places native ads for one screen. The placements and their networks come from the ad
 * configuration Splash loads into appContext.listAdPages. A placement of the project's own SDK
 * ("LanvaLor") shows its ad through a YMView; another network's gets a plain stand-in view. A
 * container whose placement is missing or inactive, or whose ad fails, is hidden.
 */
public class SpAdManager {
    // a web-rendered ad view the owning screen destroys with it; null while no ad is shown
    public WebView fbAdView = null;

    private final Activity activity;
    private final SpApplication appContext;

    public SpAdManager(Activity activity) {
        this.activity = activity;
        appContext = (SpApplication) activity.getApplicationContext();
    }

    /**
     * Shows the ad configured for placement in container (which may be null when the placement
     * needs none, like a full-screen ad).
     */
    public void displayNativeAds(String placement, final ViewGroup container) {
        SpAdPage page = appContext.listAdPages.get(placement);
        if (page == null || !page.bActive) {
            if (container != null)
                container.setVisibility(View.GONE);
        } else if (container != null && page.adNetwork.equalsIgnoreCase("LanvaLor")) {
            container.removeAllViews();
            // shown while the view measures itself and fetches the ad unit's ad
            container.setVisibility(View.VISIBLE);
            container.addView(new YMView(activity, page.adUnitId, new YMViewDelegate() {
                @Override
                public void adDisplayed(YMView ymView) {
                    container.setVisibility(View.VISIBLE);
                }

                @Override
                public void adDisplayFailed(YMView ymView, YMException exception) {
                    container.setVisibility(View.GONE);
                }
            }));
        } else if (container != null) {
            // the other network's ad: a plain stand-in view of the page's height
            fbAdView = new WebView(activity);
            container.removeAllViews();
            container.addView(fbAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.round(page.fbAdHeight * activity.getResources().getDisplayMetrics().density)));
            container.setVisibility(View.VISIBLE);
        }
    }
}
