package com.meldavel.androidtracker.extensions.pep;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.meldavel.androidtracker.listeners.OnBrushSizeChangedListener;

/**
 * Brush width ramp: a wedge that widens from the smallest brush at the left to the largest, the
 * view's height, at the right. Touching or dragging along it picks the width under the finger,
 * marks it with a dot of that width and reports it to the listener.
 */
public class BrushSizeView extends View
{
	private Paint mRampPaint;
	private Paint mMarkPaint;
	private Path mRampPath;

	private OnBrushSizeChangedListener mListener;
	private BrushSizeLinearLayout mLayout;

	/** Smallest brush width in pixels, at the left end of the ramp. */
	private float mfMinSize;
	private float mfDensity;
	/** X of the last pick, or -1 before the first one. */
	private float mfPickedX;

	/**
	 * iMinSize is the smallest brush width in dp; the activity's screen density turns it into
	 * pixels. The strip the view is added to passes every touch on it to this view and bounds
	 * the largest brush.
	 */
	public BrushSizeView(Context c, int iMinSize, OnBrushSizeChangedListener l, BrushSizeLinearLayout layout, Activity activity){
		super(c);
		mListener = l;
		mLayout = layout;
		mfDensity = activity.getResources().getDisplayMetrics().density;
		mfMinSize = iMinSize * mfDensity;
		mfPickedX = -1;

		mRampPaint = new Paint();
		mRampPaint.setAntiAlias(true);
		mRampPaint.setStyle(Paint.Style.FILL);
		mRampPaint.setColor(Color.LTGRAY);

		mMarkPaint = new Paint();
		mMarkPaint.setAntiAlias(true);
		mMarkPaint.setStyle(Paint.Style.FILL);
		mMarkPaint.setColor(Color.BLACK);

		mRampPath = new Path();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// As wide as the strip allows it; tall enough for a 40dp brush unless told otherwise.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize((int)(40 * mfDensity), heightMeasureSpec));
	}

	/** Largest brush width: what fits in both this view and the strip's inner height. */
	private float getMaxSize(){
		int iStripHeight = mLayout.getHeight() - mLayout.getPaddingTop() - mLayout.getPaddingBottom();
		return Math.max(Math.min(getHeight(), iStripHeight), mfMinSize);
	}

	/** Brush width at x: linear from the smallest at the left edge to the largest at the right. */
	private float sizeAt(float x){
		float fFraction = Math.max(0F, Math.min(1F, x / Math.max(1, getWidth())));
		return mfMinSize + (getMaxSize() - mfMinSize) * fFraction;
	}

	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		float fMid = getHeight() / 2F;
		float fMax = getMaxSize();

		mRampPath.reset();
		mRampPath.moveTo(0, fMid - mfMinSize / 2);
		mRampPath.lineTo(getWidth(), fMid - fMax / 2);
		mRampPath.lineTo(getWidth(), fMid + fMax / 2);
		mRampPath.lineTo(0, fMid + mfMinSize / 2);
		mRampPath.close();
		canvas.drawPath(mRampPath, mRampPaint);

		if (mfPickedX >= 0)
		{
			canvas.drawCircle(mfPickedX, fMid, sizeAt(mfPickedX) / 2, mMarkPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		int iAction = event.getAction();
		if (iAction == MotionEvent.ACTION_DOWN || iAction == MotionEvent.ACTION_MOVE || iAction == MotionEvent.ACTION_UP)
		{
			mfPickedX = Math.max(0F, Math.min(getWidth(), event.getX()));
			if (mListener != null)
			{
				mListener.brushSizeChanged(sizeAt(mfPickedX));
			}
			this.invalidate();
		}
		return true;
	}
}
