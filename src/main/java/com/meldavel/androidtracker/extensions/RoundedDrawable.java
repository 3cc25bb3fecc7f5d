/*
 * Paints a bitmap through a BitmapShader inside a circle. onBoundsChange rebuilds the shader's
 * matrix for the new bounds, and draw fills the largest circle that fits those bounds using the
 * shader, so the drawable needs its bounds set before it draws the fitted image. Alpha and colour
 * filter changes go to the one shared paint and trigger a redraw.
 */
package com.meldavel.androidtracker.extensions;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cut to a circle (profile pictures). The bitmap is scaled to cover the bounds,
 * centred, and kept unchanged so getSourceBitmap can hand it back.
 */
public class RoundedDrawable extends Drawable {
    private final Bitmap mBitmap;
    private final Paint mPaint;
    private final BitmapShader mShader;

    public RoundedDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        // CLAMP repeats the bitmap's edge pixels wherever the shader is sampled outside the
        // bitmap.
        mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setShader(mShader);
    }

    public Bitmap getSourceBitmap() {
        return mBitmap;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Scale so the shorter side of the bitmap fills the bounds, then centre it.
        float scale = Math.max((float) bounds.width() / mBitmap.getWidth(),
                (float) bounds.height() / mBitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Example: bounds 0,0,100,100 and a 200×100 bitmap give scale max(0.5, 1) = 1 and a shift
        // of (100 − 200)/2 = −50 in x and 0 in y, so the middle 100 columns show.
        matrix.postTranslate(bounds.left + (bounds.width() - mBitmap.getWidth() * scale) / 2f,
                bounds.top + (bounds.height() - mBitmap.getHeight() * scale) / 2f);
        mShader.setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The radius comes from the shorter side, so on non-square bounds the circle is centred
        // and the rest stays empty.
        float radius = Math.min(b.width(), b.height()) / 2f;
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        // The paint is reused by draw, so a redraw is requested for the new alpha to show.
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Everything outside the circle and along its anti-aliased edge is transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
