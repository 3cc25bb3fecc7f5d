package com.meldavel.androidtracker.extensions.pep;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.meldavel.androidtracker.listeners.OnBrushColorChangedListener;

/**
 * Colour bar: black, the hues, then white, blended left to right. Touching or dragging along it
 * picks the colour under the finger, marks the spot and reports the colour to the listener.
 */
public class ColorPickerBarView extends View
{
	private static final int[] BAR_COLORS = { Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN,
			Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE };

	private Paint mBarPaint;
	private Paint mMarkPaint;

	private OnBrushColorChangedListener mListener;

	/** X of the last pick, or -1 before the first one. */
	private float mfPickedX;

	public ColorPickerBarView(Context c, AttributeSet attrs){
		super(c, attrs);
		mBarPaint = new Paint();
		mBarPaint.setStyle(Paint.Style.FILL);

		mMarkPaint = new Paint();
		mMarkPaint.setAntiAlias(true);
		mMarkPaint.setStyle(Paint.Style.STROKE);
		mMarkPaint.setColor(Color.DKGRAY);
		mMarkPaint.setStrokeWidth(4F);

		mListener = null;
		mfPickedX = -1;
	}

	public void setListener(OnBrushColorChangedListener l){
		mListener = l;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// As wide as allowed; 36dp tall unless told otherwise.
		int iHeight = (int)(36 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(iHeight, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
		mBarPaint.setShader(new LinearGradient(0, 0, newWidth, 0, BAR_COLORS, null, Shader.TileMode.CLAMP));
	}

	/** The colour the gradient has at x: a blend of the two bar colours either side of it. */
	private int colorAt(float x){
		float fPos = Math.max(0F, Math.min(1F, x / Math.max(1, getWidth()))) * (BAR_COLORS.length - 1);
		int iIndex = Math.min((int) fPos, BAR_COLORS.length - 2);
		float fMix = fPos - iIndex;
		int c1 = BAR_COLORS[iIndex];
		int c2 = BAR_COLORS[iIndex + 1];
		return Color.rgb(
				Math.round(Color.red(c1) + (Color.red(c2) - Color.red(c1)) * fMix),
				Math.round(Color.green(c1) + (Color.green(c2) - Color.green(c1)) * fMix),
				Math.round(Color.blue(c1) + (Color.blue(c2) - Color.blue(c1)) * fMix));
	}

	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		canvas.drawRect(0, 0, getWidth(), getHeight(), mBarPaint);

		if (mfPickedX >= 0)
		{
			canvas.drawRect(mfPickedX - 4, 2, mfPickedX + 4, getHeight() - 2, mMarkPaint);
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
				mListener.brushColorChanged(colorAt(mfPickedX));
			}
			this.invalidate();
		}
		return true;
	}
}
