/*
 * A RelativeLayout that inflates the title bar layout with a left-edge button and keeps references
 * to its label and button. setText changes the title.
 */
package com.meldavel.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.R;

public class TitleBarLeftButton extends RelativeLayout {

	private TextView 		titleTV 		= null;
	private ImageButton		leftEdgeButton	= null;

	public TitleBarLeftButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.titlebarleftbutton, this, true);
		
		titleTV = (TextView)findViewById(R.id.titlebarlabel);
		leftEdgeButton = (ImageButton)findViewById(R.id.btn_left_edge);

	}

	/**
	 * titleTV comes from the constructor's lookup, so titlebarleftbutton must contain a TextView
	 * with the id titlebarlabel.
	 */
	public void setText(String txt) {
		titleTV.setText(txt);
	}
	
}
