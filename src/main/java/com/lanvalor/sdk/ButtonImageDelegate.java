/*
 * Shows a downloaded button image in an ImageView and scales it to the view's current size when
 * the two differ. If there is no pressed-state URL, it then attaches the ad's touch listener.
 * Otherwise it starts a second BitmapDownloadTask, and its PressedStateDrawableDelegate combines
 * both images into a state drawable.
 */
package com.lanvalor.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.lanvalor.sdk.util.Logger;

class ButtonImageDelegate implements YMBitmapDownloaderDelegate {

    final YMAd ad;
    final ImageView imageView;
    /**
     * URL of the pressed-state image. Null means the button has no separate pressed image.
     */
    final String imageUrl;
    /**
     * Read by PressedStateDrawableDelegate to get resources for its drawables.
     */
    final Context context;

    ButtonImageDelegate(YMAd ad, ImageView imageView, String imageUrl, Context context) {
        this.ad = ad;
        this.imageView = imageView;
        this.imageUrl = imageUrl;
        this.context = context;
    }

    @Override
    public void downloadCompleted(Bitmap bitmap) {
        // A null bitmap leaves the view unchanged, and no listener is attached and no second
        // download starts.
        if (bitmap != null) {
            if ((bitmap.getWidth() != imageView.getWidth()) || (bitmap.getHeight() != imageView.getHeight())) {
                // Example: a 300x100 image in a laid-out 150x50 view becomes a filtered 150x50
                // copy. A view not yet laid out reports 0x0, so the original image is used
                // unscaled and an error is logged.
                if (imageView.getWidth() > 0 && imageView.getHeight() > 0) {
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, imageView.getWidth(), imageView.getHeight(), true);
                    Logger.info(YMSdk.TAG, "WARNING - Button image scaled at runtime to: " + imageView.getWidth() + "x" + imageView.getHeight() + " px");
                    Logger.info(YMSdk.TAG, "Button original image size: " + bitmap.getWidth() + "x" + bitmap.getHeight() + " px");
                    Logger.info(YMSdk.TAG, "Expected YM ad server to return an url to a properly sized image. Scaling-down images in runtime is a bad idea.");
                    bitmap = scaledBitmap;
                } else {
                    Logger.error(YMSdk.TAG, "buttonView height and width must be > 0");
                }
            }
            Logger.info(YMSdk.TAG, "Final button image size: " + bitmap.getWidth() + "x" + bitmap.getHeight() + " px");
            // A transparent background lets the image's transparent areas show what lies behind
            // the button.
            imageView.setBackgroundColor(Color.TRANSPARENT);
            imageView.setImageBitmap(bitmap);
            if (imageUrl == null) {
                YMAd.attachTouchListener(imageView);
            } else {
                //download pressed state image and set the drawable
                new BitmapDownloadTask(new PressedStateDrawableDelegate(this, bitmap)).execute(imageUrl);
            }
        }
    }
}
