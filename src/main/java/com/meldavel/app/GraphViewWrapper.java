/*
 * Fills one graph legend row from a GraphItem: description, percent text and a color swatch, with
 * each view found once under base and cached.
 */
package com.meldavel.app;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.meldavel.androidtracker.R;

// wrapper class for row views
public class GraphViewWrapper {
	View base;
	View colorView=null;
	TextView descriptionLabel=null;
	TextView valueLabel=null;

	GraphViewWrapper(View base) {
		this.base=base;
	}
	
	void populateFrom(GraphItem gi) {
		getDescriptionLabel().setText(gi.toString());
		getValueLabel().setText(gi.getPercent());
		// Drops the first two characters of color and prefixes "#", so "0xFF8800" becomes
		// "#FF8800"; parseColor throws IllegalArgumentException if the rest is not a valid color.
		getColorView().setBackgroundColor(Color.parseColor("#"+gi.color.substring(2)));	
	}
	public TextView getDescriptionLabel() {
		if(descriptionLabel == null) {
			descriptionLabel =(TextView)base.findViewById(R.id.gi_description);
		}
		return descriptionLabel;
	}
	public TextView getValueLabel() {
		if(valueLabel == null) {
			valueLabel = (TextView)base.findViewById(R.id.gi_value);
		}
		return valueLabel;
	}
	public View getColorView() {
		if(colorView == null) {
			colorView = base.findViewById(R.id.gi_colorview);
		}
		return colorView;
	}
}
