/*
 * Asks the user for a name and saves the foods of one meal as a named food group on the server.
 * The caller passes the meal name, meal id and food list through setDialogData before the dialog
 * is shown, and onCreateDialog builds the form and opens the soft keyboard. Save checks for a
 * non-blank name, then getThreadedHTTPDataSaveGroup builds a query with one numbered parameter set
 * per included food and sends it. Only a reply of exactly "OK" is taken as success, and it closes
 * the dialog.
 */
package com.meldavel.androidtracker.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.models.FoodListItem;

import java.net.URLEncoder;
import java.util.ArrayList;

public class CreateFoodGroup extends AppCompatDialogFragment {


    static private final String TAG = CreateFoodGroup.class.getSimpleName();

    TextView tvHeadline;
    TextInputLayout tilGroupName;
    TextInputEditText etGroupName;
    Button btnSaveGroup;
    Button btnCancel;

    SpApplication appState;
    protected String mealName;
    private int mealID;
    ArrayList<FoodListItem> mealList;
    /**
     * Blocking "Saving Group..." indicator, created only when none is already showing; the request
     * callback, parseData or onDestroy dismisses it.
     */
    private ProgressDialog progressDialog = null;

    Dialog dialog;

    /**
     * Must be called before the dialog is shown: mealName feeds the field hint, and foodList is
     * kept by reference and read only when Save is tapped.
     */
    public void setDialogData(String mealName, int mealID, ArrayList<FoodListItem> foodList) {

        this.mealName = mealName;
        this.mealID = mealID;
        mealList = foodList;
    }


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


    @Override
    public void onDestroy() {
        super.onDestroy();

        this.isViewAttached = false;

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Closes the dialog instead of storing state, so the typed name is not restored after the host
     * saves its state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (dialog != null)
            dialog.dismiss();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        this.isViewAttached = true;

        appState = ((SpApplication)getActivity().getApplicationContext());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.dialog_create_group, null);

        v.setFocusable(true);

        tvHeadline = (TextView) v.findViewById(R.id.tvHeadline);
        tvHeadline.setText("Name Food Grouping");

        tilGroupName = (TextInputLayout) v.findViewById(R.id.tilGroupName);
        tilGroupName.setHint("Enter " + mealName + " Group Name");
        tilGroupName.setErrorEnabled(false);

        etGroupName = (TextInputEditText) v.findViewById(R.id.etGroupName);

        btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnSaveGroup = (Button) v.findViewById(R.id.btnSaveGroup);

        // Focuses the name field and forces the soft keyboard open so the user can type at once;
        // both button handlers hide it again.
        etGroupName.setFocusable(true);
        etGroupName.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        btnSaveGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String groupName = etGroupName.getText().toString().trim();
                // The name is trimmed first, so input made only of spaces also shows the
                // required-name error and sends nothing.
                if (groupName.isEmpty()) {
                    tilGroupName.setErrorEnabled(true);
                    tilGroupName.setError("Group Name Required");
                } else {
                    getThreadedHTTPDataSaveGroup();
                    // The clicked button shares the dialog's window, so its token closes the
                    // keyboard that was opened for the name field.
                    InputMethodManager imm = (InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) v.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if (dialog != null)
                    dialog.dismiss();
            }
        });

        builder.setView(v);

        dialog = builder.create();

        return dialog;
    }



    /**
     * Builds and sends the save request from the typed name, the meal number and the included
     * foods, with a progress indicator shown while it runs.
     */
    private void getThreadedHTTPDataSaveGroup() {

        // Provide some useful feedback to the user
        if (progressDialog == null || (progressDialog != null && !progressDialog.isShowing())) {
            if (!getActivity().isFinishing()) {
                progressDialog = ProgressDialog.show(getContext(), "", "Saving Group...", true, false);
            }
        }

        // meal ids below 5 are sent one lower
        int mealNum = mealID;
        // For example, mealID 1 is sent as 0 and mealID 4 as 3, while 5 and above pass unchanged;
        // the same value goes in both meal and new_meal.
        if (mealID < 5) {
            mealNum = mealID - 1;
        }
        String tmpGroupName = etGroupName.getText().toString().trim();
        try {
            // The name is encoded as UTF-8 so that spaces and "&" do not break the query string;
            // if encoding throws, the trimmed name is sent unencoded.
            tmpGroupName = URLEncoder.encode(tmpGroupName, "UTF-8");
        } catch (Exception exception) {
            // Do Nothing
        }

        String foodQueryOptions = "";
        final int intNumberOfFoods = mealList.size();
        // Parameter sets are numbered by list position plus one, so skipped foods leave gaps. With
        // three foods where the second is an uneaten meal-plan item, only sets 1 and 3 are sent,
        // yet iNumFoods still reports 3.
        for (int idxFoodList = 0; idxFoodList < intNumberOfFoods; idxFoodList++) {
            FoodListItem fli = mealList.get(idxFoodList);

            // Do not include unchecked, 'mealplan' foods
            if (!(fli.getIsMealPlan()) || ((fli.getIsMealPlan()) && fli.getWasEaten())) {
                foodQueryOptions += "&iNutritionInfoId" + (idxFoodList + 1) + "=" + fli
                        .getNutritionInfoID();
                foodQueryOptions += "&amt_id" + (idxFoodList + 1) + "=" + fli.getAmtID();
                foodQueryOptions += "&qty" + (idxFoodList + 1) + "=" + fli.getNumServing();
            }
        }

        String tmpURL = "/iphone/iphone_handler2.asp?app_type=f&a=83";

        // Add params here to the URL stub
        tmpURL += "&txtGroupName=" + tmpGroupName + "&meal=" + String.valueOf(mealNum) +
                "&new_meal=" + String.valueOf(mealNum) + "&goalnum=" + String.valueOf(appState
                .getMTGoalNum()) + "&iNumFoods=" + String.valueOf(intNumberOfFoods) +
                foodQueryOptions;

        // This adds, dont modify it or else!
        tmpURL += "&" + SPNetworkAsyncTask.getStandardQS(appState, getContext());

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The reply is handled only while the host activity is alive. A reply containing
                // "Error:" is shown as it is, and any other reply goes to parseData.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    // look for "Error:"
                    if (result.contains("Error:")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if (!CreateFoodGroup.this.getActivity().isFinishing()) {
                            builder.show();
                        }
                    } else {
                        parseData(result);
                    }



                    // Also covers the error branch, which does not pass through parseData.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        };

        spNetworkTask.execute(tmpURL);
    }

    private void parseData(String str) {

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // Only the exact reply "OK" counts as success. Any other text without "Error:" ends up
        // here with the generic connection message, and the dialog stays open.
        if (str.equals("OK")) {

            if (this.getDialog() != null)
                this.getDialog().dismiss();
        } else   //show error dialog
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Oops");
            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            builder.setPositiveButton("ok", null);
            if (!this.getActivity().isFinishing()) {
                builder.show();
            }
        }
    }
}
