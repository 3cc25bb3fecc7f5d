/*
 * Shows a read-only summary of one meal: its title, calories, carbohydrate, fat and protein, taken
 * from the fragment arguments and formatted into an inflated layout. onCreateDialog builds the
 * dialog in one pass and wires no buttons. A state save closes the dialog.
 */
package com.meldavel.androidtracker.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SpApplication;

import java.text.DecimalFormat;

public class MealNutrientDialog extends AppCompatDialogFragment {
    private static final String TAG = MealNutrientDialog.class.getSimpleName();
    Dialog dialog;
    SpApplication appContext;
    Button btnCancel;
    Activity mActivity;

    private boolean isViewAttached = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.isViewAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.isViewAttached = false;
    }

    /**
     * Dismisses the dialog instead of saving anything, so the summary does not remain open across
     * a state save.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (dialog != null) dialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each value keeps its default (empty title or zero) when the arguments bundle or that
        // value's key is absent.
        String strMealTitle = "";
        int intMealCal = 0;
        float intMealCarb = 0.0f;
        float intMealFat = 0.0f;
        float intMealProt = 0.0f;

        if (getArguments() != null) {
            if (getArguments().containsKey("strMealTitle")) {
                strMealTitle = getArguments().getString("strMealTitle", strMealTitle);
            }

            if (getArguments().containsKey("intMealCal")) {
                intMealCal = getArguments().getInt("intMealCal", intMealCal);
            }

            if (getArguments().containsKey("intMealCarb")) {
                intMealCarb = getArguments().getFloat("intMealCarb", intMealCarb);
            }

            if (getArguments().containsKey("intMealFat")) {
                intMealFat = getArguments().getFloat("intMealFat", intMealFat);
            }

            if (getArguments().containsKey("intMealProt")) {
                intMealProt = getArguments().getFloat("intMealProt", intMealProt);
            }
        }

        // Use the Builder class for convenient dialog construction
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

        final LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.dialog_mealnutrient, null);
        rootView.setFocusable(true);

        // This format uses no grouping separator and no decimals, so 1234.0 shows as "1234".
        // Floats round half-even: 12.5 shows "12", 13.5 shows "14" and 12.6 shows "13".
        DecimalFormat thousExt = new DecimalFormat("###0");

        TextView lblMealTitle = (TextView) rootView.findViewById(R.id.lblMealTitle);
        lblMealTitle.setText(strMealTitle);

        TextView tvValCals = (TextView) rootView.findViewById(R.id.tvValCals);
        // Calories end with two spaces, while the gram values below end with " g".
        tvValCals.setText(thousExt.format(intMealCal) + "  ");

        TextView tvValCarbs = (TextView) rootView.findViewById(R.id.tvValCarbs);
        tvValCarbs.setText(thousExt.format(intMealCarb) + " g");

        TextView tvValFat = (TextView) rootView.findViewById(R.id.tvValFat);
        tvValFat.setText(thousExt.format(intMealFat) + " g");

        TextView tvValProt = (TextView) rootView.findViewById(R.id.tvValProt);
        tvValProt.setText(thousExt.format(intMealProt) + " g");

        // Fetched here but not read anywhere else in this class's shown code.
        appContext = ((SpApplication) getActivity().getApplicationContext());
        builder.setView(rootView);

        // Create the AlertDialog object and return it
        dialog = builder.create();
        return dialog;
    }
}
