/*
 * Forwards each tap on an ad view to the ad's handleClick, logging the tap first.
 */
package com.lanvalor.sdk;

import android.view.View;

import com.lanvalor.sdk.util.Logger;

class AdClickListener implements View.OnClickListener {

    final YMAd ad;

    AdClickListener(YMAd ad) {
        this.ad = ad;
    }

    @Override
    public void onClick(View view) {
        Logger.debug(YMSdk.TAG, "Ad tapped");
        ad.handleClick();
    }
}
