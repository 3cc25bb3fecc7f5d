package com.meldavel.androidtracker.extensions.pep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Strip that holds the brush size picker. A touch anywhere on the strip, its padding included,
 * goes to the BrushSizeView inside it, moved into that view's coordinates.
 */
public class BrushSizeLinearLayout extends LinearLayout {

	public BrushSizeLinearLayout(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event){
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child instanceof BrushSizeView)
			{
				MotionEvent childEvent = MotionEvent.obtain(event);
				childEvent.offsetLocation(-child.getLeft(), -child.getTop());
				child.onTouchEvent(childEvent);
				childEvent.recycle();
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
