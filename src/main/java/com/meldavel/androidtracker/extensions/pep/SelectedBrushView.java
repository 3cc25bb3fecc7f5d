/*
 * Draws a brush preview: a thin black ring sized from the view width, with a centered dot whose
 * diameter is the stroke width and whose fill is the brush color. A released touch flips an erase
 * flag, which replaces the fill with a thick diagonal line across the ring and is reported to an
 * optional listener. The size saved by onSizeChanged drives both the drawing and the touch test.
 */
package com.meldavel.androidtracker.extensions.pep;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.meldavel.androidtracker.listeners.OnEraseModeChangedListener;

public class SelectedBrushView extends View
{
		private Paint mBorderPaint;
		private Paint mSelectedPaint;
		private Paint mSelectedPaintBorder;

		private OnEraseModeChangedListener mListener;

		/**
		 * Diameter of the preview dot; onDraw uses half of it, cut to an int, as the radius.
		 */
		private float mStrokeWidth;
		
		private int					miViewHeight;
		private int					miViewWidth;
		
		private boolean				mbEraseMode;

		public SelectedBrushView(Context c, AttributeSet attrs){
			super(c, attrs);
			mBorderPaint = new Paint();
			
			mBorderPaint.setAntiAlias(true);
			mBorderPaint.setStyle(Paint.Style.STROKE);
			mBorderPaint.setColor(Color.BLACK);
			mBorderPaint.setStrokeCap(Paint.Cap.ROUND);
			mBorderPaint.setStrokeWidth(1F);
			
			mSelectedPaint = new Paint();
			mSelectedPaint.setAntiAlias(true);
			mSelectedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			mSelectedPaint.setColor(Color.BLACK);
			mSelectedPaint.setStrokeCap(Paint.Cap.ROUND);
			mSelectedPaint.setStrokeWidth(1F);
			
			mSelectedPaintBorder = new Paint();
			mSelectedPaintBorder.setAntiAlias(true);
			mSelectedPaintBorder.setStyle(Paint.Style.STROKE);
			mSelectedPaintBorder.setColor(Color.BLACK);
			mSelectedPaintBorder.setStrokeCap(Paint.Cap.ROUND);
			mSelectedPaintBorder.setStrokeWidth(1F);
			
			mListener = null;
			
			mStrokeWidth = 1F;
			
			miViewHeight = 0;
			miViewWidth = 0;
			
			mbEraseMode = false;
		}

		public void setListener(OnEraseModeChangedListener l){
			mListener = l;
		}

		public void setStrokeWidth(float width){
			mStrokeWidth = width;
			this.invalidate();
		}
		
		public void setBrushColor(int color){
			mSelectedPaint.setColor(color);
			this.invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas){
			super.onDraw(canvas);
			// Draw the circle  
			
			canvas.drawCircle((miViewWidth -10)/2, miViewHeight/2, (miViewWidth-10)/2, mBorderPaint);
			
			canvas.drawCircle((miViewWidth -10)/2, miViewHeight/2, (int)(mStrokeWidth/2), mSelectedPaintBorder);
			
			if(mbEraseMode)
			{
				// The ring paint is borrowed for the line at 10 pixels and set back to 1
				// afterwards, or the next frame's ring would come out 10 pixels thick.
				mBorderPaint.setStrokeWidth(10.0F);
				
				// The ends lie on the ring at 135 and 315 degrees, with y flipped for the screen.
				// A 110 by 120 view has radius 50, so x runs from 15 to 85 and y from 25 to 95,
				// which draws the line from top left to bottom right.
				int iXStart = (int)(((miViewWidth - 10)/2)*Math.cos(Math.toRadians(135)))+((miViewWidth - 10)/2);
				int iXEnd =  (int)(((miViewWidth - 10)/2)*Math.cos(Math.toRadians(315)))+((miViewWidth - 10)/2);
				
				int iYStart = (miViewHeight/2)-(int)(((miViewWidth - 10)/2)*Math.sin(Math.toRadians(135)));
				int iYEnd = (miViewHeight/2)-(int)(((miViewWidth - 10)/2)*Math.sin(Math.toRadians(315)));
				
				//Draw X delete option here...
				canvas.drawLine(iXStart, iYStart, iXEnd, iYEnd, mBorderPaint);
				
				mBorderPaint.setStrokeWidth(1.0F);
				
			}
			else
			{
				canvas.drawCircle((miViewWidth -10)/2, miViewHeight/2, (int)(mStrokeWidth/2), mSelectedPaint);
			}
		}
		

		@Override
		protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
			super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
			miViewWidth = newWidth;
			miViewHeight = newHeight;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event){
			
			if(event.getAction() == MotionEvent.ACTION_UP) {
				
				float fY = event.getY();
				
				// This is the span of a square as tall as the view is wide, centered vertically; a
				// 100 by 140 view gives 20 to 120. A view wider than it is tall fails the check
				// and ignores the release.
				int iTopY = (miViewHeight/2)-(miViewWidth/2);
				int iBottomY = iTopY + (miViewWidth);
				
				if(iTopY >= 0 && iBottomY <= miViewHeight)
				{
					// Toggle erase mode only when the touch falls within the circle's vertical span
					if(fY >= iTopY && fY <= iBottomY)
					{
						if(mbEraseMode)
						{
							mbEraseMode = false;
						}
						else
						{
							mbEraseMode = true;
						}
					}
					
					// The listener is called after any release that passes the fit check, even
					// when the touch was outside the span and the flag did not change.
					if(mListener != null)
					{
						mListener.EraseModeChanged(mbEraseMode);
					}
					
					this.invalidate();
				}
			}
			// Returning true for every event keeps the rest of the gesture, including ACTION_UP,
			// coming to this view.
			return true;
		}
	}
