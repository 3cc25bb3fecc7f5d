/*
 * Draws the view's text through a StaticLayout that wraps it to the full view width and centers
 * each line from the top-left, in place of the normal TextView drawing. SetPaintColor changes the
 * view's own paint color and redraws.
 */
package com.meldavel.androidtracker.extensions.pep;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextFillView extends AppCompatTextView {
	
	private TextPaint mPaint;
	Rect mTextBounds;
	Context mContext;

	int miPaint;
	
	public TextFillView(Context context, AttributeSet attrs){
		super(context, attrs);
		
		mContext = context;
		mPaint = new TextPaint();
		// The TextPaint created above is replaced by the view's own paint, so color changes here
		// reach the paint the TextView itself uses.
		mPaint = getPaint();
		mTextBounds = new Rect();

		miPaint = getPaint().getColor();
	}
	
	public void SetPaintColor(int iPaint)
	{
		miPaint = iPaint;
		
		mPaint.setColor(miPaint);
		
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas){
		// Draw the text centered across the view width
		StaticLayout mStaticLayout = new StaticLayout(getText().toString(), mPaint, (super.getWidth()),
				Layout.Alignment.ALIGN_CENTER, 1.0F, 1.0F, false);                            

		canvas.save();

		canvas.translate(0, 0);

		mStaticLayout.draw(canvas);
		canvas.restore();
	}

}
