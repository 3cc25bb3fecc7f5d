/*
 * Binds one food row to a FoodListItem, caching the name, serving and calorie TextViews after
 * their first lookup so reused rows skip repeated findViewById calls.
 */
package com.meldavel.androidtracker.models;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavel.androidtracker.R;

public class FoodViewWrapper {
	View base;

    TextView nameLabel = null;
    TextView servingsLabel = null;
    TextView caloriesLabel = null;
    ImageView icon = null;
    CheckBox cbMealPlanEaten;

    public FoodViewWrapper(View base) {
        this.base = base;
    }
    
    public void populateFrom(FoodListItem fli)
    {
        getNameLabel().setText(fli.getName());
        // A serving of 1.5 cup shows as "1.5 cup"; whole numbers keep their decimal, so 2 servings
        // show as "2.0".
        getServingsLabel().setText(Float.toString(fli.getNumServing())+ " " + fli.getServingUnitName());
        getCaloriesLabel().setText(Integer.toString(fli.getCalories())+" cals");
        // The checkbox is looked up again on every call rather than cached like the labels.
        cbMealPlanEaten = (CheckBox) base.findViewById(R.id.cbMealPlanEaten);
        if (fli.getWasEaten())
        {
            cbMealPlanEaten.setChecked(true);
        }
        else
        {
            cbMealPlanEaten.setChecked(false);
        }

        // The checkbox appears only for meal-plan items; GONE also frees its layout space in other
        // rows.
        if (fli.getIsMealPlan())
        {
            cbMealPlanEaten.setVisibility(View.VISIBLE);
        }
        else
        {
            cbMealPlanEaten.setVisibility(View.GONE);
        }
    }

    /**
     * Public, unlike the other two getters, so code outside the package can reach the name label.
     */
    public TextView getNameLabel() {
        if (nameLabel == null) {
            nameLabel = (TextView) base.findViewById(R.id.foodlistnamelabel);
        }
        return (nameLabel);
    }

    TextView getServingsLabel() {
        if (servingsLabel == null) {
            servingsLabel = (TextView) base.findViewById(R.id.foodlistservinglabel);
        }
        return (servingsLabel);
    }

    TextView getCaloriesLabel() {
        if (caloriesLabel == null) {
            caloriesLabel = (TextView) base.findViewById(R.id.foodlistcalorielabel);
        }
        return (caloriesLabel);
    }
}
