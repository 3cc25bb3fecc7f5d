/*
 * Collects a new food entry (name, serving size and unit, share flag and a set of nutrient
 * amounts), checks only that a name was entered, then sends everything as one query string through
 * SPNetworkAsyncTask. onCreate binds the views and takes an optional date, UPC code and format,
 * and prefilled name from the intent extras. Both the on-screen save button and the toolbar save
 * item go through saveButtonListener, which calls getThreadedHTTPDataAddFood. That method's
 * onPostExecute either shows the server's error text or hands the reply to parseDataAddFood, which
 * opens FoodDetail or shows a favorites prompt. progressDialog1 is shared and is dismissed on
 * several of these paths and in onDestroy.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import com.google.android.material.textfield.TextInputLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.misc.Constants;
import com.meldavel.androidtracker.utils.Utilities;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CreateFood extends SpActivity {

    @SuppressWarnings("unused")
    private static final String TAG = CreateFood.class.getSimpleName();
    /**
     * Application object cast from the application context; its only use here is building the
     * standard query string appended to the save request.
     */
    SpApplication appState;
    TextInputLayout tilFoodName;
    EditText foodc_nameet;
    EditText foodc_servingsizeet;
    Spinner foodc_servingunitspinner;
    EditText foodc_calorieset;
    EditText foodc_totalfatet;
    EditText foodc_saturatedfatet;
    EditText foodc_polyunsaturatedfatet;
    EditText foodc_monounsaturatedfatet;
    EditText foodc_transfatet;
    EditText foodc_cholesterolet;
    EditText foodc_sodiumet;
    EditText foodc_potassiumet;
    EditText foodc_totalcarbohydrateet;
    EditText foodc_dietaryfiberet;
    EditText foodc_sugarset;
    EditText foodc_proteinet;
    SwitchCompat swShareFood;
    Button foodc_save2btn;

    /**
     * Shared by the request, its callback, parseDataAddFood and onDestroy; each dismisses it if it
     * exists, so a leftover dialog is closed whichever path finishes first.
     */
    private ProgressDialog progressDialog1 = null;
    /**
     * Starts empty and is reset to empty in onCreate if the extras hold null, so the request's upc
     * parameter and the extras passed to FoodDetail carry an empty string rather than null.
     */
    private String upcCode = "";
    private String upcFormat = "";
    /**
     * Date forwarded unchanged to FoodDetail or AddFoodActivity after a successful save.
     */
    private String strDate = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set while the base class's
        // onCreate runs.
        activityName = "Add Food";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_food);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Add Food");

        appState = (SpApplication)getApplicationContext();

        foodc_save2btn = (Button)findViewById(R.id.foodc_save2btn);
        foodc_servingunitspinner=(Spinner)findViewById(R.id.foodc_servingunitspinner);

        tilFoodName = (TextInputLayout) findViewById(R.id.tilFoodName);
        foodc_nameet = (EditText)findViewById(R.id.foodc_nameet);
        foodc_servingsizeet = (EditText)findViewById(R.id.foodc_servingsizeet);
        foodc_calorieset = (EditText)findViewById(R.id.foodc_calorieset);
        foodc_totalfatet = (EditText)findViewById(R.id.foodc_totalfatet);
        foodc_saturatedfatet = (EditText)findViewById(R.id.foodc_saturatedfatet);
        foodc_polyunsaturatedfatet = (EditText)findViewById(R.id.foodc_polyunsaturatedfatet);
        foodc_monounsaturatedfatet = (EditText)findViewById(R.id.foodc_monounsaturatedfatet);
        foodc_transfatet = (EditText)findViewById(R.id.foodc_transfatet);
        foodc_cholesterolet = (EditText)findViewById(R.id.foodc_cholesterolet);
        foodc_sodiumet = (EditText)findViewById(R.id.foodc_sodiumet);
        foodc_potassiumet = (EditText)findViewById(R.id.foodc_potassiumet);
        foodc_totalcarbohydrateet = (EditText)findViewById(R.id.foodc_totalcarbohydrateet);
        foodc_dietaryfiberet = (EditText)findViewById(R.id.foodc_dietaryfiberet);
        foodc_sugarset = (EditText)findViewById(R.id.foodc_sugarset);
        foodc_proteinet = (EditText)findViewById(R.id.foodc_proteinet);
        swShareFood = (SwitchCompat)findViewById(R.id.swShareFood);

        // Units come from the foodc_units array; the chosen text is later stripped of "(s)" and
        // sent as the measure.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.foodc_units, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        foodc_servingunitspinner.setAdapter(adapter);

        foodc_save2btn.setOnClickListener(saveButtonListener);

        Bundle extras = getIntent().getExtras();
        if (extras != null){
            // Bundle.getString returns null for a missing key, so strDate and upcFormat can be
            // null here, unlike the name, which has an explicit empty default.
            strDate = extras.getString("com.meldavel.app.currentDate");
            upcCode = extras.getString("com.meldavel.app.upcCode");
            upcFormat = extras.getString("com.meldavel.app.upcFormat");
            String foodName = extras.getString("com.meldavel.app.foodName", "");
            foodc_nameet.setText(foodName);
        }
        else {
            // Without extras the date defaults to today as two-digit month and day and four-digit
            // year, in ASCII digits.
            String DATE_FORMAT = "MM/dd/yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            strDate = sdf.format(new Date());
        }
        // Covers both a missing key and extras that hold null.
        if (upcCode == null) {
            upcCode = "";
        }
    }

    /**
     * The only validation is that the name field has at least one character; all numeric fields
     * may be left empty.
     */
    private View.OnClickListener saveButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isError = false;
            String errMessage = "";
            // Clearing the error first means a corrected name removes the previous message on the
            // next tap.
            tilFoodName.setErrorEnabled(false);
            if (foodc_nameet.getText().toString().length() < 1) {
                isError = true;
                errMessage = "You must provide a name for this food item";
            }
            if (isError) {
                tilFoodName.setErrorEnabled(true);
                tilFoodName.setError(errMessage);
            }
            else {
                //Request the add food HTTP data
                getThreadedHTTPDataAddFood();
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_action_check, menu);
        // The shared menu includes a delete item, hidden so only home and save can act on this
        // screen.
        menu.findItem(R.id.action_delete).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                break;
            case R.id.action_save:
                // Routing the toolbar item through the same listener gives it the same name check
                // before any request is sent.
                this.saveButtonListener.onClick(foodc_save2btn);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void getThreadedHTTPDataAddFood() {
        //Display our progress dialog
        if((progressDialog1 == null || !progressDialog1.isShowing()) && !isFinishing()) {
            // Created only when no dialog is already showing and the activity is not finishing, so
            // repeated taps don't stack dialogs; it is neither cancelable nor dismissed by touch.
            progressDialog1 = ProgressDialog.show(this, "", "Saving...", true, false);
        }

        // A US-locale formatter with pattern "0.00" always writes a period and two decimals with
        // no grouping, e.g. 12.5 becomes "12.50" and 1234 becomes "1234.00".
        Locale locUS = new Locale("en", "US");
        NumberFormat nf = NumberFormat.getNumberInstance(locUS);
        DecimalFormat twoPlaces = (DecimalFormat) nf;
        twoPlaces.applyPattern("0.00");

        String strQty = foodc_servingsizeet.getText().toString();
        // An empty serving size is sent as a quantity of 1.
        if (strQty.length() < 1) {
            strQty = "1";
        }

        // For example "cup(s)" becomes "cup"; an empty choice or any unit containing "Unit" is
        // sent as "serving".
        String strMeasure = foodc_servingunitspinner.getSelectedItem().toString().replace("(s)", "");
        if (strMeasure.contains("Unit") || strMeasure.length() < 1) {
            strMeasure = "serving";
        }

        String foodName = foodc_nameet.getText().toString().trim();
        try {
            // If encoding throws, the trimmed but unencoded name is used.
            foodName = URLEncoder.encode(foodName, "UTF-8");
        }
        catch (Exception ex) {
        }

        // The switch state travels as the literal text TRUE or FALSE.
        String strShareFood = "FALSE";
        if (swShareFood.isChecked()) {
            strShareFood = "TRUE";
        }

        String requestURL = "/iphone/iphone_handler2.asp?";
        requestURL += "app_type=f&";
        requestURL += "a=33&";
        requestURL += "food_name=" + foodName + "&";
        requestURL += "add_favorite=&";
        requestURL += "qty=" + strQty + "&";
        requestURL += "measure=" + strMeasure + "&";
        requestURL += "bSubmitShared=" + strShareFood + "&";
        // Each nutrient field is parsed with safeParseDouble and formatted to two decimals under
        // its numeric parameter key, e.g. an entry of "150" is sent as "150.00".
        requestURL += "208=" + twoPlaces.format(Utilities.safeParseDouble(foodc_calorieset.getText().toString())) + "&";
        requestURL += "204=" + twoPlaces.format(Utilities.safeParseDouble(foodc_totalfatet.getText().toString())) + "&";
        requestURL += "606=" + twoPlaces.format(Utilities.safeParseDouble(foodc_saturatedfatet.getText().toString())) + "&";
        requestURL += "646=" + twoPlaces.format(Utilities.safeParseDouble(foodc_polyunsaturatedfatet.getText().toString())) + "&";
        requestURL += "645=" + twoPlaces.format(Utilities.safeParseDouble(foodc_monounsaturatedfatet.getText().toString())) + "&";
        requestURL += "605=" + twoPlaces.format(Utilities.safeParseDouble(foodc_transfatet.getText().toString())) + "&";
        requestURL += "601=" + twoPlaces.format(Utilities.safeParseDouble(foodc_cholesterolet.getText().toString())) + "&";
        requestURL += "307=" + twoPlaces.format(Utilities.safeParseDouble(foodc_sodiumet.getText().toString())) + "&";
        requestURL += "306=" + twoPlaces.format(Utilities.safeParseDouble(foodc_potassiumet.getText().toString())) + "&";
        requestURL += "205=" + twoPlaces.format(Utilities.safeParseDouble(foodc_totalcarbohydrateet.getText().toString())) + "&";
        requestURL += "291=" + twoPlaces.format(Utilities.safeParseDouble(foodc_dietaryfiberet.getText().toString())) + "&";
        requestURL += "269=" + twoPlaces.format(Utilities.safeParseDouble(foodc_sugarset.getText().toString())) + "&";
        requestURL += "203=" + twoPlaces.format(Utilities.safeParseDouble(foodc_proteinet.getText().toString())) + "&";
        // The UPC is encoded with Uri.encode; no trailing ampersand here because the next line
        // adds its own before the standard parameters.
        requestURL += "upc=" + Uri.encode(upcCode);
        requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appState, this);

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Returns without touching the UI once the activity is gone or finishing; the
                // progress dialog is then left for onDestroy to dismiss.
                if (CreateFood.this.getActivity() == null || CreateFood.this.getActivity().isFinishing()) return;

                // Any reply containing "Error:" is shown verbatim in an alert; otherwise it is
                // parsed. The dialog is dismissed after either branch.
                if (result.contains("Error:")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateFood.this);
                    builder.setTitle("Oops");
                    builder.setMessage(result);
                    builder.setPositiveButton("ok", null);
                    if (!CreateFood.this.isFinishing()) builder.show();
                }
                else {
                    CreateFood.this.parseDataAddFood(result);
                }
                if (progressDialog1 != null && progressDialog1.isShowing()) {
                    progressDialog1.dismiss();
                }
            }
        };
        spNetworkTask.execute(requestURL);
    }

    /**
     * Treats the reply as a success unless, once trimmed, it is empty or starts with "FALSE" or
     * "ERROR"; both checks are case-sensitive. Returns that verdict after acting on it.
     */
    private boolean parseDataAddFood(String result) {
        String trimmedResult = result.trim();
        boolean retVal = true;
        if (trimmedResult.length() > 0) {
            if (trimmedResult.startsWith("FALSE") || trimmedResult.startsWith("ERROR")) {
                retVal = false;
            }
        }
        else {
            retVal = false;
        }
        // Dismissed here, before any navigation or dialog, so the caller's later check finds it no
        // longer showing.
        if(progressDialog1 != null)
            progressDialog1.dismiss();

        if (retVal) {
            // A success reply that parses to a positive number is taken as the new food's id, e.g.
            // "5821" opens FoodDetail for id 5821; any other success reply leads to the favorites
            // prompt instead.
            long foodId = Utilities.safeParseLong(trimmedResult);
            if (foodId > 0) {
                Intent intent = new Intent(CreateFood.this, FoodDetail.class);
                intent.putExtra("com.meldavel.app.foodName", foodc_nameet.getText().toString().trim());
                intent.putExtra("com.meldavel.app.foodID", foodId);
                intent.putExtra("com.meldavel.app.isEditMode", false);
                intent.putExtra("com.meldavel.app.foodDate", strDate);
                intent.putExtra("com.meldavel.app.isFoodGrouping", false);
                intent.putExtra("com.meldavel.app.upcCode", upcCode);
                intent.putExtra("com.meldavel.app.upcFormat", upcFormat);
                intent.putExtra("com.meldavel.app.fromIntent", 4);
                CreateFood.this.startActivity(intent);
                // Finishing removes the form, so going back from the detail screen doesn't return
                // to the filled-in entry.
                CreateFood.this.finish();
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(CreateFood.this);
                builder.setTitle("Success");
                builder.setMessage("Your new food will appear in your Favorite Food list.");
                // Opens AddFoodActivity on tab index 1 with the same date, then closes this
                // screen.
                builder.setPositiveButton("Go to Favorites", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(CreateFood.this, AddFoodActivity.class);
                        intent.putExtra("com.meldavel.app.currentDate", strDate);
                        intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_CREATE_FOOD_TO_FOOD_FAVORITES);
                        intent.putExtra("com.meldavel.androidtracker.tabIndex", 1);
                        CreateFood.this.startActivity(intent);
                        CreateFood.this.finish();
                    }
                });
                if (!isFinishing()) builder.show();
            }
        }
        return retVal;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Clears the inherited isViewAttached flag before closing any dialog still on screen.
        isViewAttached = false;
        if (progressDialog1 != null && progressDialog1.isShowing()) {
            progressDialog1.dismiss();
        }
    }
}
