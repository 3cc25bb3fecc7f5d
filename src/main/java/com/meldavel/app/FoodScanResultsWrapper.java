/*
 * Binds a FoodScannerSearchItem to one row view. The item's description becomes the label text at
 * size 16. A matchRank of 2 instead gets a background that changes with pressed and selected
 * state, plus size 20 text. The label TextView is looked up by id once and then cached.
 */
package com.meldavel.app;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.TextView;

import com.meldavel.androidtracker.R;

public class FoodScanResultsWrapper {
	View base=null;
	TextView descriptionLabel=null;
	
	FoodScanResultsWrapper(View base) {
		this.base=base;
	}
	
	void populateFrom(FoodScannerSearchItem fssi) {
		// Cleared first so a view reused after a rank 2 item loses its highlight.
		base.setBackgroundColor(0);
		getDescriptionLabel().setTextSize(16);
		getDescriptionLabel().setText(fssi.toString());
		// rank 2 marks a full match and gets highlighted
		if(fssi.matchRank==2) {
			StateListDrawable drawable = new StateListDrawable();
			drawable.addState(new int[]{-android.R.attr.state_selected, -android.R.attr.state_pressed},new ColorDrawable(Color.parseColor("#ffffe920")));
			drawable.addState(new int[]{android.R.attr.state_pressed},new ColorDrawable(Color.parseColor("#ffff800d")));
			drawable.addState(new int[]{android.R.attr.state_selected},new ColorDrawable(Color.parseColor("#fff67a00")));
			base.setBackgroundDrawable(drawable);
			getDescriptionLabel().setTextSize(20);
		}
	}
	
	public TextView getDescriptionLabel() {
		if(descriptionLabel==null) {
			descriptionLabel=(TextView)base.findViewById(R.id.text1);
		}
		return(descriptionLabel);
	}

}
