/*
 * Fills one food list row from a FoodListItem: name, servings with unit, calories and a status
 * icon. Each view is found once under base and cached.
 */
package com.meldavel.app;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavel.androidtracker.R;

// wrapper class for row views
public class FoodViewWrapper {
	
	TextView nameLabel=null;
	TextView servingsLabel=null;
	TextView caloriesLabel=null;
	ImageView icon=null;
	View base;
	
	FoodViewWrapper(View base) {
		this.base=base;
	}
	
	void populateFrom(FoodListItem fli) {
		getNameLabel().setText(fli.getName());
		// Float.toString always shows a decimal part, so 2 servings read "2.0" before the unit
		// name; 350 calories read "350 cals".
		getServingsLabel().setText(Float.toString(fli.getNumServing()) + " " + 
									fli.getServingUnitName());
		getCaloriesLabel().setText(Integer.toString(fli.getCalories()) + " cals");
		// Eaten wins over meal plan: an eaten meal-plan item shows the check, and items that are
		// neither get the clear image.
		if(fli.getWasEaten()) {
			getIcon().setImageResource(R.drawable.check);
		} else {
			if(fli.getIsMealPlan()) {
				getIcon().setImageResource(R.drawable.mealplan);
			} else {
				getIcon().setImageResource(R.drawable.clear);
			}
		}
	}
	
	TextView getNameLabel() {
		if ( nameLabel==null) {
			nameLabel=(TextView)base.findViewById(R.id.foodlistnamelabel);
		}
		
		return(nameLabel);
	}
	
	TextView getServingsLabel() {
		if (servingsLabel == null) {
			servingsLabel = (TextView)base.findViewById(R.id.foodlistservinglabel);
		}
			return(servingsLabel);
	}
	
	TextView getCaloriesLabel() {
		if(caloriesLabel==null) {
		caloriesLabel= (TextView)base.findViewById(R.id.foodlistcalorielabel);
		}
		return(caloriesLabel);
	}

	ImageView getIcon() {
		if (icon == null) {
			icon = (ImageView)base.findViewById(R.id.foodlisticon);
		}
		return(icon);
	}

}
