package com.meldavel.androidtracker.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.meldavel.androidtracker.extensions.RoundedDrawable;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from urls into ImageViews off the main thread (downloads go through
 * ImageDownloader) and keeps the decoded bitmaps in a memory cache shared by all instances, so
 * list rows that scroll back show their image at once. A row view that was reused for another url
 * before its download finished is left alone. Also decodes local image files at a reduced size.
 */
public class ImageDownloaderCache {
    // longest side, in pixels, that picked photos are decoded to
    public static int maxImageSize = 1024;

    // an eighth of the heap, counted in kilobytes
    private static final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    // the image each view should show last; touched on the main thread only
    private static final Map<ImageView, String> requested = new WeakHashMap<ImageView, String>();

    public ImageDownloaderCache() {
    }

    /**
     * Shows the image at url in the view, cut to a circle when round; downloads are sampled down
     * to thumbnail size.
     */
    public void loadBitmap(String url, ImageView imageView, boolean round) {
        loadBitmap(url, imageView, round, false);
    }

    /**
     * As above; with fullSize the image is decoded at its own size instead of a thumbnail.
     */
    public void loadBitmap(final String url, final ImageView imageView, final boolean round, final boolean fullSize) {
        if (url == null || url.isEmpty()) {
            requested.remove(imageView);
            imageView.setImageDrawable(null);
            return;
        }
        final String key = (fullSize ? "full:" : "thumb:") + url;
        requested.put(imageView, key);

        Bitmap cached = memoryCache.get(key);
        if (cached != null) {
            show(imageView, cached, round);
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fullSize ? ImageDownloader.getBitmapFromURL(url)
                        : new ImageDownloader().fetchBitmap(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap == null)
                            return;
                        memoryCache.put(key, bitmap);
                        if (key.equals(requested.get(imageView)))
                            show(imageView, bitmap, round);
                    }
                });
            }
        });
    }

    private static void show(ImageView imageView, Bitmap bitmap, boolean round) {
        if (round)
            imageView.setImageDrawable(new RoundedDrawable(bitmap));
        else
            imageView.setImageBitmap(bitmap);
    }

    /**
     * Decodes an image file sampled down by a power of two so it stays at least reqWidth by
     * reqHeight; with round the result is cut to a circle. Returns null when the file can't be
     * decoded.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight, boolean round) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = ImageDownloader.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || !round)
            return bitmap;

        // centred circle as large as the shorter side
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        RoundedDrawable rounded = new RoundedDrawable(bitmap);
        rounded.setBounds(0, 0, size, size);
        rounded.draw(new Canvas(output));
        return output;
    }
}
