/*
 * A custom RelativeLayout that inflates the five-button bar layout into itself when it is built
 * from a layout file. The constructor takes the (Context, AttributeSet) pair that the layout
 * inflater passes. It looks up each of the five buttons by id, makes it clickable and visible, and
 * gives it its own click listener.
 */
package com.meldavel.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.meldavel.androidtracker.R;

public class FiveButtonBar extends RelativeLayout {

	private static final String TAG = "FiveButtonBar";
	
	public FiveButtonBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Passing this as the root with attachToRoot true puts the layout's views directly under
		// this RelativeLayout. That must happen before the findViewById calls below, which can
		// only find the buttons once they are children.
		LayoutInflater.from(context).inflate(R.layout.fivebuttonbar, this, true);
		
		// The casts need btn_left, btn_right and both edge ids to be ImageButtons and btn_middle
		// to be a Button in fivebuttonbar. A mismatch throws ClassCastException, and a missing id
		// gives null and a NullPointerException on the next line.
		ImageButton btnLeft = (ImageButton)findViewById(R.id.btn_left);
		btnLeft.setClickable(true);
		// VISIBLE here overrides whatever visibility the layout XML gives each button.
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
		
		ImageButton btnLeftEdge = (ImageButton)findViewById(R.id.btn_left_edge);
		btnLeftEdge.setClickable(true);
		btnLeftEdge.setVisibility(View.VISIBLE);
		btnLeftEdge.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A press is written to the debug log under TAG.
				Log.d(TAG, "left edge button pressed");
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
