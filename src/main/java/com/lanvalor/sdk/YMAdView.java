package com.lanvalor.sdk;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A template's ad container (element com.lanvalor.sdk.YMAdView) that holds its YMAd as its tag.
 */
public class YMAdView extends LinearLayout {

    public YMAdView(Context context) {
        super(context);
    }

    /**
     * View.setTag(int, Object) refuses a key that is not a resource id (YMPlacement passes 0), so
     * the ad is kept as the view's tag.
     */
    @Override
    public void setTag(int key, Object tag) {
        super.setTag(tag);
    }
}
