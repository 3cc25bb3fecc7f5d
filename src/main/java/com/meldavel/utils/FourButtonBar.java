/*
 * A RelativeLayout that inflates the four-button bar layout into itself when declared in a layout
 * file. It finds the left, middle, right and right-edge buttons by id, then makes each clickable
 * and visible and attaches a click listener.
 */
package com.meldavel.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.meldavel.androidtracker.R;

public class FourButtonBar extends RelativeLayout {

	private static final String TAG = "FourButtonBar";
	
	public FourButtonBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Inflation attaches the bar's views to this layout, and only after it can findViewById
		// see the buttons.
		LayoutInflater.from(context).inflate(R.layout.fourbuttonbar, this, true);
		
		// fourbuttonbar must give these ids the cast types: ImageButton for left, right and right
		// edge, and Button for middle. Otherwise the cast or the next call throws.
		ImageButton btnLeft = (ImageButton)findViewById(R.id.btn_left);
		btnLeft.setClickable(true);
		// Forcing VISIBLE overrides any visibility set in the layout XML.
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});

		Button btnMiddle = (Button)findViewById(R.id.btn_middle);
		btnMiddle.setClickable(true);
		btnMiddle.setVisibility(View.VISIBLE);
		btnMiddle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});

		ImageButton btnRight = (ImageButton)findViewById(R.id.btn_right);
		btnRight.setClickable(true);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		ImageButton btnRightEdge = (ImageButton)findViewById(R.id.btn_right_edge);
		btnRightEdge.setClickable(true);
		btnRightEdge.setVisibility(View.VISIBLE);
		btnRightEdge.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});

	}
	
}
