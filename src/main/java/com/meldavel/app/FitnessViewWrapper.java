/*
 * Wraps one list row view and fills it from a FitnessListItem, showing one of three layouts in the
 * same row: a message, a cardio entry or a strength entry. Each label is found by id on first use
 * and cached, so a reused row skips later lookups. populateFrom hides the other layouts before it
 * shows the chosen one.
 */
package com.meldavel.app;

import android.view.View;
import android.widget.TextView;

import com.meldavel.androidtracker.R;

public class FitnessViewWrapper {
	View base;
	TextView fitnessNameLabel = null;
	TextView fitnessMinuteLabel = null;
	TextView fitnessCalorieLabel = null;
	
	TextView fitnessSetLabel = null;
	TextView fitnessRepLabel = null;
	TextView fitnessWeightLabel = null;
	
	TextView fitnessMessageLabel = null;
	
	FitnessViewWrapper(View base) {
        this.base = base;
    }

	/**
	 * Order matters: the cardio and strength layouts share the name label, so hiding must come
	 * before showing, or hiding the other layout would turn the name off again.
	 */
	void populateFrom(FitnessListItem fli) {
		int typeFlag = fli.getType();
		
		// Type 0 = message
		// Type 1 = cardio
		// Any other type = strength
		
		if (typeFlag == 0) {
			
			hideCardioCell();
			hideStrengthCell();
			showMessageCell();
			
			// A message row uses the exercise name field as its text.
			getMessageLabel().setText(fli.getExerciseName());
			
		} else if (typeFlag == 1) {
		
			hideMessageCell();
			hideStrengthCell();
			showCardioCell();
			
			getNameLabel().setText(fli.getExerciseName());
			// For 30 minutes and 250 calories the labels read "30 minutes" and "250 calories
			// burned".
			getMinuteLabel().setText(Integer.toString(fli.getMinutes())+" minutes");
			getCalorieLabel().setText(Integer.toString(fli.getCaloriesBurned())+" calories burned");
			
		} else {
		
			// Any type other than 0 or 1, negative values included, takes this strength layout.
			hideMessageCell();
			hideCardioCell();
			showStrengthCell();
            
            getNameLabel().setText(fli.getExerciseName());
            getSetLabel().setText("Sets: "+fli.getSets());
            getRepLabel().setText("Reps: "+fli.getReps());
            getWeightLabel().setText("Weight: "+fli.getWeight());
        }
    }
	
	/**
	 * The cardio and strength layouts both use this label.
	 */
	public TextView getNameLabel() {
        if (fitnessNameLabel == null) {
        	fitnessNameLabel = (TextView) base.findViewById(R.id.fitnesslistnamelabel);
        }
        
        return fitnessNameLabel;
    }
    
    public TextView getMinuteLabel() {
        if (fitnessMinuteLabel == null) {
        	fitnessMinuteLabel = (TextView) base.findViewById(R.id.fitnesslistminutelabel);
        }        
        return fitnessMinuteLabel;
    }
    
    public TextView getCalorieLabel() {
        if (fitnessCalorieLabel == null) {
        	fitnessCalorieLabel = (TextView) base.findViewById(R.id.fitnesslistcalorielabel);
        }        
        return fitnessCalorieLabel;
    }
    
    public TextView getSetLabel() {
        if (fitnessSetLabel == null) {
        	fitnessSetLabel = (TextView) base.findViewById(R.id.fitnesslistsetlabel);
        }        
        return fitnessSetLabel;
    }
    
    public TextView getRepLabel() {
        if (fitnessRepLabel == null) {
        	fitnessRepLabel = (TextView) base.findViewById(R.id.fitnesslistreplabel);
        }        
        return fitnessRepLabel;
    }
    
    public TextView getWeightLabel() {
        if (fitnessWeightLabel == null) {
        	fitnessWeightLabel= (TextView) base.findViewById(R.id.fitnesslistweightlabel);
        }        
        return fitnessWeightLabel;
    }
    
    public TextView getMessageLabel() {
        if (fitnessMessageLabel == null) {
        	fitnessMessageLabel= (TextView) base.findViewById(R.id.fitnesslistmessagelabel);
        }        
        return fitnessMessageLabel;
    }
    
    private void showCardioCell() {
    	getNameLabel().setVisibility(View.VISIBLE);
    	getMinuteLabel().setVisibility(View.VISIBLE);
    	getCalorieLabel().setVisibility(View.VISIBLE);
    }
    private void hideCardioCell() {
    	getNameLabel().setVisibility(View.GONE);
    	getMinuteLabel().setVisibility(View.GONE);
    	getCalorieLabel().setVisibility(View.GONE);
    }
    private void showStrengthCell() {
    	getNameLabel().setVisibility(View.VISIBLE);
    	getSetLabel().setVisibility(View.VISIBLE);
    	getRepLabel().setVisibility(View.VISIBLE);
    	getWeightLabel().setVisibility(View.VISIBLE);
    }
    private void hideStrengthCell() {
    	getNameLabel().setVisibility(View.GONE);
    	getSetLabel().setVisibility(View.GONE);
    	getRepLabel().setVisibility(View.GONE);
    	getWeightLabel().setVisibility(View.GONE);
    }
    /**
     * The message layout is only the message label, so showing or hiding it never touches the name
     * label.
     */
    private void showMessageCell() {
    	getMessageLabel().setVisibility(View.VISIBLE);
    }
    private void hideMessageCell() {
    	getMessageLabel().setVisibility(View.GONE);
    }
    
}
