/*
 * A horizontal, centred LinearLayout that inflates the title bar layout and keeps its label, so
 * callers can change the title text through setText.
 */
package com.meldavel.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.R;

public class TitleBar extends LinearLayout {

	private TextView titleTV = null;

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		// A weight sum of 1.0 makes child layout weights fractions of the bar's width.
		setWeightSum(1.0f);
		
		LayoutInflater.from(context).inflate(R.layout.titlebar, this, true);
		
		// The label only exists once the layout has been inflated
		titleTV = (TextView)findViewById(R.id.titlebarlabel);
		
	}

	/**
	 * Relies on titlebarlabel existing in the inflated layout; if it does not, titleTV is null and
	 * this throws.
	 */
	public void setText(String txt) {
		titleTV.setText(txt);
	}
}
