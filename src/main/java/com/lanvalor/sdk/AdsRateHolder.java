package com.lanvalor.sdk;

/**
 *  Ads Rate Holder class
 */
class AdsRateHolder {
    /**
     * volatile, so a rate written by one thread is visible to others.
     */
    public volatile Double adsRate;

    public AdsRateHolder()
    {
        // Stays -1.0 until a rate is assigned.
        adsRate = -1.0;
    }
}
