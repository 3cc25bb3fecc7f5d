/*
 * Touch listener that darkens an ImageView while it is pressed. LightingColorFilter scales each
 * color channel by 0xCC/0xFF, about 80%, and adds nothing. The filter is cleared on release or
 * cancel. Returning false leaves the event for other handlers such as click listeners, and the
 * listener must only be attached to ImageViews because of the casts.
 */
package com.lanvalor.sdk;

import android.graphics.LightingColorFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Darkens image views while pressed
 */
final class PressedColorFilterListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ((ImageView) view).setColorFilter(new LightingColorFilter(0xFFCCCCCC, 0x00000000));
                view.invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ((ImageView) view).clearColorFilter();
                view.invalidate();
                break;
        }
        return false;
    }
}
