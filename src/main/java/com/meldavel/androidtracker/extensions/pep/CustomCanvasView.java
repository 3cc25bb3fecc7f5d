package com.meldavel.androidtracker.extensions.pep;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Transparent drawing layer over the photo. Finger strokes are drawn with the current brush width
 * and colour into a bitmap the size of the view; in erase mode strokes clear what was drawn
 * instead. While disabled it ignores touches but keeps showing its strokes.
 */
public class CustomCanvasView extends View
{
	private Paint mPaint;
	private Path mPath;
	private Bitmap mBitmap;
	private Canvas mBitmapCanvas;

	private float mfLastX;
	private float mfLastY;

	public CustomCanvasView(Context c, AttributeSet attrs){
		super(c, attrs);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setColor(Color.BLACK);
		mPaint.setStrokeWidth(1F);

		mPath = new Path();
	}

	public void setPaintSize(float size){
		mPaint.setStrokeWidth(size);
	}

	public void setPaintColor(int color){
		mPaint.setColor(color);
	}

	/** Later strokes clear the drawing under them. */
	public void DoEraseMode(){
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	/** Later strokes draw in the brush colour again. */
	public void FinishedErasing(){
		mPaint.setXfermode(null);
	}

	@Override
	protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
		if (newWidth <= 0 || newHeight <= 0) return;

		// The strokes made so far are carried over to the new bitmap.
		Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		Canvas newCanvas = new Canvas(newBitmap);
		if (mBitmap != null)
		{
			newCanvas.drawBitmap(mBitmap, 0, 0, null);
			mBitmap.recycle();
		}
		mBitmap = newBitmap;
		mBitmapCanvas = newCanvas;
	}

	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if (mBitmap != null)
		{
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		if (!isEnabled() || mBitmapCanvas == null)
		{
			return false;
		}

		float fX = event.getX();
		float fY = event.getY();

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				mPath.reset();
				mPath.moveTo(fX, fY);
				// A tap with no movement still leaves a dot.
				mPath.lineTo(fX + 0.1F, fY);
				break;
			case MotionEvent.ACTION_MOVE:
				// Smooths the stroke through the midpoints of the touch samples.
				mPath.quadTo(mfLastX, mfLastY, (fX + mfLastX) / 2, (fY + mfLastY) / 2);
				break;
			case MotionEvent.ACTION_UP:
				mPath.lineTo(fX, fY);
				break;
			default:
				return true;
		}

		mBitmapCanvas.drawPath(mPath, mPaint);
		if (event.getAction() != MotionEvent.ACTION_DOWN)
		{
			// Each segment is drawn once; the next one starts where this one ended.
			mPath.reset();
			mPath.moveTo((fX + mfLastX) / 2, (fY + mfLastY) / 2);
		}
		mfLastX = fX;
		mfLastY = fY;
		this.invalidate();
		return true;
	}
}
