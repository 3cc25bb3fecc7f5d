package com.lanvalor.sdk;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

class HintColorSwapListener implements View.OnTouchListener {

    final YMAd ad;
    final TextView textView;

    HintColorSwapListener(YMAd ad, TextView textView) {
        this.ad = ad;
        this.textView = textView;
    }

    @Override
    public boolean onTouch(View view, final MotionEvent event) {
        // Swaps text and hint colors on both press and release, so a full tap restores the
        // original colors.
        if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_UP)) {
            int textColor = textView.getCurrentTextColor();
            int hintColor = textView.getHintTextColors().getDefaultColor();
            textView.setTextColor(hintColor);
            textView.setHintTextColor(textColor);
        }
        // Returning false leaves the event unconsumed, so click handling still runs.
        return false;
    }
}
