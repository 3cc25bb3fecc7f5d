/*
 * Fills a meal section header with the meal name and a calorie button whose tap opens a nutrient
 * dialog for that meal. The context passed in must be the SpApplication instance, since the
 * constructor casts it.
 */
package com.meldavel.androidtracker.models;

import android.content.Context;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.dialogs.MealNutrientDialog;
import com.meldavel.androidtracker.extensions.SpApplication;

import java.util.Date;

public class FoodViewHeaderWrapper {
    private static final String TAG = "FoodViewHeaderWrapper";
	View base;

    TextView nameLabel = null;
    Button copyMealButton = null;

    SpApplication appState;
    AppCompatActivity aContext;
    
    public FoodViewHeaderWrapper(View base, Context mcontext, AppCompatActivity activity) {
        this.base = base;
        appState = (SpApplication) mcontext;
        aContext = activity; // null from old screens that are no AppCompatActivity: no dialog
    }
    
    /**
     * The click listener keeps the mealItem reference, so carbs, fat and protein are read when the
     * button is tapped, not when the header is populated.
     */
    public void populateFrom(final String name, final int calories, int mealID, Date dt, final Meals mealItem)
    {
        TextView tvMealName = (TextView)base.findViewById(R.id.foodlistheadernamelabel);
        tvMealName.setText(name);

        Button btnCalories = (Button)base.findViewById(R.id.btnCalories);
        btnCalories.setText(calories + " calories");
        btnCalories.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                MealNutrientDialog mnDialog = new MealNutrientDialog();
                Bundle bArgs = new Bundle();
                bArgs.putString("strMealTitle", name);
                bArgs.putInt("intMealCal", calories);
                // These three keys carry floats, so the dialog must read them with getFloat.
                bArgs.putFloat("intMealCarb", mealItem.carbs);
                bArgs.putFloat("intMealFat", mealItem.fat);
                bArgs.putFloat("intMealProt", mealItem.protein);
                mnDialog.setArguments(bArgs);
                // When there is no activity or it is finishing, the tap builds the dialog but
                // never shows it.
                if (aContext != null && !aContext.isFinishing())
                {
                    mnDialog.show(aContext.getSupportFragmentManager(), "MealNutrientDialog");
                }
            }
        });
    }
}
