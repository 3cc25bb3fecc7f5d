/*
 * Completes a two-image button. When the pressed-state image arrives, it builds a
 * StateListDrawable that shows that image while pressed and the original bitmap otherwise, then
 * sets it on the parent's ImageView using the parent's context resources.
 */
package com.lanvalor.sdk;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

class PressedStateDrawableDelegate implements YMBitmapDownloaderDelegate {

    final ButtonImageDelegate parent;
    final Bitmap bitmap;

    PressedStateDrawableDelegate(ButtonImageDelegate parent, Bitmap bitmap) {
        this.parent = parent;
        this.bitmap = bitmap;
    }

    @Override
    public void downloadCompleted(Bitmap pressedStateBitmap) {
        //Create drawable with default-state bitmap
        Drawable defaultDrawable = new BitmapDrawable(parent.context.getResources(), this.bitmap);

        Drawable pressedDrawable = new BitmapDrawable(parent.context.getResources(), pressedStateBitmap);
        StateListDrawable states = new StateListDrawable();
        // The order matters. StateListDrawable picks the first matching entry, and the empty state
        // set matches every state, so the default must be added last or the pressed image would
        // never show.
        states.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        states.addState(new int[]{}, defaultDrawable);
        parent.imageView.setImageDrawable(states);
    }
}
