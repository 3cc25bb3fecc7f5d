package com.lanvalor.sdk;

/**
 * The delegate of YMView objects which is used to notify the client when
 * the ad is displayed or could not be displayed
 */
public interface YMViewDelegate {
    /**
     * The ad has been displayed
     */
    void adDisplayed(YMView ymView);

    /**
     * The ad couldn't be displayed
     */
    void adDisplayFailed(YMView ymView, YMException exception);
}
