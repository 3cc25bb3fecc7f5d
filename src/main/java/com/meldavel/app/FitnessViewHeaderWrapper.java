/*
 * Wraps a list header row and sets its name label, finding the label on first use and caching it.
 */
package com.meldavel.app;

import android.view.View;
import android.widget.TextView;

import com.meldavel.androidtracker.R;

public class FitnessViewHeaderWrapper {
	View base;
	TextView nameLabel = null;
	private static final String TAG = "FitnessViewHeaderWrapper";
	
	FitnessViewHeaderWrapper(View base) {
        this.base = base;
    }

	void populateFrom(String name ) {
		getNameLabel().setText(name);
    }
  
    TextView getNameLabel() {
        if (nameLabel == null) {
            nameLabel = (TextView) base.findViewById(R.id.fitnesslistheadernamelabel);
        }
        
        return nameLabel;
    }
    
}
