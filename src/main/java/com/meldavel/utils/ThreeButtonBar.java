/*
 * A horizontal LinearLayout, centred with a weight sum of 1, that inflates the three-button bar
 * layout into itself when declared in XML. It finds the left, middle and right buttons by id,
 * makes each clickable and visible, and attaches a click listener.
 */
package com.meldavel.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.meldavel.androidtracker.R;

public class ThreeButtonBar extends LinearLayout {

	private static final String TAG = "ThreeButtonBar";

	public ThreeButtonBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		// With a weight sum of 1.0, each child's layout_weight in threebuttonbar reads as a
		// fraction of the bar's width.
		setWeightSum(1.0f);
		
		// The buttons can only be found after this inflation attaches them to the bar.
		LayoutInflater.from(context).inflate(R.layout.threebuttonbar, this, true);
		
		// btn_left and btn_right must be ImageButtons and btn_middle a Button, or the casts throw.
		ImageButton btnLeft = (ImageButton)findViewById(R.id.btn_left);
		btnLeft.setClickable(true);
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
	}

}
