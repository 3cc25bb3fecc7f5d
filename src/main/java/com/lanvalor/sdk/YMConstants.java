/*
 * Public string constants: a test app id and one placement id per ad format. The formats are
 * single ad, classic with one, two or three ads, domino, ticker, footer, in-content, app-ads-only
 * and postcard. No code shown here reads them, and the public constructor does nothing.
 */
package com.lanvalor.sdk;

/**
 * SDK constants.
 */
public class YMConstants {

    public static final String testAppId = "YOUR_TEST_APP_ID";
    public static final String singleAdFormat1AdPlacementId = "YOUR_SINGLE_AD_FORMAT_1_PLACEMENT_ID";
    public static final String classicFormat1AdPlacementId = "YOUR_CLASSIC_FORMAT_1_PLACEMENT_ID";
    public static final String classicFormat2AdsPlacementId = "YOUR_CLASSIC_FORMAT_2_PLACEMENT_ID";
    public static final String classicFormat3AdsPlacementId = "YOUR_CLASSIC_FORMAT_3_PLACEMENT_ID";
    public static final String dominoPlacementId = "YOUR_DOMINO_PLACEMENT_ID";
    public static final String tickerPlacementId = "YOUR_TICKER_PLACEMENT_ID";
    public static final String footerPlacementId = "YOUR_FOOTER_PLACEMENT_ID";
    public static final String inContentPlacementId = "YOUR_IN_CONTENT_PLACEMENT_ID";
    public static final String appAdsOnlyPlacementId = "YOUR_APP_ADS_ONLY_PLACEMENT_ID";
    public static final String postcardPlacementId = "YOUR_POSTCARD_PLACEMENT_ID";

    public YMConstants() {

    }

}
