/*
 * Process-wide map from image URL to decoded Bitmap, shared by every BitmapDownloadTask. Each
 * method is synchronized on the class, so calls from several worker threads don't interleave, and
 * entries are never removed.
 */
package com.lanvalor.sdk;

import android.graphics.Bitmap;

import java.util.HashMap;

class BitmapCache {

    private static volatile HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

    public synchronized static void put(String key, Bitmap value) {
        cache.put(key, value);
    }

    public synchronized static boolean contains(String key) {
        return cache.containsKey(key);
    }

    public synchronized static Bitmap get(String key) {
        return cache.get(key);
    }
}
