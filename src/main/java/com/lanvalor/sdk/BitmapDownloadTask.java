/*
 * Downloads one image by URL on a worker thread and hands the bitmap to a delegate on the UI
 * thread. loadBitmap serves the image from BitmapCache when it is present. Otherwise it fetches
 * the image over HTTP, decodes it and caches it under its URL, and alpha is enabled in both cases.
 * Failures are logged and yield a null bitmap, which deliverBitmap still passes on to the
 * delegate.
 */
package com.lanvalor.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.lanvalor.sdk.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class BitmapDownloadTask extends AsyncTask<String, Void, Bitmap> {

    private final YMBitmapDownloaderDelegate delegate;

    public BitmapDownloadTask(YMBitmapDownloaderDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Uses a 10 s read timeout and a 15 s connect timeout. The caller owns the returned stream and
     * must close it.
     */
    private InputStream openStream(String url) throws IOException {
        URL imageUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(15000);
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.connect();
        return connection.getInputStream();
    }

    protected Bitmap loadBitmap(String... params) {
        String imageUrl;
        InputStream is = null;
        Bitmap image = null;

        imageUrl = params[0];
        // The cache key is the exact URL string, so two spellings of the same address are
        // downloaded and stored separately.
        if (!BitmapCache.contains(imageUrl)) {
            try {
                long start = System.currentTimeMillis();
                is = openStream(imageUrl);
                image = BitmapFactory.decodeStream(is);

                long end = System.currentTimeMillis();
                long time = end - start;
                Logger.debug(YMSdk.TAG, "**** Bitmap network time: " + time + " ms.");

                // If decodeStream returns null, this call throws. The catch below logs it, so the
                // method returns null and nothing is cached.
                image.setHasAlpha(true);
                BitmapCache.put(imageUrl, image);
            } catch (Exception e) {
                Logger.error(YMSdk.TAG, e.toString());
            } finally {
                // The stream is closed on both success and failure, and errors from close are
                // ignored.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            image = BitmapCache.get(imageUrl);
            // The cached Bitmap object is shared between tasks, so alpha is set again on that same
            // instance.
            image.setHasAlpha(true);
        }

        return image;
    }

    protected void deliverBitmap(Bitmap bitmap) {
        // With a null delegate the result is dropped.
        if (delegate != null) {
            delegate.downloadCompleted(bitmap);
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        return loadBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        deliverBitmap(bitmap);
    }
}
