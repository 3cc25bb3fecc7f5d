/*
 * Per-page ad settings found by key, with banner and interstitial flags and unit ids.
 */
package com.meldavel.androidtracker.models;

public class SpAdPage {

    public String key;
    public boolean bBanner = false;
    public boolean bInterstitial = false;
    public boolean bInterstitialDisplayed = false;
    public boolean bActive = false;
    public int fbAdHeight = 100;

    public String adUnitIdBanner;
    public String adUnitIdInterstitial;

    public String adType;
    public String adNetwork;
    public String adUnitId;

    /**
     * Leaves bActive false, fbAdHeight 100, and adType, adNetwork and adUnitId null; neither
     * constructor sets them.
     */
    public SpAdPage(String key) {
        this.key = key;
        this.bBanner = false;
        this.bInterstitial = false;
        this.bInterstitialDisplayed = false;
    }

    /**
     * Delegates for the flags, then stores the two unit ids.
     */
    public SpAdPage(String key, String adUnitIdBanner, String adUnitIdInterstitial) {
        this(key);
        this.adUnitIdBanner = adUnitIdBanner;
        this.adUnitIdInterstitial = adUnitIdInterstitial;
    }
}
