/*
 * Shows one day's nutrient table, a pie chart of calories from carbs, fat and protein, and, for
 * premium users, lists of foods ranked by nutrient. The day comes from the shared
 * appContext.currentDate: onResume and setCurrentDate both re-read or write it and then call
 * getThreadedHTTPData. That method sends the day and the premium flag to the server in a
 * background network task. When the task finishes, its result goes to processResponseJson, which
 * clears and rebuilds the table, chart and rank lists, but only while isViewAttached is true.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldavel.androidtracker.adapters.FoodRankListAdapter;
import com.meldavel.androidtracker.dialogs.PremiumUpgradeDialog;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.listeners.OnDateChangeListener;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.models.FoodRankItem;
import com.meldavel.androidtracker.models.FoodRankSection;
import com.meldavel.androidtracker.utils.Utilities;
import com.meldavel.androidtracker.widget.DatePickerControl;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements OnDateChangeListener through getCurrentDate and setCurrentDate, which read and write
 * the app-wide date, so every screen that uses appContext.currentDate shows the same day.
 */
public class NutritionDetailsActivity extends SpActivity implements OnDateChangeListener {
    private static final String TAG = NutritionDetailsActivity.class.getSimpleName();

    /**
     * Local copy of the shared date, kept equal to appContext.currentDate, and the value formatted
     * into the request URL.
     */
    private Date currentDate;
    /**
     * Dismissed after each response if it is showing, both in onPostExecute and at the start of
     * processResponseJson.
     */
    private ProgressDialog progressDialog1 = null;

    Button btnCalDiffReport, btnFoodRankingReportLocked;
    TableLayout tlNutDetail ;
    LinearLayout llPieGraph, llFoodRank;
    CardView cvCalorieBreakdown, cvFoodRank;
    TextView tvKeyFat, tvKeyCarb, tvKeyProtein;
    GraphicalView mChartView;
    DatePickerControl widDatePicker;
    List<FoodRankSection> adapterListFoodRank = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set while the superclass's
        // onCreate runs.
        activityName = "Nutrition Details";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nutrition_details);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Nutrition Details");

        tlNutDetail = (TableLayout) findViewById(com.meldavel.androidtracker.R.id.tlNutDetail);
        llPieGraph = (LinearLayout) findViewById(com.meldavel.androidtracker.R.id.llPieGraph);
        // The pie area and both cards start hidden; processResponseJson shows them only once a
        // successful response has data for them.
        llPieGraph.setVisibility(View.GONE);
        tvKeyFat = (TextView) findViewById(com.meldavel.androidtracker.R.id.tvKeyFat);
        tvKeyCarb = (TextView) findViewById(com.meldavel.androidtracker.R.id.tvKeyCarb);
        tvKeyProtein = (TextView) findViewById(com.meldavel.androidtracker.R.id.tvKeyProtein);

        btnCalDiffReport = (Button) findViewById(R.id.btnCalDiffReport);
        btnCalDiffReport.setOnClickListener(btnCalDiffReport_OnClickListener);

        btnFoodRankingReportLocked = (Button) findViewById(R.id.btnFoodRankingReportLocked);
		btnFoodRankingReportLocked.setOnClickListener(btnFoodRankingReportLocked_OnClickListener);

        cvCalorieBreakdown = (CardView) findViewById(R.id.cvCalorieBreakdown);
        cvCalorieBreakdown.setVisibility(View.GONE);
        cvFoodRank = (CardView) findViewById(R.id.cvFoodRank);
        cvFoodRank.setVisibility(View.GONE);
        llFoodRank = (LinearLayout) findViewById(R.id.llFoodRank);
        // The premium flag chooses between the locked upgrade button and the rank list container.
        // processResponseJson hides the container again and shows it only when rank data actually
        // arrives.
        if (appContext.isPremiumUser) {
            btnFoodRankingReportLocked.setVisibility(View.GONE);
            llFoodRank.setVisibility(View.VISIBLE);
        } else {
            btnFoodRankingReportLocked.setVisibility(View.VISIBLE);
            llFoodRank.setVisibility(View.GONE);
        }

        widDatePicker = (DatePickerControl) findViewById(R.id.widDatePicker);

        Bundle extras = getActivity().getIntent().getExtras();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

        // The shared date is filled with today when unset, so currentDate is non-null from here on
        // and the screen opens on whatever day the rest of the app last chose.
        if (appContext.currentDate == null) appContext.currentDate = new Date();
        currentDate = appContext.currentDate;

        if (currentDate == null) {
            String strDate; Date tmpDate;
            if (extras != null) {
                strDate = extras.getString("com.meldavel.app.currentDate");
                try { tmpDate = sdf.parse(strDate); } catch(Exception ex) { tmpDate = null; }
                currentDate = tmpDate;
            }

            if (savedInstanceState != null) {
                strDate = savedInstanceState.getString("savedDate");
                try { tmpDate = sdf.parse(strDate); } catch(Exception ex) { tmpDate = null; }
                currentDate = tmpDate;
            }
        }

        if (currentDate == null) currentDate = new Date();

    }

    @Override
    public void onResume() {
        super.onResume();
        isViewAttached = true;

        // The shared date is read again on every resume, so a day chosen on another screen while
        // this one was in the background is used for the fresh request.
        if (appContext.currentDate == null) appContext.currentDate = new Date();
        currentDate = appContext.currentDate;
        widDatePicker.refreshAppDate();
        // Each resume fetches again, so returning to the screen reloads the data even when the
        // date has not changed.
        getThreadedHTTPData();
    }

    @Override
    public Date getCurrentDate() {
        // Returns the shared field rather than the local copy, so callers see the same date as
        // other screens.
        return appContext.currentDate;
    }

    @Override
    public void setCurrentDate(Date newDate) {
        // Both the shared and the local date are updated before the fetch, because
        // getThreadedHTTPData formats currentDate and would otherwise request the old day.
        appContext.currentDate = newDate;
        currentDate = newDate;

        getThreadedHTTPData();
    }

    private View.OnClickListener btnCalDiffReport_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new MenuControl(getActivity(), null).gotoSreen(5, null, null);
        }

    };

    private  View.OnClickListener btnFoodRankingReportLocked_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A dialog is not shown on a missing or finishing activity, because showing a fragment
			// dialog at that point can fail.
			if (getActivity() != null && !getActivity().isFinishing() ) {
				PremiumUpgradeDialog premiumUpgradeDialog = new PremiumUpgradeDialog();
				Bundle bArgs = new Bundle();
				// The dialog receives its message text and an event value under these keys through
				// the fragment arguments bundle.
				bArgs.putString("srtMessage", "Upgrade to Premium to see list of foods highest in calories, carbs, protein and more.");
				bArgs.putString("eventValue", "Premium_Info_Rank_Report");
				premiumUpgradeDialog.setArguments(bArgs);
				premiumUpgradeDialog.show(getActivity().getSupportFragmentManager(), "PREMIUMUPGRADEDIALOG");
			}
		}
	};

    /**
     * Builds the query for the current day and runs it on a background task. The response is
     * handled on the UI thread in onPostExecute.
     */
    private void getThreadedHTTPData() {
        final String DATE_FORMAT = "MM/dd/yyyy";
        // Locale.US keeps the digits and separators in the plain MM/dd/yyyy form whatever the
        // device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);

        // foodRank is sent as 1 only for premium users, so free users get no rank list in the
        // response and none is drawn.
        int intIncludeFoodRank = 0;
        if (appContext.isPremiumUser) {
            intIncludeFoodRank = 1;
        }
        // The same formatted day is sent as both dteDateShowing and iGoalDate, and the shared
        // query string from SPNetworkAsyncTask is appended after rformat=json.
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=84" +
                "&dteDateShowing=" + sdf.format(currentDate) +
                "&iGoalDate=" + sdf.format(currentDate) +
                "&foodRank=" + intIncludeFoodRank +
                "&rformat=json&" + SPNetworkAsyncTask.getStandardQS(appContext, getActivity());

        final SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);

                // The result is drawn only while the view is marked attached, so a response that
                // arrives after the screen has gone does not touch its views. The progress dialog
                // is still dismissed below in either case.
                if (isViewAttached) {
                    // Any result that contains "Error:" is shown to the user as raw text in an
                    // alert and is not parsed.
                    if (result.contains("Error:")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if (!getActivity().isFinishing()) {
                            builder.show();
                        }
                    } else {
                        try {
                            processResponseJson(result);
                        } catch(org.json.JSONException je) {
                            // A JSON error is only logged. Views already rebuilt before the error
                            // keep their new content, and the rest keep their earlier content.
                            Log.e(TAG, "json parse exception : " + je.toString());
                        }
                    }
                }

                if (progressDialog1 != null && progressDialog1.isShowing()) progressDialog1.dismiss();
            }
        };
        spNetworkTask.execute(requestURL);

    }

    /**
     * Accepts only a non-empty response whose top-level JSON value is an object with success equal
     * to 1. An empty string, any other top-level value, or a missing or different success field
     * each leads to an "Oops" alert instead.
     */
    private void processResponseJson(String strResponse) throws org.json.JSONException {
        String strSuccess;
        JSONObject joResp;
        if (progressDialog1 != null && progressDialog1.isShowing()) progressDialog1.dismiss();

        if (getActivity() != null) {
            if (strResponse.length() > 0) {
                Object objResp = new JSONTokener(strResponse).nextValue();
                if (objResp instanceof JSONObject) {
                    joResp = (JSONObject) objResp;
                    if ( joResp.has("success") && joResp.getInt("success") == 1) {
                        // The table is cleared and its header row is added again, so repeated
                        // fetches replace the rows instead of stacking them.
                        tlNutDetail.removeAllViews();

                        TableRow trh = (TableRow)getActivity().getLayoutInflater().inflate(R.layout.foodnutrition_head, null);
                        tlNutDetail.addView(trh);

                        // These accumulators hold kcal, not grams. They stay 0 for any
                        // macronutrient whose code is missing from the list.
                        double numProtein = 0, numFat = 0, numCarbs = 0, numProteinGoal = 0, numFatGoal = 0, numCarbsGoal = 0 ;

                        // The chart card is hidden before parsing and shown again only when a
                        // positive calorie total is drawn.
                        cvCalorieBreakdown.setVisibility(View.GONE);
                        if (joResp.has("nutrients")) {
                            JSONArray objNutrientList = joResp.getJSONArray("nutrients");
                            if (objNutrientList.length() > 0) {
                                for (int idx = 0; idx <objNutrientList.length(); idx++ ) {
                                    JSONObject objNutrientItem = objNutrientList.getJSONObject(idx);
                                    // Each of these keys must be present, including the ones whose
                                    // values are read and discarded. If any is missing, getString
                                    // throws JSONException, the rest of the response is abandoned,
                                    // and onPostExecute only logs the error.
                                    String strNutrientName = objNutrientItem.getString("nutrient_name");
                                    String strGoalLow = objNutrientItem.getString("goal_low");
                                    String strGoalHigh = objNutrientItem.getString("goal_high");
                                    String strGoalUnit = objNutrientItem.getString("unit");
                                    objNutrientItem.getString("goal_range");
                                    String strAmtToday = objNutrientItem.getString("today_amount");
                                    objNutrientItem.getString("goalnum");
                                    String strNutritionKey = objNutrientItem.getString("tracking_what");
                                    objNutrientItem.getString("remaining_low");
                                    objNutrientItem.getString("remaining_high");
                                    objNutrientItem.getString("remaining_range");
                                    TableRow tr = (TableRow)getActivity().getLayoutInflater().inflate(R.layout.foodnutrition_row, null);
                                    DecimalFormat noPlace = new DecimalFormat("#,##0");

                                    // For percent-based nutrients the low goal is displayed, and
                                    // for all others the high goal. For example, with goal_low 20
                                    // and goal_high 35, a "%" row shows 20 and a "g" row shows 35.
                                    String strDisplayGoal = strGoalHigh;
                                    if (strGoalUnit.equals("%")) strDisplayGoal = strGoalLow;

                                    String strDispName = strNutrientName;
                                    // The unit is appended only when non-empty, giving for example
                                    // "Fiber (g)", while a unitless nutrient shows its bare name.
                                    if (!strGoalUnit.equals("")) strDispName += " (" + strGoalUnit + ")";

                                    TextView tvNutName = (TextView)tr.findViewById(R.id.tvNutName);
                                    tvNutName.setText(strDispName);

                                    double numAmtToday = Utilities.safeParseDouble(strAmtToday);
                                    double numGoal = Utilities.safeParseDouble(strDisplayGoal);

                                    TextView tvNutGoal = (TextView)tr.findViewById(R.id.tvNutGoal);
                                    tvNutGoal.setText(noPlace.format(numGoal));

                                    TextView tvNutAmt = (TextView)tr.findViewById(R.id.tvNutAmt);
                                    tvNutAmt.setText(noPlace.format(numAmtToday));

                                    // Remaining is clamped at zero, so going over the goal shows 0
                                    // rather than a negative number. Goal 50 with 62 eaten gives
                                    // 0; goal 50 with 30 eaten gives 20.
                                    double numRemaining = numGoal - numAmtToday;
                                    if (numRemaining < 0) numRemaining = 0;

                                    TextView tvNutRemain = (TextView)tr.findViewById(R.id.tvNutRemain);
                                    tvNutRemain.setText(noPlace.format(numRemaining));

                                    tlNutDetail.addView(tr);

                                    // A divider goes between rows but not after the last one. Its
                                    // height of 1dp and side margins of 10dp are converted to
                                    // pixels with +0.5 rounding, so at density 2 the divider is
                                    // 2px high with 20px margins.
                                    if (idx < objNutrientList.length() - 1) {
                                        final float scale = getResources().getDisplayMetrics().density;
                                        int pixels = (int) (1 * scale + 0.5f);
                                        int pad = (int) (10 * scale + 0.5f);
                                        TableLayout.LayoutParams tlparams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                                        tlparams.height = pixels;
                                        tlparams.leftMargin = pad;
                                        tlparams.rightMargin = pad;

                                        TextView tv = new TextView(getActivity());
                                        tv.setBackgroundColor(getResources().getColor(R.color.bkgd_page));
                                        tlNutDetail.addView(tv, tlparams);
                                    }

                                    // Codes 203, 204 and 205 feed protein, fat and carbs, and
                                    // grams become kcal at 4, 9 and 4 per gram. For example, 50 g
                                    // of fat gives 450. If a code appears twice, the later row
                                    // overwrites the earlier one.
                                    if (strNutritionKey.equalsIgnoreCase("203")) {
                                        numProtein = numAmtToday * 4;
                                        numProteinGoal = numGoal * 4;
                                    } else if (strNutritionKey.equalsIgnoreCase("204")) {
                                        numFat = numAmtToday * 9;
                                        numFatGoal = numGoal * 9;
                                    } else if (strNutritionKey.equalsIgnoreCase("205")) {
                                        numCarbs = numAmtToday * 4;
                                        numCarbsGoal = numGoal * 4;
                                    }

                                }

                                // Any previous chart is removed and the key labels are cleared
                                // before a new chart is built, otherwise each fetch would add
                                // another chart view to the container.
                                llPieGraph.setVisibility(View.VISIBLE);
                                if (mChartView != null) {
                                    llPieGraph.removeView(mChartView);
                                    tvKeyFat.setText("");
                                    tvKeyCarb.setText("");
                                    tvKeyProtein.setText("");
                                }

                                // The order of COLORS matches VALUES and NAME_LIST, so carbs are
                                // green, fat is blue and protein is pink.
                                int[] COLORS = new int[] {ContextCompat.getColor(getActivity(), R.color.chart_green),
                                        ContextCompat.getColor(getActivity(), R.color.chart_blue),
                                        ContextCompat.getColor(getActivity(), R.color.chart_pink)};


                                double[] VALUES = new double[] {numCarbs, numFat, numProtein };
                                String[] NAME_LIST = new String[] { "Carbs", "Fat", "Protein" };

                                CategorySeries mSeries = new CategorySeries("");
                                DefaultRenderer mRenderer = new DefaultRenderer();
                                DecimalFormat formatter = new DecimalFormat("#0%");

                                final float scale = getResources().getDisplayMetrics().density;

                                DisplayMetrics metrics = getResources().getDisplayMetrics();
                                // 12sp is converted to pixels with the current scaled density, so
                                // chart labels follow the user's font-size setting.
                                float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics);

                                mRenderer.setLabelsTextSize(pixels);
                                mRenderer.setShowLegend(false);
                                mRenderer.setShowLabels(true);
                                mRenderer.setDisplayValues(true);
                                mRenderer.setStartAngle(90);
                                mRenderer.setPanEnabled(false);
                                mRenderer.setZoomEnabled(false);
                                mRenderer.setLabelsColor(Color.BLACK);

                                // The chart is built only when the total is positive, which avoids
                                // dividing by zero. With all three at zero, no chart is added and
                                // the card stays hidden. Example: 200 g carbs, 50 g fat and 100 g
                                // protein give 800, 450 and 400 kcal, a total of 1650, and slices
                                // of about 48%, 27% and 24%.
                                double tot = numCarbs + numFat + numProtein;
                                if (tot > 0) {
                                    for (int i = 0; i < VALUES.length; i++) {
                                        double pct = VALUES[i]/tot;
                                        mSeries.add(NAME_LIST[i], pct);
                                        SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
                                        // Because one item is added per loop pass, getItemCount()
                                        // - 1 equals i, and the modulo keeps the index inside the
                                        // three colours.
                                        renderer.setColor(COLORS[(mSeries.getItemCount() - 1) % COLORS.length]);
                                        renderer.setShowLegendItem(true);
                                        renderer.setChartValuesFormat(formatter);
                                        mRenderer.addSeriesRenderer(renderer);
                                    }
                                    mChartView = ChartFactory.getPieChartView(getActivity(), mSeries, mRenderer);

                                    llPieGraph.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                                    // The key labels show each macronutrient's share of the goal
                                    // calories, worked out in the same way as the slices. When the
                                    // goal total is not positive, the labels keep their previous
                                    // text.
                                    double totGoal = numCarbsGoal + numFatGoal + numProteinGoal;
                                    if (totGoal > 0) {
                                        tvKeyFat.setText("Fat (goal " + formatter.format(numFatGoal/totGoal) + ")");
                                        tvKeyCarb.setText("Carb (goal " + formatter.format(numCarbsGoal/totGoal) + ")");
                                        tvKeyProtein.setText("Protein (goal " + formatter.format(numProteinGoal/totGoal) + ")");
                                    }

                                    cvCalorieBreakdown.setVisibility(View.VISIBLE);
                                }

                            }
                        }

                        // The rank card and container are hidden on every successful response and
                        // shown again only when a premium user receives a non-empty foodRankList.
                        cvFoodRank.setVisibility(View.GONE);
                        llFoodRank.setVisibility(View.GONE);
                        if (appContext.isPremiumUser && joResp.has("foodRankList")) {
                            ArrayList<FoodRankItem> foodRankListCal = new ArrayList<>();
                            ArrayList<FoodRankItem> foodRankListCarb = new ArrayList<>();
                            ArrayList<FoodRankItem> foodRankListFat = new ArrayList<>();
                            ArrayList<FoodRankItem> foodRankListProt = new ArrayList<>();

                            JSONArray objFoodRankList = joResp.getJSONArray("foodRankList");
                            if (objFoodRankList.length() > 0) {
                                for (int idx = 0; idx < objFoodRankList.length(); idx++) {
                                    JSONObject objFoodRankItem = objFoodRankList.getJSONObject(idx);
                                    String desc = objFoodRankItem.getString("description");
                                    // The numeric fields arrive as strings and are converted with
                                    // Utilities.safeParseInt before building each FoodRankItem.
                                    int niid = Utilities.safeParseInt(objFoodRankItem.getString("nutrition_info_id"));
                                    int Calories = Utilities.safeParseInt(objFoodRankItem.getString("Calories"));
                                    int Fat = Utilities.safeParseInt(objFoodRankItem.getString("Fat"));
                                    int Carbohydrates = Utilities.safeParseInt(objFoodRankItem.getString("Carbohydrates"));
                                    int Protein = Utilities.safeParseInt(objFoodRankItem.getString("Protein"));
                                    FoodRankItem fri = new FoodRankItem(niid, desc, Calories, Fat, Carbohydrates, Protein);
                                    // The four lists are separate ArrayLists that hold the same
                                    // FoodRankItem objects in server order. Reordering one list
                                    // does not reorder the others, but changing an item changes it
                                    // in all four.
                                    foodRankListCal.add(fri);
                                    foodRankListCarb.add(fri);
                                    foodRankListFat.add(fri);
                                    foodRankListProt.add(fri);
                                }
                            }

                            if (!foodRankListCal.isEmpty() ) {
                                ArrayList<FoodRankSection> adapterListFoodRankSection = new ArrayList<>();

                                cvFoodRank.setVisibility(View.VISIBLE);
                                llFoodRank.setVisibility(View.VISIBLE);

                                // Each section pairs a title with its list and a type number from
                                // 1 to 4, and the four sections are added in a fixed display
                                // order.
                                FoodRankSection frs1 = new FoodRankSection("Highest In Calories", foodRankListCal, 1);
                                adapterListFoodRankSection.add(frs1);
                                FoodRankSection frs2 = new FoodRankSection("Highest In Carbs (g)", foodRankListCarb, 2);
                                adapterListFoodRankSection.add(frs2);
                                FoodRankSection frs3 = new FoodRankSection("Highest In Fat (g)", foodRankListFat, 3);
                                adapterListFoodRankSection.add(frs3);
                                FoodRankSection frs4 = new FoodRankSection("Highest In Protein (g)", foodRankListProt, 4);
                                adapterListFoodRankSection.add(frs4);

                                // The adapter receives the section layout and all four sections
                                // and fills them into llFoodRank.
                                FoodRankListAdapter foodRankAdapter = new FoodRankListAdapter(getActivity(), R.layout.foodranksection, adapterListFoodRankSection);
                                foodRankAdapter.InflateAdapter(llFoodRank);
                            }

                        }

                    } else { // result not success
                        // Reached when success is missing or not 1; the user is asked to check the
                        // connection and retry.
                        if (getActivity() != null) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle("Oops");
							builder.setMessage("An error occurred. Please make sure you are connected and try again.");
							builder.setPositiveButton("ok", null);
							if (!getActivity().isFinishing()) {
								builder.show();
							}
						}
					}
                } else { // response is not a JSON object
                    // Reached when the top-level JSON value is an array, string, number or other
                    // non-object; getActivity() was already checked for null above.
                    strSuccess = "A server error occurred. Please try again.";
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(strSuccess);
                    builder.setPositiveButton("ok", null);
                    if (!getActivity().isFinishing()) {
                        builder.show();
                    }
                }
            } else { // EMPTY STRING

                // An empty response gets the same connection message as a response that did not
                // succeed.
                if (getActivity() != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Oops");
					builder.setMessage("An error occurred. Please make sure you are connected and try again.");
					builder.setPositiveButton("ok", null);
					if (!getActivity().isFinishing()) {
						builder.show();
					}
				}
            }
        }
    }


}
