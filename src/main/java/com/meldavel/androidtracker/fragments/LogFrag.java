/*
 * Shows one day's food, exercise and water log, fetched as JSON from the server for currentDate.
 * The day is reloaded on every resume, swipe refresh, date change, and result with request code
 * 502. getThreadedHTTPData starts the request. processResponseJson then resets the per-day fields,
 * groups foods into meal sections, fills the goal footer strings and fitness list, and hands them
 * to FoodListAdapter and ExerciseListAdapter. Tapping a meal-plan food flips its eaten state,
 * sends it to the server, and then patches the meal and daily totals locally through
 * setMealPlanItemPressed, which relies on the dailyGoalRange that loadDailyGoals filled during the
 * last full load. The water buttons and food deletion send their own requests, and a floating
 * speed-dial menu, closed by back, leads to other screens.
 */
package com.meldavel.androidtracker.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.widget.AppCompatImageView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.FoodDetail;
import com.meldavel.androidtracker.FoodQuickEntry;
import com.meldavel.androidtracker.MainActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.adapters.ExerciseListAdapter;
import com.meldavel.androidtracker.adapters.FoodListAdapter;
import com.meldavel.androidtracker.dialogs.CalorieSummaryDialog;
import com.meldavel.androidtracker.dialogs.PremiumUpgradeDialog;
import com.meldavel.androidtracker.dialogs.WaterDialog;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpFragment;
import com.meldavel.androidtracker.listeners.InterfaceUpdateFrag;
import com.meldavel.androidtracker.listeners.OnWaterUpdate;
import com.meldavel.androidtracker.misc.Constants;
import com.meldavel.androidtracker.models.FitnessListItem;
import com.meldavel.androidtracker.models.FitnessSection;
import com.meldavel.androidtracker.models.FoodListItem;
import com.meldavel.androidtracker.models.FoodViewWrapper;
import com.meldavel.androidtracker.models.Meals;
import com.meldavel.androidtracker.utils.SpAdManager;
import com.meldavel.androidtracker.utils.Utilities;
import com.meldavel.androidtracker.widget.DatePickerControl;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements InterfaceUpdateFrag so the host can push a new date through updateFragmentData, and
 * overrides fragOnBack so a back press closes the speed-dial menu before anything else handles it.
 */
public class LogFrag extends SpFragment implements InterfaceUpdateFrag {
    private static final String TAG = LogFrag.class.getSimpleName();
    /**
     * Size of the per-nutrient arrays: index 0 is calories, 1 carbohydrates, 2 fat and 3 protein,
     * the order in which processResponseJson fills dailyTotals and footerList.
     */
    private static final int NUM_NUTRIENTS = 4;

    LinearLayout llCalRemain;
    TextView tvCalRemainLabel;
    DatePickerControl widDatePicker;
    TextView tvCalRemain;
    LinearLayout llFood;
    TextView tvCalBurned;
    TextView tvExerciseHeaderCalories;

    AppCompatImageView ivDistance;
    AppCompatImageView ivSteps;
    TextView tvDistanceTotal;
    TextView tvStepsDiv;
    TextView tvStepsTotal;
    TextView tvStepsGoal;

    LinearLayout llFitness;
    TextView tvWaterValue;
    /**
     * True between expandFabMenu and collapseFabMenu; fragOnBack and each speed-dial action read
     * it to decide whether the menu still has to be closed.
     */
    boolean isFabMenuOpen;
    private SwipeRefreshLayout swlContainer;

    ImageButton ibWaterAdd;
    ImageButton ibWaterSubtract;
    Button btnAddWater;
    Button btnExportData;
    Button btnExportDateLocked;
    LinearLayout rlSPAd1;
    LinearLayout rlSPAd2;
    NestedScrollView nsvMain;
    RelativeLayout rlFitnessSection;
    RelativeLayout rlWaterSection;

    ConstraintLayout clFabMenu;
    LinearLayout llFabFood;
    FloatingActionButton fabFood;
    LinearLayout llFabExercise;
    FloatingActionButton fabExercise;
    LinearLayout llFabWater;
    FloatingActionButton fabWater;
    LinearLayout llFabScan;
    FloatingActionButton fabScan;

    FloatingActionButton fab;
    View vFabMenuBack;
    private Animation fabCloseAnimation;
    private Animation fabOpenAnimation;
    /**
     * Calorie figures from the last load, handed unchanged to CalorieSummaryDialog by
     * llCalRemain_OnClickListener. All but newCalGoalFlag are reset at the start of
     * processResponseJson, so newCalGoalFlag keeps its previous value when a response lacks
     * objCalorieGoal.
     */
    int newCalGoalFlag = 0;
    int origCalGoalLow = 0;
    int origCalGoalHigh = 0;
    int calEatenValue = 0;
    int calBurnedValue = 0;
    int calRemainRangeHigh = 0;
    int calRemainRangeLow = 0;
    int calEatenRangeLow = 0;
    int calEatenRangeHigh = 0;

    /**
     * Becomes true once any parsed food reports getIsMealPlan true; nothing in this class sets it
     * back to false.
     */
    private boolean isMealPlan = false;
    /**
     * Goal number of the most recent food parsed; getThreadedHTTPDataMealPlan sends its update
     * only when this is above zero.
     */
    private long MTGoalNum = 0;
    /**
     * Meal sections for FoodListAdapter: the four seeded meals with mealNum 0 to 3, followed by
     * any extra meals that the response or its foods name.
     */
    ArrayList<Meals> adapterList = new ArrayList<Meals>();
    /**
     * Numeric [low, high] goal per nutrient, parsed from footerList slots 0 to 3 by loadDailyGoals
     * and used to recompute the remaining ranges after a meal-plan toggle.
     */
    private int[][] dailyGoalRange = new int[NUM_NUTRIENTS][2];
    /**
     * Sum of eaten foods per nutrient for the shown day; setMealPlanItemPressed adds to it or
     * subtracts from it without a reload.
     */
    private int[] dailyTotals = new int[NUM_NUTRIENTS];
    /**
     * Eight footer strings. Slots 0 to 3 hold each nutrient's goal as "low-high". Slots 4 to 7
     * hold the remaining range in the same nutrient order, or "0" when both ends of that range are
     * at or below zero.
     */
    private String[] footerList = new String[NUM_NUTRIENTS * 2];
    private FoodListAdapter foodAdapter;
    /**
     * Food whose eaten state was last sent to the server; parseMP passes it to
     * setMealPlanItemPressed.
     */
    private FoodListItem fliSelected = null;

    /**
     * Cardio rows followed by strength rows from the last load, rebuilt each time and passed to
     * ExerciseListAdapter.
     */
    ArrayList<FitnessListItem> fitnessList = new ArrayList<>();
    List<FitnessSection> adapterListFit = new ArrayList<FitnessSection>();

    /**
     * Rows are 0 daily minutes, 1 daily calories, 2 weekly minutes and 3 weekly calories; column 0
     * holds the total and column 1 the goal.
     */
    private int[][] dailyGoalRangeFit = new int[NUM_NUTRIENTS][2];

    /**
     * Water count currently shown. The plus and minus buttons derive intUpdateCupVal from it, and
     * waterGoalNum is sent back with each update.
     */
    int waterCupCnt = 0;
    long waterGoalNum;
    int intUpdateCupVal;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them, for
     * example after a configuration change.
     */
    public LogFrag() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        fragmentName = "Log";
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Marks the view as present; the network callbacks check isViewAttached before parsing or
        // touching views.
        this.isViewAttached = true;
        return inflater.inflate(R.layout.fragment_log, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The activity-level tab strip is hidden when this fragment's views are set up.
        TabLayout tabLayout = (TabLayout) this.curActivity.findViewById(R.id.tabs);
        tabLayout.setVisibility(View.GONE);
        this.rlMain = (RelativeLayout) getView().findViewById(R.id.rlMain);
        this.widDatePicker = (DatePickerControl) getView().findViewById(R.id.widDatePicker);

        this.llCalRemain = (LinearLayout) getView().findViewById(R.id.llCalRemain);
        // Tapping the calories-remaining block opens the calorie summary, built from the values of
        // the last load.
        this.llCalRemain.setOnClickListener(llCalRemain_OnClickListener);
        this.tvCalRemainLabel = (TextView) getView().findViewById(R.id.tvCalRemainLabel);
        this.tvCalRemain = (TextView) getView().findViewById(R.id.tvCalRemain);

        this.llFood = (LinearLayout) getView().findViewById(R.id.llFood);
        this.tvCalBurned = (TextView) getView().findViewById(R.id.tvCalBurned);
        this.tvExerciseHeaderCalories = (TextView) getView().findViewById(R.id.tvExerciseHeaderCalories);
        this.tvStepsTotal = (TextView) getView().findViewById(R.id.tvStepsTotal);
        this.tvDistanceTotal = (TextView) getView().findViewById(R.id.tvDistanceTotal);
        this.tvStepsGoal = (TextView) getView().findViewById(R.id.tvStepsGoal);
        this.ivDistance = (AppCompatImageView) getView().findViewById(R.id.ivDistance);
        this.ivSteps = (AppCompatImageView) getView().findViewById(R.id.ivSteps);
        this.tvStepsDiv = (TextView) getView().findViewById(R.id.tvStepsDiv);

        this.llFitness = (LinearLayout) getView().findViewById(R.id.llFitness);

        this.tvWaterValue = (TextView) getView().findViewById(R.id.tvWaterValue);
        this.ibWaterSubtract = (ImageButton) getView().findViewById(R.id.ibWaterSubtract);
        this.ibWaterSubtract.setOnClickListener(ibWaterSubtract_OnClickListener);

        this.ibWaterAdd = (ImageButton) getView().findViewById(R.id.ibWaterAdd);
        this.ibWaterAdd.setOnClickListener(ibWaterAdd_OnClickListener);

        this.btnAddWater = (Button) getView().findViewById(R.id.btnAddWater);
        this.btnAddWater.setOnClickListener(btnAddWater_OnClickListener);

        this.btnExportDateLocked = (Button) getView().findViewById(R.id.btnExportDateLocked);
        this.btnExportDateLocked.setOnClickListener(btnExportDateLocked_OnClickListener);

        this.btnExportData = (Button) getView().findViewById(R.id.btnExportData);
        this.btnExportData.setOnClickListener(btnExportData_OnClickListener);

        // Premium users get the working export button; everyone else sees the locked one, which
        // opens the upgrade dialog instead.
        if (appState.isPremiumUser) {
            this.btnExportDateLocked.setVisibility(View.GONE);
            this.btnExportData.setVisibility(View.VISIBLE);
        } else {
            this.btnExportDateLocked.setVisibility(View.VISIBLE);
            this.btnExportData.setVisibility(View.GONE);
        }
        this.nsvMain = (NestedScrollView) getView().findViewById(R.id.nsvMain);
        this.rlFitnessSection = (RelativeLayout) getView().findViewById(R.id.rlFitnessSection);
        this.rlWaterSection = (RelativeLayout) getView().findViewById(R.id.rlWaterSection);

        this.rlSPAd1 = (LinearLayout) getView().findViewById(R.id.rlSPAd1);
        this.rlSPAd2 = (LinearLayout) getView().findViewById(R.id.rlSPAd2);
        // Two native ad placements are requested, one for each slot layout.
        this.spam = new SpAdManager(getActivity());
        this.spam.displayNativeAds("adPlacementLogNative1", this.rlSPAd1);
        this.spam.displayNativeAds("adPlacementLogNative2", this.rlSPAd2);

        // The menu starts closed. Both animations are loaded once and reused by the three lower
        // rows on every open and close.
        this.isFabMenuOpen = false;
        this.fabOpenAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_open);
        this.fabCloseAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fab_close);
        this.vFabMenuBack = getView().findViewById(R.id.vFabMenuBack);
        // The dimmed backdrop behind the open menu closes it when tapped; it only takes taps while
        // the menu is open.
        this.vFabMenuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                collapseFabMenu();
            }
        });
        this.clFabMenu = (ConstraintLayout) getView().findViewById(R.id.clFabMenu);
        this.llFabFood = (LinearLayout) getView().findViewById(R.id.llFabFood);
        this.fabFood = (FloatingActionButton) getView().findViewById(R.id.fabFood);
        this.fabFood.setOnClickListener(addFoodButtonListener);
        this.llFabExercise = (LinearLayout) getView().findViewById(R.id.llFabExercise);
        this.fabExercise = (FloatingActionButton) getView().findViewById(R.id.fabExercise);
        this.fabExercise.setOnClickListener(addFitnessButtonListener);
        this.llFabWater = (LinearLayout) getView().findViewById(R.id.llFabWater);
        this.fabWater = (FloatingActionButton) getView().findViewById(R.id.fabWater);
        this.fabWater.setOnClickListener(fabWater_OnClickListener);

        this.llFabScan = (LinearLayout) getView().findViewById(R.id.llFabScan);
        this.fabScan = (FloatingActionButton) getView().findViewById(R.id.fabScan);
        this.fabScan.setOnClickListener(fabScan_OnClickListener);

        this.fab = (FloatingActionButton) getView().findViewById(R.id.fab);
        this.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An analytics event is logged only when appState holds an analytics instance.
                if (appState.mFirebaseAnalytics != null) {
                    Bundle bundleAppMeasurement = new Bundle();
                    appState.mFirebaseAnalytics.logEvent("nav_log_speeddial_menu", bundleAppMeasurement);
                }
                expandFabMenu();
            }
        });
        this.swlContainer = (SwipeRefreshLayout) getView().findViewById(R.id.swlContainer);
        // Pulling to refresh reloads the day; the spinner is stopped in that request's
        // onPostExecute.
        this.swlContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getThreadedHTTPData();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears whatever items the menu already holds before the superclass call, so this screen
        // adds no option items of its own here.
        if (menu != null) {
            menu.clear();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void expandFabMenu() {
        this.isFabMenuOpen = true;
        // Opening rotates the main button 45 degrees and fades the backdrop to 0.92 alpha over 300
        // ms. The rows appear only after the menu container's fade-in has ended.
        ViewCompat.animate(this.fab)
            .rotation(45)
            .withLayer()
            .setDuration(300)
            .start();
        ViewCompat.animate(this.vFabMenuBack)
            .alpha(0.92f)
            .withLayer()
            .setDuration(300)
            .start();
        this.vFabMenuBack.setClickable(true);
        ViewCompat.animate(this.clFabMenu)
            .alpha(1f)
            .withLayer()
            .setDuration(300)
            .setListener(new ViewPropertyAnimatorListenerAdapter() {
                // Runs when the container reaches full alpha. The food row fades in over 200 ms
                // and the other three rows play fab_open. The container is then set VISIBLE at
                // full alpha, undoing the INVISIBLE state and zero alpha that collapseFabMenu
                // leaves behind.
                @Override
                public void onAnimationEnd(View view) {
                    ViewCompat.animate(llFabFood)
                        .alpha(1f)
                        .withLayer()
                        .setDuration(200)
                        .start();
                    llFabExercise.startAnimation(fabOpenAnimation);
                    llFabWater.startAnimation(fabOpenAnimation);
                    llFabScan.startAnimation(fabOpenAnimation);
                    clFabMenu.setVisibility(View.VISIBLE);
                    clFabMenu.setAlpha(1.0f);
                }
            })
            .start();
    }

    /**
     * Reverses expandFabMenu. The container fades out over 400 ms and then hides its rows and
     * turns INVISIBLE. Meanwhile the backdrop fades and stops taking taps, and the main button
     * rotates back to 0 degrees at full alpha.
     */
    private void collapseFabMenu() {
        this.isFabMenuOpen = false;

        ViewCompat.animate(this.clFabMenu)
            .alpha(0f)
            .withLayer()
            .setDuration(400)
            .setListener(new ViewPropertyAnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(View view) {
                    ViewCompat.animate(llFabFood)
                        .alpha(0f)
                        .withLayer()
                        .setDuration(200)
                        .start();
                    llFabExercise.startAnimation(fabCloseAnimation);
                    llFabWater.startAnimation(fabCloseAnimation);
                    llFabScan.startAnimation(fabCloseAnimation);
                    clFabMenu.setVisibility(View.INVISIBLE);
                    clFabMenu.setAlpha(0f);
                }
            })
            .start();
        ViewCompat.animate(this.vFabMenuBack)
            .alpha(0f)
            .withLayer()
            .setDuration(300)
            .start();
        this.vFabMenuBack.setClickable(false);

        ViewCompat.animate(this.fab)
            .alpha(1f)
            .rotation(0)
            .withLayer()
            .setDuration(300)
            .start();
    }

    @Override
    public boolean fragOnBack() {
        // Returns true only when the menu was open and has just been closed, telling the caller
        // the back press is used up; otherwise it returns false and leaves the back press to the
        // caller.
        boolean fragHandledBack = false;
        if (this.isFabMenuOpen) {
            this.collapseFabMenu();
            fragHandledBack = true;
        }
        return fragHandledBack;
    }

    @Override
    public void onResume() {
        // Reloads on every resume, so the log is current after returning from the food detail,
        // quick entry or other screens.
        super.onResume();
        getThreadedHTTPData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 502 with RESULT_OK triggers a reload; other codes and cancelled
        // results are ignored.
        if (requestCode == 502) {
            if (resultCode == Activity.RESULT_OK) {
                getThreadedHTTPData();
            }
        }
    }

    @Override
    public void updateFragmentData(Date newDate) {
        // The new date is stored before the request because getThreadedHTTPData reads currentDate
        // when it builds the URL.
        this.currentDate = newDate;
        getThreadedHTTPData();
    }

    private void getThreadedHTTPData() {
        String DATE_FORMAT = "MM/dd/yyyy";
        // Locale.US keeps the MM/dd/yyyy digits and separators the same on every device. The same
        // formatted date is sent as both dteDateShowing and iGoalDate.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=86&dteDateShowing="
            + sdf.format(currentDate)
            + "&iGoalDate=" + sdf.format(currentDate)
            + "&showMealName=1&rformat=json&"
            + SPNetworkAsyncTask.getStandardQS(appState, this.getActivity());

        // Runs once the request finishes. Parsing and view updates happen only while
        // isViewAttached, but the progress dialog and refresh spinner are cleared either way.
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask(this.getActivity()) {
            @Override
            protected void onPostExecute(final String result) {
                super.onPostExecute(result);
                if (isViewAttached) {
                    // Any body containing "Error:" is shown verbatim in a dialog instead of being
                    // parsed, and only if the activity is not finishing.
                    if (result.contains("Error:")) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(LogFrag.this.getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if (!LogFrag.this.getActivity().isFinishing()) {
                            builder.show();
                        }
                    } else {
                        // A JSONException, such as the one getJSONArray throws for a missing
                        // required key, stops parsing at that point. It is logged, and any views
                        // already updated keep their new values.
                        try {
                            processResponseJson(result);
                        } catch (JSONException e) {
                            Log.e(TAG, "json parse exception : " + e.toString());
                        }
                    }
                }
                if (progressDialog1 != null && progressDialog1.isShowing()) {
                    progressDialog1.dismiss();
                }
                swlContainer.setRefreshing(false);
            }
        };
        spNetworkTask.execute(requestURL);
    }

    private void processResponseJson(String strResponse) throws JSONException {
        // Without an activity nothing is parsed or drawn, but the progress dialog is still
        // dismissed and the scroll request below still runs.
        if (getActivity() != null) {
            Meals temp;
            int mealCalories = 0;
            // Each load starts from scratch: meals, totals and calorie fields are reset so that
            // values from the previously shown date cannot carry over.
            this.adapterList.clear();
            dailyTotals[0] = 0;
            dailyTotals[1] = 0;
            dailyTotals[2] = 0;
            dailyTotals[3] = 0;
            // Seeds the four standard meals with mealNum 0 to 3; mealsListWithNameInArray maps the
            // server's meal numbers 1 to 4 onto these entries.
            temp = new Meals("Breakfast", new ArrayList<FoodListItem>(), 0, 0);
            this.adapterList.add(temp);
            temp = new Meals("Lunch", new ArrayList<FoodListItem>(), 0, 1);
            this.adapterList.add(temp);
            temp = new Meals("Dinner", new ArrayList<FoodListItem>(), 0, 2);
            this.adapterList.add(temp);
            temp = new Meals("Snack", new ArrayList<FoodListItem>(), 0, 3);
            this.adapterList.add(temp);
            this.calEatenValue = 0;
            this.calEatenRangeLow = 0;
            this.calEatenRangeHigh = 0;
            this.origCalGoalLow = 0;
            this.origCalGoalHigh = 0;
            this.calBurnedValue = 0;
            this.calRemainRangeHigh = 0;
            this.calRemainRangeLow = 0;
            // Stays 0 unless cardio_information is present. It then becomes the daily calorie
            // total that decides whether the burned-calories header shows.
            int intCalsBunrned = 0;

            this.adapterListFit.clear();
            this.fitnessList.clear();

            // The device step and distance values stay 0 or empty unless the response carries
            // those objects, which keeps the related views hidden further down.
            int numDeviceSteps = 0;
            int numDeviceStepGoal = 0;
            boolean hasDevice = false;
            String strDeviceDistance = "";
            // An empty body goes to the connection-error dialog at the end of this method.
            if (strResponse.length() > 0) {
                // nextValue returns whichever JSON value the text starts with. Anything other than
                // an object, such as an array or a bare string, falls through to the server-error
                // dialog.
                Object objResp = new JSONTokener(strResponse).nextValue();
                if (objResp instanceof JSONObject) {
                    JSONObject joResp = (JSONObject) objResp;
                    // Only success equal to 1 is processed; any other value, or a missing key,
                    // shows the generic connection error.
                    if (joResp.has("success") && joResp.getInt("success") == 1) {
                        // Compared case-insensitively: "NO" or "no" switches metric off, and any
                        // other text switches it on.
                        if (joResp.has("isMetricUser")) {
                            String strMeticUser = joResp.getString("isMetricUser");
                            if (strMeticUser.equalsIgnoreCase("NO")) {
                                appState.setIsMetric(false);
                            } else {
                                appState.setIsMetric(true);
                            }
                        }
                        // These three values are used only when building the arguments for
                        // CalorieSummaryDialog.
                        if (joResp.has("objCalorieGoal")) {
                            JSONObject objCalorieGoal = joResp.getJSONObject("objCalorieGoal");
                            this.newCalGoalFlag = Utilities.safeParseInt(objCalorieGoal.getString("isUsingNewCalorieGoal"));
                            this.origCalGoalLow = Utilities.safeParseInt(objCalorieGoal.getString("caloriegoallow"));
                            this.origCalGoalHigh = Utilities.safeParseInt(objCalorieGoal.getString("caloriegoalhigh"));
                        }
                        // Adds any meal the server lists that matches no existing section by name
                        // or number, so a custom meal gets its own section even when it holds no
                        // food.
                        if (joResp.has("meal_summaries")) {
                            JSONObject objMealSummaries = joResp.getJSONObject("meal_summaries");
                            if (objMealSummaries.has("meals")) {
                                JSONArray listMeals = objMealSummaries.getJSONArray("meals");
                                if (listMeals.length() > 0) {
                                    for (int idx = 0; idx < listMeals.length(); idx++) {
                                        JSONObject rowMeal = listMeals.getJSONObject(idx);

                                        temp = mealsListWithNameInArray(rowMeal.getInt("mealNumber"), rowMeal.getString("meal_name"));
                                        if (temp == null) {
                                            temp = new Meals(rowMeal.getString("meal_name"), new ArrayList<FoodListItem>(), 0, rowMeal.getInt("mealNumber"));
                                            this.adapterList.add(temp);
                                        }
                                    }
                                }
                            }
                        }
                        if (joResp.has("nutrition_information")) {
                            JSONObject objNutrition = joResp.getJSONObject("nutrition_information");
                            boolean wasEaten;
                            // Each meal-plan food goes into its meal section and increments
                            // cntMealPlanFood. Only foods marked eaten count toward the meal's
                            // totals, the day's totals and calEatenValue.
                            if (objNutrition.has("meal_plan_foods")) {
                                JSONArray listFoodsMealPlan = objNutrition.getJSONArray("meal_plan_foods");
                                if (listFoodsMealPlan.length() > 0) {
                                    for (int idx = 0; idx < listFoodsMealPlan.length(); idx++) {
                                        FoodListItem fli = FoodListItem.getFoodFromJson(listFoodsMealPlan.getJSONObject(idx));
                                        // Overwritten by every food, so the last food parsed, from
                                        // either list, decides the goal number stored in appState.
                                        MTGoalNum = fli.getMTGoalNum();
                                        if (!fli.getWasEaten()) {
                                            wasEaten = false;
                                        } else {
                                            wasEaten = true;
                                            mealCalories += fli.getCalories();
                                            dailyTotals[0] += fli.getCalories();
                                            dailyTotals[1] += fli.getCarbs();
                                            dailyTotals[2] += fli.getFat();
                                            dailyTotals[3] += fli.getProtein();
                                            calEatenValue += fli.getCalories();
                                        }
                                        // Looks up the food's meal by number or name. A miss
                                        // appends a new section named after the food's meal, so
                                        // later foods of that meal join the same section.
                                        if (adapterList.size() > 0) {
                                            temp = mealsListWithNameInArray(fli.getMealNum(), fli.getMealName());
                                            if (temp == null) {
                                                temp = new Meals(fli.getMealName(), new ArrayList<FoodListItem>(), 0, fli.getMealNum());
                                                adapterList.add(temp);
                                            }
                                            temp.arrList.add(fli);
                                            if (wasEaten) {
                                                temp.calories += fli.getCalories();
                                                temp.carbs += fli.getCarbs();
                                                temp.fat += fli.getFat();
                                                temp.protein += fli.getProtein();
                                            }
                                            temp.cntMealPlanFood++;
                                        } else {
                                            temp = new Meals(fli.getMealName(), new ArrayList<FoodListItem>(), 0, fli.getMealNum());
                                            adapterList.add(temp);
                                            temp.arrList.add(fli);
                                            if (wasEaten) {
                                                temp.calories += fli.getCalories();
                                                temp.carbs += fli.getCarbs();
                                                temp.fat += fli.getFat();
                                                temp.protein += fli.getProtein();
                                            }
                                            temp.cntMealPlanFood++;
                                        }
                                        // Latches true on the first meal-plan food and stays true
                                        // once set.
                                        if (isMealPlan == false) {
                                            this.isMealPlan = fli.getIsMealPlan();
                                        }
                                        appState.setMTGoalNum(this.MTGoalNum);
                                    }
                                }
                            }
                            // Same grouping as the meal-plan loop, but counted in
                            // cntUserEnteredFood. getJSONArray throws when user_entered_foods is
                            // absent, which ends the parse.
                            JSONArray listFoodsEaten = objNutrition.getJSONArray("user_entered_foods");
                            if (listFoodsEaten.length() > 0) {
                                for (int idx = 0; idx < listFoodsEaten.length(); idx++) {
                                    FoodListItem fli = FoodListItem.getFoodFromJson(listFoodsEaten.getJSONObject(idx));
                                    MTGoalNum = fli.getMTGoalNum();
                                    if (!fli.getWasEaten()) {
                                        wasEaten = false;
                                    } else {
                                        wasEaten = true;
                                        mealCalories += fli.getCalories();
                                        dailyTotals[0] += fli.getCalories();
                                        dailyTotals[1] += fli.getCarbs();
                                        dailyTotals[2] += fli.getFat();
                                        dailyTotals[3] += fli.getProtein();
                                        calEatenValue += fli.getCalories();
                                    }
                                    if (this.adapterList.size() > 0) {
                                        temp = mealsListWithNameInArray(fli.getMealNum(), fli.getMealName());
                                        if (temp == null) {
                                            temp = new Meals(fli.getMealName(), new ArrayList<FoodListItem>(), 0, fli.getMealNum());
                                            this.adapterList.add(temp);
                                        }
                                        temp.arrList.add(fli);
                                        if (wasEaten) {
                                            temp.calories += fli.getCalories();
                                            temp.carbs += fli.getCarbs();
                                            temp.fat += fli.getFat();
                                            temp.protein += fli.getProtein();
                                        }
                                        temp.cntUserEnteredFood++;
                                    } else {
                                        temp = new Meals(fli.getMealName(), new ArrayList<FoodListItem>(), 0, fli.getMealNum());
                                        this.adapterList.add(temp);
                                        temp.arrList.add(fli);
                                        if (wasEaten) {
                                            temp.calories += fli.getCalories();
                                            temp.carbs += fli.getCarbs();
                                            temp.fat += fli.getFat();
                                            temp.protein += fli.getProtein();
                                        }
                                        temp.cntUserEnteredFood++;
                                    }
                                    if (isMealPlan == false) {
                                        this.isMealPlan = fli.getIsMealPlan();
                                    }
                                    appState.setMTGoalNum(this.MTGoalNum);
                                }
                            }
                            // Goal ranges are stored as text in footerList slots 0 to 3 exactly as
                            // the server sends them; goal_low 1800 and goal_high 2200 give
                            // "1800-2200". Only the calorie goal is also parsed into
                            // calEatenRangeLow and calEatenRangeHigh.
                            JSONArray listNutrientGoals = objNutrition.getJSONArray("nutrient_goals");
                            for (int idx = 0; idx < listNutrientGoals.length(); idx++) {
                                JSONObject row = listNutrientGoals.getJSONObject(idx);
                                String strNutrientName = row.getString("nutrient");
                                if (strNutrientName.equalsIgnoreCase("Calories")) {
                                    footerList[0] = (row.getString("goal_low") + "-" + row.getString("goal_high"));
                                    this.calEatenRangeLow = Utilities.safeParseInt(row.getString("goal_low"));
                                    this.calEatenRangeHigh = Utilities.safeParseInt(row.getString("goal_high"));
                                } else if (strNutrientName.equalsIgnoreCase("Carbohydrates")) {
                                    footerList[1] = (row.getString("goal_low") + "-" + row.getString("goal_high"));
                                } else if (strNutrientName.equalsIgnoreCase("Fat")) {
                                    footerList[2] = (row.getString("goal_low") + "-" + row.getString("goal_high"));
                                } else if (strNutrientName.equalsIgnoreCase("Protein")) {
                                    footerList[3] = (row.getString("goal_low") + "-" + row.getString("goal_high"));
                                }
                            }
                            // Remaining ranges fill slots 4 to 7. When both ends are zero or
                            // below, the slot becomes "0"; otherwise it is "low-high" built from
                            // the raw strings, so 300 and 500 give "300-500". For calories, the
                            // parsed ends also feed the headline number.
                            JSONArray listNutrientRemaining = objNutrition.getJSONArray("nutrient_remainings");
                            for (int idx = 0; idx < listNutrientRemaining.length(); idx++) {
                                JSONObject row = listNutrientRemaining.getJSONObject(idx);
                                String strNutrientName = row.getString("nutrient");
                                if (strNutrientName.equalsIgnoreCase("Calories")) {
                                    this.calRemainRangeLow = Utilities.safeParseInt(row.getString("remaining_low"));
                                    this.calRemainRangeHigh = Utilities.safeParseInt(row.getString("remaining_high"));
                                    if (this.calRemainRangeLow <= 0 && this.calRemainRangeHigh <= 0) {
                                        footerList[4] = "0";
                                    } else {
                                        footerList[4] = (row.getString("remaining_low") + "-" + row.getString("remaining_high"));
                                    }
                                } else if (strNutrientName.equalsIgnoreCase("Carbohydrates")) {
                                    int carbRemainRangeLow = Utilities.safeParseInt(row.getString("remaining_low"));
                                    int carbRemainRangeHigh = Utilities.safeParseInt(row.getString("remaining_high"));
                                    if (carbRemainRangeLow <= 0 && carbRemainRangeHigh <= 0) {
                                        footerList[5] = "0";
                                    } else {
                                        footerList[5] = (row.getString("remaining_low") + "-" + row.getString("remaining_high"));
                                    }
                                } else if (strNutrientName.equalsIgnoreCase("Fat")) {
                                    int fatRemainRangeLow = Utilities.safeParseInt(row.getString("remaining_low"));
                                    int fatRemainRangeHigh = Utilities.safeParseInt(row.getString("remaining_high"));
                                    if (fatRemainRangeLow <= 0 && fatRemainRangeHigh <= 0) {
                                        footerList[6] = "0";
                                    } else {
                                        footerList[6] = (row.getString("remaining_low") + "-" + row.getString("remaining_high"));
                                    }
                                } else if (strNutrientName.equalsIgnoreCase("Protein")) {
                                    int protRemainRangeLow = Utilities.safeParseInt(row.getString("remaining_low"));
                                    int protRemainRangeHigh = Utilities.safeParseInt(row.getString("remaining_high"));
                                    if (protRemainRangeLow <= 0 && protRemainRangeHigh <= 0) {
                                        footerList[7] = "0";
                                    } else {
                                        footerList[7] = (row.getString("remaining_low") + "-" + row.getString("remaining_high"));
                                    }
                                }
                            }
                            // Runs after the goals loop so dailyGoalRange is parsed from this
                            // load's goal strings, which setMealPlanItemPressed needs later.
                            loadDailyGoals();
                        }
                        // With nothing eaten yet, the number below is labelled as the day's goal
                        // rather than as calories remaining.
                        if (this.calEatenValue == 0) {
                            tvCalRemainLabel.setText("Daily Calorie Goal:");
                        } else {
                            tvCalRemainLabel.setText("Calories Remaining:");
                        }
                        DecimalFormat decimalFormat = new DecimalFormat("###0");
                        // Formats with the device locale's grouping. When the low end is above
                        // zero a range is shown: low 1200 and high 1500 display "1,200 to 1,500"
                        // in an English locale. Otherwise only the high end shows, for example
                        // "1,500".
                        String strCalRemain = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(this.calRemainRangeHigh);
                        if (this.calRemainRangeLow > 0) {
                            strCalRemain = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(this.calRemainRangeLow) + " to " + NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(this.calRemainRangeHigh);
                        }
                        tvCalRemain.setText(strCalRemain);
                        // A new FoodListAdapter is built on each load from the meal sections,
                        // footer strings and totals, given the tap and long-press handlers, and
                        // inflated into llFood.
                        if (!this.adapterList.isEmpty()) {
                            llFood.setVisibility(View.VISIBLE);
                            this.foodAdapter = new FoodListAdapter(getActivity(), R.layout.foodviewwrapper, this.adapterList, this.currentDate, footerList, dailyTotals);
                            foodAdapter.setOnItemClickListener(this.llFood_OnClickListener);
                            foodAdapter.setOnLongClickListener(this.llFood__OnItemLongClickListener);
                            foodAdapter.InflateAdapter(this.llFood);
                        }
                        // Cardio rows become type 1 items and strength rows type 2, all in section
                        // 0. The cardio object also supplies the daily and weekly minute and
                        // calorie totals and goals.
                        if (joResp.has("fitness_information")) {
                            JSONObject objFitness = joResp.getJSONObject("fitness_information");
                            if (objFitness.has("cardio_information")) {
                                JSONObject objCardio = objFitness.getJSONObject("cardio_information");
                                JSONArray listCardio = objCardio.getJSONArray("cardioList");
                                if (listCardio.length() > 0) {
                                    for (int idx = 0; idx < listCardio.length(); idx++) {
                                        JSONObject row = listCardio.getJSONObject(idx);
                                        FitnessListItem fli = new FitnessListItem();
                                        fli.setFitnessGoalNum(Utilities.safeParseLong(row.getString("goalnumber")));
                                        // Each cardio row overwrites the fitness goal number in
                                        // appState, so the last row's value stays; with no rows,
                                        // the value comes from iMTGoalNum instead.
                                        this.appState.setFitnessGoalNum(fli.getFitnessGoalNum());

                                        fli.setType(1);
                                        fli.setExerciseID(Utilities.safeParseLong(row.getString("fituserexid")));
                                        // Any exercisetype containing "manual" marks the item as
                                        // entered by hand (1); every other type gets -1.
                                        if (row.getString("exercisetype").contains("manual")) {
                                            fli.setHowEntered(1);
                                        } else {
                                            fli.setHowEntered(-1);
                                        }
                                        fli.setExerciseName(row.getString("exercisedesc"));
                                        fli.setCaloriesBurned(Utilities.safeParseInt(row.getString("caloriesburned")));
                                        fli.setCaloriesBurnedEquation(row.getString("caloriesequation"));
                                        fli.setMinutes(Utilities.safeParseInt(row.getString("amountselected")));
                                        fli.setExerciseInfoID(Utilities.safeParseInt(row.getString("exerciseinfoid")));
                                        // An api type of 1 sets the SAT flag; the api type and api
                                        // name are stored for every row regardless.
                                        int apiType = Utilities.safeParseInt(row.getString("exerciseapitype"));
                                        if (apiType == 1) {
                                            fli.setIsSAT(true);
                                        } else {
                                            fli.setIsSAT(false);
                                        }
                                        fli.setApiType(apiType);
                                        fli.setApiName(row.getString("exerciseapiname"));
                                        if (Utilities.safeParseInt(row.getString("exerciseeditable")) == 1) {
                                            fli.setIsApiEditable(true);
                                        } else {
                                            fli.setIsApiEditable(false);
                                        }

                                        fli.setSectionNum(0);
                                        this.fitnessList.add(fli);
                                    }
                                } else {
                                    this.appState.setFitnessGoalNum(Utilities.safeParseLong(objCardio.getString("iMTGoalNum")));
                                }
                                int strMinsBunrned = Utilities.safeParseInt(objCardio.getString("iDailyMinuteTotal"));
                                // The daily calorie total becomes calBurnedValue, which is later
                                // passed to the calorie summary.
                                this.calBurnedValue = Utilities.safeParseInt(objCardio.getString("iDailyCalorieTotal"));
                                int strMinsGoal = Utilities.safeParseInt(objCardio.getString("iDailyCalorieGoal"));
                                this.dailyGoalRangeFit[0][0] = Utilities.safeParseInt(objCardio.getString("iDailyMinuteTotal"));
                                this.dailyGoalRangeFit[0][1] = Utilities.safeParseInt(objCardio.getString("iDailyMinuteGoal"));
                                this.dailyGoalRangeFit[1][0] = Utilities.safeParseInt(objCardio.getString("iDailyCalorieTotal"));
                                // The row-1 total doubles as intCalsBunrned, the figure shown in
                                // the exercise header.
                                intCalsBunrned = this.dailyGoalRangeFit[1][0];
                                this.dailyGoalRangeFit[1][1] = Utilities.safeParseInt(objCardio.getString("iDailyCalorieGoal"));
                                this.dailyGoalRangeFit[2][0] = Utilities.safeParseInt(objCardio.getString("iWeeklyMinuteTotal"));
                                this.dailyGoalRangeFit[2][1] = Utilities.safeParseInt(objCardio.getString("iWeeklyMinuteGoal"));
                                this.dailyGoalRangeFit[3][0] = Utilities.safeParseInt(objCardio.getString("iWeeklyCalorieTotal"));
                                this.dailyGoalRangeFit[3][1] = Utilities.safeParseInt(objCardio.getString("iWeeklyCalorieGoal"));
                            }
                            if (objFitness.has("strength_information")) {
                                JSONObject objStrength = objFitness.getJSONObject("strength_information");
                                JSONArray listStrength = objStrength.getJSONArray("strengthList");
                                if (listStrength.length() > 0) {
                                    for (int idx = 0; idx < listStrength.length(); idx++) {
                                        JSONObject row = listStrength.getJSONObject(idx);
                                        FitnessListItem fli = new FitnessListItem();
                                        fli.setType(2);
                                        fli.setExerciseNumber(Utilities.safeParseLong(row.getString("exercise_number")));
                                        // An exercise_number of -1 marks a hand-entered strength
                                        // item (1); any other number gets -1.
                                        if (fli.getExerciseNumber() == -1) {
                                            fli.setHowEntered(1);
                                        } else {
                                            fli.setHowEntered(-1);
                                        }
                                        fli.setDeleteID(Utilities.safeParseLong(row.getString("id")));
                                        fli.setExerciseName(row.getString("exercise_name"));
                                        fli.setDemoID(Utilities.safeParseLong(row.getString("demo_id")));
                                        fli.setSets(Utilities.safeParseInt(row.getString("sets")));
                                        fli.setReps(Utilities.safeParseInt(row.getString("reps")));
                                        fli.setWeight(Utilities.safeParseInt(row.getString("weight")));
                                        fli.setAllowEdit(Utilities.safeParseBoolean(row.getString("isEditable")));
                                        fli.setMinutes(Utilities.safeParseInt(row.getString("minutes")));
                                        fli.setCaloriesBurned(Utilities.safeParseInt(row.getString("calories")));
                                        fli.setIsSAT(false);
                                        fli.setApiType(0);
                                        fli.setIsApiEditable(false);

                                        fli.setSectionNum(0);
                                        this.fitnessList.add(fli);
                                    }
                                }
                            }
                            // The burned count and its header show only when the count is above
                            // zero, so days without cardio hide both.
                            this.tvCalBurned.setText(String.valueOf(intCalsBunrned));
                            if (intCalsBunrned > 0) {
                                this.tvExerciseHeaderCalories.setVisibility(View.VISIBLE);
                                this.tvCalBurned.setVisibility(View.VISIBLE);
                            } else {
                                this.tvExerciseHeaderCalories.setVisibility(View.GONE);
                                this.tvCalBurned.setVisibility(View.GONE);
                            }
                            if (objFitness.has("distance_information")) {
                                // The value is fetched generically first so that a non-object,
                                // such as JSON null, is skipped instead of making getJSONObject
                                // throw.
                                Object gObj = objFitness.get("distance_information");
                                if (gObj instanceof JSONObject) {
                                    JSONObject objDistance = objFitness.getJSONObject("distance_information");
                                    strDeviceDistance = objDistance.getString("today_distance_total");
                                    hasDevice = true;
                                    String strDistanceUnit = objDistance.getString("distance_unit");
                                    // "Miles" in any letter case appends " mi" and every other
                                    // unit appends " km"; "3.2" with Miles shows "3.2 mi".
                                    if (strDistanceUnit.equalsIgnoreCase("Miles")) {
                                        strDeviceDistance = strDeviceDistance + " mi";
                                    } else {
                                        strDeviceDistance = strDeviceDistance + " km";
                                    }
                                }
                            }
                            if (objFitness.has("step_information")) {
                                Object gObj = objFitness.get("step_information");
                                if (gObj instanceof JSONObject) {
                                    JSONObject objSteps = objFitness.getJSONObject("step_information");
                                    // Either device object being present sets hasDevice, which
                                    // ExerciseListAdapter receives.
                                    hasDevice = true;
                                    numDeviceSteps = Utilities.safeParseInt(objSteps.getString("step_total"));
                                    numDeviceStepGoal = Utilities.safeParseInt(objSteps.getString("step_goal"));
                                }
                            }
                        }
                        // Old fitness views are removed first so that repeated loads do not stack
                        // copies.
                        this.llFitness.removeAllViews();
                        ExerciseListAdapter exerciseApapter = new ExerciseListAdapter(getActivity(), R.layout.fitnessviewwrapper, fitnessList, this.currentDate, this.dailyGoalRangeFit, intCalsBunrned, hasDevice, strDeviceDistance, numDeviceSteps, numDeviceStepGoal);
                        exerciseApapter.InflateAdapter(this.llFitness);

                        // Grouping pattern: 12345 steps shows as "12,345" in a locale that groups
                        // with commas.
                        DecimalFormat decF = new DecimalFormat("#,###,###");
                        this.tvStepsTotal.setText(decF.format(numDeviceSteps));
                        this.tvDistanceTotal.setText(strDeviceDistance);
                        this.tvStepsGoal.setText(decF.format(numDeviceStepGoal));
                        // The distance shows only when a distance object supplied a value.
                        if (strDeviceDistance.isEmpty()) {
                            this.tvDistanceTotal.setVisibility(View.GONE);
                            this.ivDistance.setVisibility(View.GONE);
                        } else {
                            this.tvDistanceTotal.setVisibility(View.VISIBLE);
                            this.ivDistance.setVisibility(View.VISIBLE);
                        }
                        // Steps, goal, divider and icon hide together only when both numbers are
                        // 0; a goal without any steps still shows all four.
                        if (numDeviceSteps == 0 && numDeviceStepGoal == 0) {
                            this.tvStepsTotal.setVisibility(View.GONE);
                            this.tvStepsGoal.setVisibility(View.GONE);
                            this.tvStepsDiv.setVisibility(View.GONE);
                            this.ivSteps.setVisibility(View.GONE);
                        } else {
                            this.tvStepsTotal.setVisibility(View.VISIBLE);
                            this.tvStepsGoal.setVisibility(View.VISIBLE);
                            this.tvStepsDiv.setVisibility(View.VISIBLE);
                            this.ivSteps.setVisibility(View.VISIBLE);
                        }

                        // Water values are reset before reading, so a response without
                        // water_information shows 0 glasses and sends a 0 goal number with later
                        // updates.
                        this.waterCupCnt = 0;
                        waterGoalNum = 0;
                        if (joResp.has("water_information")) {
                            JSONObject objWater = joResp.getJSONObject("water_information");
                            waterGoalNum = Utilities.safeParseLong(objWater.getString("watergoalnum"));
                            waterCupCnt = Utilities.safeParseInt(objWater.getString("watertoday"));
                        }
                        // The singular form is used only for exactly one: 1 gives "1 glass today",
                        // while 0 and 2 give "0 glasses today" and "2 glasses today".
                        String strWaterGlasses = this.waterCupCnt + " glasses today";
                        if (this.waterCupCnt == 1) {
                            strWaterGlasses = this.waterCupCnt + " glass today";
                        }
                        tvWaterValue.setText(strWaterGlasses);

                    } else {
                        // Reached when success is missing or is not 1.
                        if (getActivity() != null) {
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
                            builder.setPositiveButton("ok", null);
                            if (!getActivity().isFinishing()) {
                                builder.show();
                            }
                        }
                    }
                } else {
                    // Reached when the body parsed to something other than a JSON object.
                    String errMsg = "A server error occurred. Please try again.";
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(errMsg);
                    builder.setPositiveButton("ok", null);
                    if (!getActivity().isFinishing()) {
                        builder.show();
                    }
                }
            } else {
                // Reached when the body is empty.
                if (getActivity() != null) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage("An error occurred. Please make sure you are connected and try again.");
                    builder.setPositiveButton("ok", null);
                    if (!getActivity().isFinishing()) {
                        builder.show();
                    }
                }
            }
        }
        // Runs even when the activity is gone and nothing was parsed.
        if (progressDialog1 != null) {
            if (progressDialog1.isShowing()) {
                progressDialog1.dismiss();
            }
        }
        String scrollToSection = "";
        // The fragment arguments may request the fitness or water section. The key is not removed,
        // so every later load scrolls to that section again.
        Bundle bundle = getArguments();
        if (bundle != null) {
            scrollToSection = bundle.getString("com.meldavel.androidtracker.scrollToSection", scrollToSection);
        }
        if ("fitness".equals(scrollToSection)) {
            scrollToView(this.nsvMain, this.rlFitnessSection);

        } else if ("water".equals(scrollToSection)) {
            scrollToView(this.nsvMain, this.rlWaterSection);
        }
    }

    /**
     * Checks each entry in list order and returns the first one whose caption equals mealName
     * ignoring case or whose mealNum equals mealNum, where the server's 1 to 4 stand for the seeded
     * 0 to 3. An earlier number match therefore wins over a later name match. Returns null when
     * nothing matches, and callers then append a new meal. mealName must not be null.
     */
    private Meals mealsListWithNameInArray(int mealNum, String mealName) {
        int tmpMealNum = 0;
        Meals temp = null;
        for (int i = 0; i < this.adapterList.size(); i++) {
            tmpMealNum = this.adapterList.get(i).mealNum;
            if (mealName.equalsIgnoreCase(this.adapterList.get(i).caption)) {
                return this.adapterList.get(i);
            }
            if (tmpMealNum == (mealNum < 5 ? mealNum - 1 : mealNum)) {
                return this.adapterList.get(i);
            }
        }
        return temp;
    }

    private void loadDailyGoals() {
        // parses the "low-high" goal strings into the numeric goal ranges
        for (int i = 0; i < 4; i++) {
            int first;
            int second = 0;
            try {
                String range = Utilities.removeCommas(this.footerList[i]);
                // Splits at the first dash, so "1800-2200" gives 1800 and 2200. Any exception,
                // such as a string without a dash where indexOf returns -1 and substring throws,
                // stores 0 for both ends.
                int dash = range.indexOf("-");
                first = Integer.parseInt(range.substring(0, dash));
                second = Integer.parseInt(range.substring(dash + 1, range.length()));
            } catch (Exception e) {
                first = 0;
            }
            this.dailyGoalRange[i][0] = first;
            this.dailyGoalRange[i][1] = second;
        }
    }

    private void getThreadedHTTPDataMealPlan(FoodListItem fli) {
        // Builds the date as M/d/yyyy without zero padding, adding 1 to the month because
        // Calendar.MONTH counts from 0.
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(this.currentDate);
        int iDay = gc.get(Calendar.DAY_OF_MONTH);
        int iMonth = gc.get(Calendar.MONTH) + 1;
        int iYear = gc.get(Calendar.YEAR);
        String strDate = (iMonth) + "/" + (iDay) + "/" + iYear;

        final FoodListItem flif;
        flif = fli;
        this.fliSelected = fli;
        // Nothing is sent when no goal number has been parsed, even though the tap handler has
        // already flipped the checkbox and wasEaten.
        if (MTGoalNum > 0) {
            String checked;
            if (flif.getWasEaten()) {
                checked = "true";
            } else {
                checked = "false";
            }
            // bChecked carries the eaten state the tap just set, and meal is the food's meal
            // number minus 1.
            String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=14&iGoalDate=" + strDate + "&iGoalNum=" + this.MTGoalNum + "&nutrition_id=" + flif.getNutritionInfoID() + "&gram_weight=" + flif.getFoodWeight() + "&meal=" + String.valueOf(flif.getMealNum() - 1) + "&qty=" + String.valueOf(flif.getNumServing()) + "&amt_id=" + String.valueOf(flif.getAmtID()) + "&meal_id=" + String.valueOf(flif.getMealID()) + "&bChecked=" + checked + "&"
                + SPNetworkAsyncTask.getStandardQS(appState, this.getActivity());

            SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask(this.getActivity()) {
                @Override
                protected void onPostExecute(final String result) {
                    super.onPostExecute(result);
                    if (isViewAttached) {
                        if (result.contains("Error:")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(LogFrag.this.getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage(result);
                            builder.setPositiveButton("ok", null);
                            if (!LogFrag.this.getActivity().isFinishing()) {
                                builder.show();
                            }
                        } else {
                            // fliSelected is reset to this request's food because a tap on another
                            // food may have replaced it while this request was in flight.
                            fliSelected = flif;
                            parseMP(result);
                        }
                    }
                    if (progressDialog1 != null) {
                        if (progressDialog1.isShowing()) {
                            progressDialog1.dismiss();
                        }
                    }
                }
            };
            spNetworkTask.execute(requestURL);
        }
    }

    /**
     * Any non-empty body counts as success without being read; an empty one shows the connection
     * error.
     */
    private void parseMP(String strResponse) {
        if (strResponse.length() > 0) {
            setMealPlanItemPressed(fliSelected);
        } else {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            builder.setTitle("Oops");
            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            builder.setPositiveButton("ok", null);
            if (!getActivity().isFinishing()) {
                builder.show();
            }
        }
    }

    /**
     * Applies a confirmed meal-plan toggle locally instead of reloading. The tap handler has
     * already flipped wasEaten, so true means the food was just checked and its nutrients are
     * added; false means it was unchecked and they are subtracted.
     */
    private void setMealPlanItemPressed(FoodListItem fli) {
        int mealIDNum = fli.getMealNum();
        // The meal number is clamped so that mealIDNum - 1 is a valid index; a value below 1 or
        // beyond the section count falls back to 1, the first section.
        if (mealIDNum < 1) {
            mealIDNum = 1;
        }
        if(mealIDNum > adapterList.size()) {
            mealIDNum = 1;
        }

        if (fli.getIsMealPlan()) {
            // Redraws the food's own row when it has a bound view wrapper.
            FoodViewWrapper fvw = fli.getFoodViewWrapper();
            if (fvw != null) {
                fvw.populateFrom(fli);
            }
            if (fli.getWasEaten()) {
                this.adapterList.get(mealIDNum - 1).calories += fli.getCalories();
                this.adapterList.get(mealIDNum - 1).carbs += fli.getCarbs();
                this.adapterList.get(mealIDNum - 1).fat += fli.getFat();
                this.adapterList.get(mealIDNum - 1).protein += fli.getProtein();
                // The section caption is redrawn with the meal's new totals and the standard name
                // from mealNameFromID.
                this.foodAdapter.modifySectionCaption(mealNameFromID(mealIDNum), (mealIDNum - 1), this.adapterList.get(mealIDNum - 1).calories, this.adapterList.get(mealIDNum - 1).carbs, this.adapterList.get(mealIDNum - 1).fat, this.adapterList.get(mealIDNum - 1).protein);
                if (dailyTotals != null) {
                    dailyTotals[0] += fli.getCalories();
                    dailyTotals[1] += fli.getCarbs();
                    dailyTotals[2] += fli.getFat();
                    dailyTotals[3] += fli.getProtein();
                    // The remaining-range footer slots are recomputed from the numeric goals and
                    // the new totals: a calorie goal of 1800-2200 with 700 eaten gives
                    // "1100-1500".
                    footerList[4] = determineRange(dailyGoalRange[0][0], dailyGoalRange[0][1], dailyTotals[0]);
                    footerList[5] = determineRange(dailyGoalRange[1][0], dailyGoalRange[1][1], dailyTotals[1]);
                    footerList[6] = determineRange(dailyGoalRange[2][0], dailyGoalRange[2][1], dailyTotals[2]);
                    footerList[7] = determineRange(dailyGoalRange[3][0], dailyGoalRange[3][1], dailyTotals[3]);
                    foodAdapter.setFooterText(this.footerList, dailyTotals);
                }
            } else {
                this.adapterList.get(mealIDNum - 1).calories -= fli.getCalories();
                this.adapterList.get(mealIDNum - 1).carbs -= fli.getCarbs();
                this.adapterList.get(mealIDNum - 1).fat -= fli.getFat();
                this.adapterList.get(mealIDNum - 1).protein -= fli.getProtein();
                this.foodAdapter.modifySectionCaption(mealNameFromID(mealIDNum), (mealIDNum - 1), this.adapterList.get(mealIDNum - 1).calories, this.adapterList.get(mealIDNum - 1).carbs, this.adapterList.get(mealIDNum - 1).fat, this.adapterList.get(mealIDNum - 1).protein);
                if (dailyTotals != null) {
                    dailyTotals[0] -= fli.getCalories();
                    dailyTotals[1] -= fli.getCarbs();
                    dailyTotals[2] -= fli.getFat();
                    dailyTotals[3] -= fli.getProtein();
                    footerList[4] = determineRange(dailyGoalRange[0][0], dailyGoalRange[0][1], dailyTotals[0]);
                    footerList[5] = determineRange(dailyGoalRange[1][0], dailyGoalRange[1][1], dailyTotals[1]);
                    footerList[6] = determineRange(dailyGoalRange[2][0], dailyGoalRange[2][1], dailyTotals[2]);
                    footerList[7] = determineRange(dailyGoalRange[3][0], dailyGoalRange[3][1], dailyTotals[3]);
                    foodAdapter.setFooterText(this.footerList, dailyTotals);
                }
            }
            // Runs after both the caption and footer updates so the list redraws once with all the
            // changes.
            foodAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps 1 to 4 onto the standard meal names; any other number yields an empty caption.
     */
    public String mealNameFromID(int i) {
        String retString = "";
        switch (i) {
            case 1:
                retString = "Breakfast";
                break;
            case 2:
                retString = "Lunch";
                break;
            case 3:
                retString = "Dinner";
                break;
            case 4:
                retString = "Snack";
                break;
            default:
                break;
        }
        return retString;
    }

    /**
     * Subtracts the amount eaten from both ends and floors each at zero: 1800 and 2200 less 2000
     * gives "0-200".
     */
    private String determineRange(int lowRange, int highRange, int modifier) {
        int newLow = lowRange - modifier;
        int newHigh = highRange - modifier;
        if (newLow < 0) {
            newLow = 0;
        }
        if (newHigh < 0) {
            newHigh = 0;
        }
        return (Integer.toString(newLow) + "-" + Integer.toString(newHigh));
    }

    private void deleteThreadedHTTPFood(final long delid) {
        // A progress dialog opens unless one is already showing or the activity is finishing. It
        // is dismissed right after the success path starts the reload, not when the reload
        // completes.
        if ((progressDialog1 == null || !progressDialog1.isShowing()) && !getActivity().isFinishing()) {
            progressDialog1 = ProgressDialog.show(getActivity(), "", "Deleting Food...", true, false);
        }
        // The goal number comes from appState, which the last load set, rather than from the
        // MTGoalNum field.
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=4&del_id=" + Long.toString(delid) + "&MTGoalNum=" + Long.toString(appState.getMTGoalNum()) + "&"
            + SPNetworkAsyncTask.getStandardQS(appState, this.getActivity());

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(final String result) {
                super.onPostExecute(result);
                // On success the whole day is reloaded, so totals and footers come back from the
                // server instead of being patched locally.
                if (result.contains("Error:")) {
                    if (LogFrag.this.getActivity() != null) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(LogFrag.this.getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if (!LogFrag.this.getActivity().isFinishing()) {
                            builder.show();
                        }
                    }
                } else {
                    getThreadedHTTPData();
                }
                if (progressDialog1 != null) {
                    if (progressDialog1.isShowing()) {
                        progressDialog1.dismiss();
                    }
                }
            }
        };
        spNetworkTask.execute(requestURL);
    }

    /**
     * Focuses the view, then posts the scroll to the current thread's looper so it runs after the
     * calling code has returned. The target y is the view's bottom edge in its parent's
     * coordinates.
     */
    public static void scrollToView(final NestedScrollView scrollView, final View view) {
        view.requestFocus();
        new Handler().post(new Runnable() {
            public void run() {
                scrollView.smoothScrollTo(0, view.getBottom());
            }
        });
    }

    /**
     * Passes the calorie figures of the last load; the date here is formatted with the device's
     * default locale, unlike the other date strings in this class.
     */
    private View.OnClickListener llCalRemain_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CalorieSummaryDialog calsumDialog = new CalorieSummaryDialog();
            Bundle bArgs = new Bundle();
            bArgs.putInt("newCalGoalFlag", newCalGoalFlag);
            bArgs.putInt("origCalGoalLow", origCalGoalLow);
            bArgs.putInt("origCalGoalHigh", origCalGoalHigh);
            bArgs.putInt("calEatenValue", calEatenValue);
            bArgs.putInt("calBurnedValue", calBurnedValue);
            bArgs.putInt("calRemainRangeHigh", calRemainRangeHigh);
            bArgs.putInt("calRemainRangeLow", calRemainRangeLow);
            bArgs.putInt("dailyCalGoalLow", calEatenRangeLow);
            bArgs.putInt("dailyCalGoalHigh", calEatenRangeHigh);

            String DATE_FORMAT = "MM/dd/yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            bArgs.putString("currentDate", sdf.format(currentDate));

            calsumDialog.setArguments(bArgs);
            if (!getActivity().isFinishing()) {
                calsumDialog.show(getActivity().getSupportFragmentManager(), "CALORIESUMMARYDIALOG");
            }
        }
    };
    private View.OnClickListener llFood_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row's tag is read as an Integer position and handed to getDetailItem; a null
            // result does nothing.
            int pos = (Integer) v.getTag();
            if (foodAdapter != null) {
                FoodListItem fli = (FoodListItem) foodAdapter.getDetailItem(pos);
                if (fli != null) {
                    // Meal-plan rows toggle in place: wasEaten and the checkbox flip at once, then
                    // the new state is sent to the server.
                    if (fli.getIsMealPlan()) {
                        CheckBox cbMealPlanEaten = (CheckBox) v.findViewById(R.id.cbMealPlanEaten);
                        if (fli.getWasEaten()) {
                            fli.setWasEaten(false);
                            cbMealPlanEaten.setChecked(false);
                        } else {
                            fli.setWasEaten(true);
                            cbMealPlanEaten.setChecked(true);
                        }
                        getThreadedHTTPDataMealPlan(fli);
                    } else {
                        // Quick entries open FoodQuickEntry with their stored nutrients; other
                        // foods open FoodDetail in edit mode. Both are started from the activity,
                        // so their results arrive at the activity's onActivityResult.
                        if(fli.getQuickEntry() == 1) {
                            Intent intent = new Intent(getActivity(), FoodQuickEntry.class);
                            intent.putExtra("com.meldavel.app.foodID", fli.getNutritionInfoID());
                            intent.putExtra("com.meldavel.app.mealName", fli.getMealName());
                            intent.putExtra("com.meldavel.app.delID", fli.getDeleteID());
                            intent.putExtra("com.meldavel.app.isEditMode", true);
                            String DATE_FORMAT = "MM/dd/yyyy";
                            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
                            intent.putExtra("com.meldavel.app.foodDate", sdf.format(currentDate));
                            intent.putExtra("com.meldavel.app.MTGoalNum", appState.getMTGoalNum());
                            intent.putExtra("com.meldavel.app.Calories", fli.getCalories());
                            intent.putExtra("com.meldavel.app.Carbohydrates", fli.getCarbs());
                            intent.putExtra("com.meldavel.app.Fat", fli.getFat());
                            intent.putExtra("com.meldavel.app.Protein", fli.getProtein());
                            getActivity().startActivityForResult(intent, 0);
                        } else {
                            Intent intent = new Intent(getActivity(), FoodDetail.class);
                            intent.putExtra("com.meldavel.app.foodName", fli.getName());
                            intent.putExtra("com.meldavel.app.foodID", fli.getNutritionInfoID());
                            intent.putExtra("com.meldavel.app.foodServings", fli.getNumServing());
                            intent.putExtra("com.meldavel.app.foodServingUnits", fli.getServingUnitName());
                            intent.putExtra("com.meldavel.app.foodAmtID", fli.getAmtID());
                            intent.putExtra("com.meldavel.app.mealName", fli.getMealName());
                            intent.putExtra("com.meldavel.app.delID", fli.getDeleteID());
                            intent.putExtra("com.meldavel.app.isEditMode", true);
                            String DATE_FORMAT = "MM/dd/yyyy";
                            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
                            intent.putExtra("com.meldavel.app.foodDate", sdf.format(currentDate));
                            intent.putExtra("com.meldavel.app.MTGoalNum", appState.getMTGoalNum());
                            intent.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FOOD_TO_FOOD_DETAIL);
                            getActivity().startActivityForResult(intent, Constants.INTENT_FOOD_TO_FOOD_DETAIL);
                        }
                    }
                }
            }
        }
    };
    private View.OnLongClickListener llFood__OnItemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int pos = (Integer) v.getTag();
            if (foodAdapter != null) {
                final FoodListItem fli = (FoodListItem) foodAdapter.getDetailItem(pos);
                if (fli != null) {
                    // Meal-plan foods cannot be deleted; falling through to return false leaves
                    // the long press unconsumed.
                    if (fli.getIsMealPlan()) {
                        //if MealPlan, we do NOT want to delete it
                    } else {
                        AlertDialog.Builder confirmDel = new AlertDialog.Builder(getActivity());
                        confirmDel.setTitle("Delete Entry");
                        // Html.fromHtml renders the food's name in bold on its own line below the
                        // question.
                        confirmDel.setMessage(Html.fromHtml("Are you sure you want to delete: <br /><b>" + fli.getName() + "</b>"));
                        confirmDel.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        confirmDel.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Deletion uses the food's delete ID and reloads the day when the
                                // server accepts it.
                                deleteThreadedHTTPFood(fli.getDeleteID());
                            }
                        });
                        if (!getActivity().isFinishing()) {
                            confirmDel.show();
                        }
                        // Returning true consumes the long press so no tap follows it.
                        return true;
                    }
                }
            }
            return false;
        }
    };
    private View.OnClickListener ibWaterSubtract_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping minus at 0 computes -1 and sends nothing, so the count cannot go below zero
            // this way.
            intUpdateCupVal = waterCupCnt - 1;
            if (intUpdateCupVal >= 0) {
                getThreadedHTTPDataUpdateCups();
            }
        }
    };
    private View.OnClickListener ibWaterAdd_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Plus has no upper limit; each tap requests the shown count plus one.
            intUpdateCupVal = waterCupCnt + 1;
            getThreadedHTTPDataUpdateCups();
        }
    };
    /**
     * This button and the water speed-dial action open the same WaterDialog with the same update
     * listener.
     */
    private View.OnClickListener btnAddWater_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WaterDialog wDialog = new WaterDialog();
            wDialog.setOnWaterUpdateListener(WaterDialog_OnWaterUpdateListener);
            if (!getActivity().isFinishing()) {
                wDialog.show(getActivity().getSupportFragmentManager(), "WATERDIALOG");
            }
        }
    };
    /**
     * Callback from WaterDialog. It takes the glass count and display text as given and clamps a
     * negative count to 0; nothing is sent to the server here.
     */
    private OnWaterUpdate WaterDialog_OnWaterUpdateListener = new OnWaterUpdate() {
        @Override
        public void onWaterUpdate(String txtWater, int intGlasses) {
            Log.d(TAG, "onWaterUpdate " + txtWater + "  : " + intGlasses);
            waterCupCnt = intGlasses;
            if (waterCupCnt < 0) {
                waterCupCnt = 0;
            }
            tvWaterValue.setText(txtWater);
        }
    };
    /**
     * Logs an analytics event when available, switches MainActivity to screen 2 through its menu
     * control, and then closes the menu if it is open.
     */
    private View.OnClickListener addFoodButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (appState.mFirebaseAnalytics != null) {
                Bundle bundleAppMeasurement = new Bundle();
                appState.mFirebaseAnalytics.logEvent("nav_log_track_food", bundleAppMeasurement);
            }
            ((MainActivity) getActivity()).menuControl.gotoSreen(2, null, null);
            if (isFabMenuOpen) {
                collapseFabMenu();
            }
        }
    };
    /**
     * Switches MainActivity to screen 6 before logging the event, then closes the menu if it is
     * open.
     */
    private View.OnClickListener addFitnessButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity) getActivity()).menuControl.gotoSreen(6, null, null);
            if (appState.mFirebaseAnalytics != null) {
                Bundle bundleAppMeasurement = new Bundle();
                appState.mFirebaseAnalytics.logEvent("nav_log_track_fitness", bundleAppMeasurement);
            }
            if (isFabMenuOpen) {
                collapseFabMenu();
            }
        }
    };
    private View.OnClickListener fabScan_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // fireScan is set on appState before the switch to screen 2; the extras carry the
            // shown date and tab index 0.
            appState.fireScan = true;
            if (appState.mFirebaseAnalytics != null) {
                Bundle bundleAppMeasurement = new Bundle();
                appState.mFirebaseAnalytics.logEvent("nav_log_fab_scan", bundleAppMeasurement);
            }
            String DATE_FORMAT = "MM/dd/yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            Bundle extras = new Bundle();
            extras.putString("com.meldavel.app.currentDate", sdf.format(currentDate));
            extras.putInt("com.meldavel.androidtracker.tabIndex", 0);
            ((MainActivity) getActivity()).menuControl.gotoSreen(2, extras, null);

            if (isFabMenuOpen) {
                collapseFabMenu();
            }
        }
    };

    private View.OnClickListener fabWater_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (appState.mFirebaseAnalytics != null) {
                Bundle bundleAppMeasurement = new Bundle();
                appState.mFirebaseAnalytics.logEvent("nav_log_fab_water", bundleAppMeasurement);
            }
            WaterDialog wDialog = new WaterDialog();
            wDialog.setOnWaterUpdateListener(WaterDialog_OnWaterUpdateListener);
            if (!getActivity().isFinishing()) {
                wDialog.show(getActivity().getSupportFragmentManager(), "WATERDIALOG");
            }
            if (isFabMenuOpen) {
                collapseFabMenu();
            }
        }
    };

    /**
     * Non-premium users get the upgrade dialog with the export message and an event value in its
     * arguments.
     */
    private View.OnClickListener btnExportDateLocked_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PremiumUpgradeDialog premiumUpgradeDialog = new PremiumUpgradeDialog();
            Bundle bArgs = new Bundle();
            bArgs.putString("srtMessage", "Upgrade to Premium to download CSV files containing your food, exercise and measurement history.");
            bArgs.putString("eventValue", "Premium_Info_Data_Export");
            premiumUpgradeDialog.setArguments(bArgs);
            if (!getActivity().isFinishing()) {
                premiumUpgradeDialog.show(getActivity().getSupportFragmentManager(), "PREMIUMUPGRADEDIALOG");
            }
        }
    };

    /**
     * Premium users are taken to screen 53 through MainActivity's menu control.
     */
    private View.OnClickListener btnExportData_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity) getActivity()).menuControl.gotoSreen(53, null, null);
        }
    };

    private void getThreadedHTTPDataUpdateCups() {
        // Negative values are clamped to 0 before sending, and the water goal number from the last
        // load goes with the new count.
        if (this.intUpdateCupVal < 0) {
            this.intUpdateCupVal = 0;
        }
        String DATE_FORMAT = "MM/dd/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=7&dt="
            + sdf.format(currentDate)
            + "&goalNum=" + Long.toString(waterGoalNum)
            + "&scoreVal=" + Integer.toString(this.intUpdateCupVal)
            + "&rformat=json&"
            + SPNetworkAsyncTask.getStandardQS(appState, this.getActivity());

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask(this.getActivity()) {
            @Override
            protected void onPostExecute(final String result) {
                super.onPostExecute(result);
                // Same error handling as the day load; a successful body goes to
                // parseDataUpdateCups.
                if (isViewAttached) {
                    if (result.contains("Error:")) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(LogFrag.this.getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if (!LogFrag.this.getActivity().isFinishing()) {
                            builder.show();
                        }
                    } else {
                        try {
                            parseDataUpdateCups(result);
                        } catch (JSONException e) {
                            Log.e(TAG, "json parse exception : " + e.toString());
                        }
                    }
                }
                if (progressDialog1 != null) {
                    if (progressDialog1.isShowing()) {
                        progressDialog1.dismiss();
                    }
                }
            }
        };
        spNetworkTask.execute(requestURL);
    }

    private void parseDataUpdateCups(final String str) throws JSONException {
        if (progressDialog1 != null) {
            progressDialog1.dismiss();
        }
        if (str.length() > 0) {
            // The requested count is applied first. On success, the server's watertoday replaces
            // it when present; on failure, the requested value stays while the message is shown.
            waterCupCnt = this.intUpdateCupVal;
            JSONObject joResp = new JSONObject(str);
            if (joResp.has("success") && joResp.getInt("success") == 1) {
                if (joResp.has("watertoday")) {
                    waterCupCnt = Utilities.safeParseInt(joResp.getString("watertoday"));
                }
                if (joResp.has("watergoalnum")) {
                    waterGoalNum = Utilities.safeParseLong(joResp.getString("watergoalnum"));
                }
            } else {
                if (getActivity() != null) {
                    String errMsg = "An error occurred. Please make sure you are connected and try again.";
                    // A non-empty msg from the server replaces the generic text, prefixed with
                    // "Error:".
                    if (joResp.has("msg") && !joResp.getString("msg").isEmpty()) {
                        errMsg = "Error:  " + joResp.getString("msg");
                    }
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(errMsg);
                    builder.setPositiveButton("ok", null);
                    if (!getActivity().isFinishing()) {
                        builder.show();
                    }
                }
            }
            if (waterCupCnt < 0) {
                waterCupCnt = 0;
            }
            String strWaterGlasses = this.waterCupCnt + " glasses today";
            if (this.waterCupCnt == 1) {
                strWaterGlasses = this.waterCupCnt + " glass today";
            }
            // The label is only updated while it is on screen.
            if (tvWaterValue.isShown()) {
                tvWaterValue.setText(strWaterGlasses);
            }
        } else {
            // Reached when the body is empty; the shown count is left unchanged.
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            builder.setTitle("Oops");
            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            builder.setPositiveButton("ok", null);
            if (!getActivity().isFinishing()) {
                builder.show();
            }
        }
    }
}
