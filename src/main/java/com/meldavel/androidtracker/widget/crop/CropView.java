/*
 * Displays a bitmap through a crop frame, keeping its whole placement in one Matrix that maps
 * bitmap pixels to view coordinates. fitImage derives the frame from the view size and shape and
 * resets the matrix so the image just covers the frame. It runs on every shape, bitmap or size
 * change, so any pan or zoom is lost then. Touch pans by translating the matrix and the scale
 * detector zooms around the fingers, each step followed by keepFrameCovered. onDraw paints with
 * the same matrix, and crop() inverts it to find the pixels under the frame.
 */
package com.meldavel.androidtracker.widget.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows a bitmap under a crop frame; the user pans it with one finger and zooms it with two. The
 * image always covers the frame. Crop shape 2 makes the whole view the frame; any other shape is
 * a centred square with the outside dimmed. crop() returns the part of the bitmap in the frame.
 */
public class CropView extends View {

    /**
     * Zoom ceiling relative to the fitted scale: with a fitted scale of 0.5 the pinch can grow the
     * image to 2.5 at most.
     */
    private static final float MAX_ZOOM = 5f;

    private Bitmap mBitmap;
    private int miCropShape = 1;
    /**
     * Sole record of pan and zoom, read by onDraw and inverted by crop, so those two always agree.
     */
    private final Matrix mMatrix = new Matrix();
    /**
     * Current uniform scale, kept beside the matrix because the clamp in onScale needs it; it must
     * change whenever the matrix is scaled.
     */
    private float mfScale = 1f;
    /**
     * Cover scale set by fitImage, the floor for pinching out, so the image can never shrink
     * smaller than the frame.
     */
    private float mfMinScale = 1f;
    /**
     * Last pointer position, the base for each pan delta.
     */
    private float mfLastX, mfLastY;
    /**
     * Frame in view coordinates, empty until the view has a size.
     */
    private final RectF mFrame = new RectF();

    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mShadePaint = new Paint();
    private final Paint mBorderPaint = new Paint();
    private final ScaleGestureDetector mScaleDetector;

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShadePaint.setColor(0x99000000);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the frame edge, so half of it falls inside the frame.
        mBorderPaint.setStrokeWidth(3f);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the requested scale to [min, 5 × min]: with min 0.5, scale 2.4 and a
                // gesture factor of 1.5, 3.6 is cut to 2.5.
                float newScale = Math.max(mfMinScale, Math.min(mfMinScale * MAX_ZOOM, mfScale * detector.getScaleFactor()));
                // Only the ratio actually left after clamping is applied, so the matrix and
                // mfScale stay in step (2.5 / 2.4 ≈ 1.04 above).
                float factor = newScale / mfScale;
                mfScale = newScale;
                // Scaling about the focus keeps the point under the fingers still; zooming out can
                // pull an edge inside the frame, which the next call undoes.
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepFrameCovered();
                invalidate();
                // Returning true makes the detector measure the next factor from this point.
                return true;
            }
        });
    }

    public void setCropShape(int shape) {
        miCropShape = shape;
        fitImage();
    }

    public void setImageBitmap(Bitmap bm) {
        mBitmap = bm;
        fitImage();
    }

    /**
     * Returns a new bitmap of the image under the frame, or null when there is no image.
     */
    public Bitmap crop() {
        // Also null before layout, while the frame is still empty.
        if (mBitmap == null || mFrame.isEmpty()) return null;
        Matrix inverse = new Matrix();
        mMatrix.invert(inverse);
        RectF src = new RectF(mFrame);
        // Maps the frame back into bitmap pixels: with scale 2 and translation (-100, 0), a frame
        // from x 0 to 400 becomes x 50 to 250.
        inverse.mapRect(src);

        // Rounding can land a pixel past the bitmap, so each edge is clamped to its bounds.
        int left = Math.max(0, Math.round(src.left));
        int top = Math.max(0, Math.round(src.top));
        int right = Math.min(mBitmap.getWidth(), Math.round(src.right));
        int bottom = Math.min(mBitmap.getHeight(), Math.round(src.bottom));
        // Nothing is left after clamping.
        if (right <= left || bottom <= top) return null;
        return Bitmap.createBitmap(mBitmap, left, top, right - left, bottom - top);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Places the frame and scales the image to just cover it, centred. */
    private void fitImage() {
        int w = getWidth();
        int h = getHeight();
        // Shape 2 takes the whole view as the frame.
        if (miCropShape == 2) {
            mFrame.set(0, 0, w, h);
        } else {
            // A 1080×1920 view gives side 1080 and frame (0, 420)–(1080, 1500).
            float side = Math.min(w, h);
            mFrame.set((w - side) / 2f, (h - side) / 2f, (w + side) / 2f, (h + side) / 2f);
        }

        // Reset even without a bitmap, so an old pan or zoom never survives a refit.
        mMatrix.reset();
        if (mBitmap != null && !mFrame.isEmpty()) {
            // The larger ratio makes both sides cover the frame: a 2000×1000 bitmap in a 1080
            // square gets max(0.54, 1.08) = 1.08, i.e. 2160×1080.
            mfScale = Math.max(mFrame.width() / mBitmap.getWidth(), mFrame.height() / mBitmap.getHeight());
            mfMinScale = mfScale;
            mMatrix.postScale(mfScale, mfScale);
            // Centres the scaled image on the frame: tx = 540 − 1080 = −540 and ty = 960 − 540 =
            // 420 for the example above.
            mMatrix.postTranslate(mFrame.centerX() - mBitmap.getWidth() * mfScale / 2f,
                    mFrame.centerY() - mBitmap.getHeight() * mfScale / 2f);
        }
        invalidate();
    }

    /** Moves the image back so no edge of it lies inside the frame. */
    private void keepFrameCovered() {
        if (mBitmap == null) return;
        RectF img = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        // Image bounds in view coordinates.
        mMatrix.mapRect(img);
        float dx = 0, dy = 0;
        // The scale never drops below the cover scale, so the image is at least as wide as the
        // frame and only one side can need moving: a left edge at 30 with the frame at 0 gives dx
        // −30.
        if (img.left > mFrame.left) dx = mFrame.left - img.left;
        else if (img.right < mFrame.right) dx = mFrame.right - img.right;
        if (img.top > mFrame.top) dy = mFrame.top - img.top;
        else if (img.bottom < mFrame.bottom) dy = mFrame.bottom - img.bottom;
        mMatrix.postTranslate(dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a bitmap the touch is not consumed.
        if (mBitmap == null) return false;
        // The detector sees every event first, so isInProgress is current when ACTION_MOVE is
        // handled.
        mScaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mfLastX = event.getX();
                mfLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Pan restarts from the finger that stays, so the image does not jump.
                int keep = (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0) ? 1 : 0;
                mfLastX = event.getX(keep);
                mfLastY = event.getY(keep);
                break;
            case MotionEvent.ACTION_MOVE:
                // No panning during a pinch, but the last position is still updated below, so
                // panning resumes without a jump.
                if (!mScaleDetector.isInProgress()) {
                    mMatrix.postTranslate(event.getX() - mfLastX, event.getY() - mfLastY);
                    keepFrameCovered();
                    invalidate();
                }
                mfLastX = event.getX();
                mfLastY = event.getY();
                break;
        }
        // Consuming ACTION_DOWN is what keeps later events of the gesture coming here.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) return;
        // Drawn with the same matrix crop() inverts, so the pixels shown inside the frame are the
        // ones returned.
        canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);

        if (miCropShape != 2) {
            int w = getWidth();
            int h = getHeight();
            // Four bands around the frame; the side bands span only the frame's height so no area
            // is dimmed twice.
            canvas.drawRect(0, 0, w, mFrame.top, mShadePaint);
            canvas.drawRect(0, mFrame.bottom, w, h, mShadePaint);
            canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mShadePaint);
            canvas.drawRect(mFrame.right, mFrame.top, w, mFrame.bottom, mShadePaint);
            canvas.drawRect(mFrame, mBorderPaint);
        }
    }
}
