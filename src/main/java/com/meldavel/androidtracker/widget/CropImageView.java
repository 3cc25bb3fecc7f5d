package com.meldavel.androidtracker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay laid over the photo being cropped: everything outside the selection rectangle is
 * dimmed and the rectangle gets a white border. The capture screen moves the rectangle with
 * SetRectValues as the user drags it.
 */
public class CropImageView extends View {

    private final Rect mRect = new Rect();
    private final Paint mShadePaint = new Paint();
    private final Paint mBorderPaint = new Paint();

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShadePaint.setColor(0x99000000);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(3f);
    }

    /**
     * Sets the selection in this view's pixels (left, top, right, bottom) and redraws.
     */
    public void SetRectValues(int left, int top, int right, int bottom) {
        mRect.set(left, top, right, bottom);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();

        // Four bands around the selection: above, below, left and right of it.
        canvas.drawRect(0, 0, w, mRect.top, mShadePaint);
        canvas.drawRect(0, mRect.bottom, w, h, mShadePaint);
        canvas.drawRect(0, mRect.top, mRect.left, mRect.bottom, mShadePaint);
        canvas.drawRect(mRect.right, mRect.top, w, mRect.bottom, mShadePaint);

        canvas.drawRect(mRect, mBorderPaint);
    }
}
