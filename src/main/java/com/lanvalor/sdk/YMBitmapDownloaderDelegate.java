package com.lanvalor.sdk;

import android.graphics.Bitmap;

/**
 * Told when a BitmapDownloadTask ends, with the image (null when it could not be loaded).
 */
interface YMBitmapDownloaderDelegate {

    void downloadCompleted(Bitmap bitmap);
}
