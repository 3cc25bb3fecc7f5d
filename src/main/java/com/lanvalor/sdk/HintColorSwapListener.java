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
        // Swaps text and hint colors on press and on release or cancel, so a full gesture restores the
        // original colors.
        if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_UP)
                || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
            int textColor = textView.getCurrentTextColor();
            int hintColor = textView.getHintTextColors().getDefaultColor();
            textView.setTextColor(hintColor);
            textView.setHintTextColor(textColor);
        }
        // Returning false leaves the event unconsumed, so click handling still runs.
        return false;
    }
}
