/*
 * Runs a paged goal-setup wizard and posts the collected answers to the server. A ViewPager shows
 * up to three pages, each an instance of the nested fragment that configures itself by its tab
 * title: Birthday/Gender, then Height/Weight, then Plan/Activity. The Birthday/Gender page is left
 * out when userInfoNeeded is set and neither its gender flag nor its birthdate flag is 1. Whenever
 * a page is selected, the page just before it is validated; valid values are committed to the
 * REGINFO shared preferences, and invalid ones send the pager back. From the last page, Next
 * stores the plan and activity level, computes a target date, rebuilds the whole request from
 * REGINFO and sends it with an async network task. That task's JSON reply either opens the
 * registration-complete screen or shows an error dialog.
 */
package com.meldavel.androidtracker;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.meldavel.androidtracker.adapters.ActivityListAdapter;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.extensions.SpFragment;
import com.meldavel.androidtracker.models.ActivityItem;
import com.meldavel.androidtracker.models.SpTabItem;
import com.meldavel.androidtracker.utils.NameValuePair;
import com.meldavel.androidtracker.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GoalSetupActivity extends SpActivity {
    /**
     * Log tag used when the goal-setup reply cannot be parsed as JSON in the network callback.
     */
    private static final String TAG = GoalSetupActivity.class.getSimpleName();
    /**
     * The {@link FragmentPagerAdapter} that provides the fragments for each
     * of the sections.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    MenuItem menuItemHome;
    /**
     * Captured when the menu is inflated; onPageSelected swaps its icon between a forward arrow
     * and a check mark, and checks it for null because it is only set once onCreateOptionsMenu has
     * run.
     */
    MenuItem menuItemNext;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    /**
     * Row of progress step views; onPageSelected highlights every child whose index is at or below
     * the selected page and dims the rest.
     */
    LinearLayout llProgress;
    View vProgress1;
    /**
     * Fourth progress step, hidden in onCreate when the wizard has one page fewer.
     */
    View vProgress4;
    /**
     * Progress dialog shown while the goal request runs and dismissed in the task's onPostExecute;
     * a new one is only created when none is showing.
     */
    private ProgressDialog progressDialog1 = null;
    /**
     * Activity level read back from REGINFO in the save step (default 1); parseDataJson turns it
     * into a label for analytics after a successful reply.
     */
    long howactiveFromFile = 1;
    /**
     * Weekly amount as sent to the server ("0", "0.5", "1", "1.5" or "2"); the save step sets it
     * and parseDataJson reuses it as an analytics value on success.
     */
    String plan="0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place while the base class's
        // onCreate runs.
        activityName = "Goal Setup";
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_goal_setup);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Goal Set Up");

        // Create the adapter that will return a fragment for each section
        // of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // The page-change listener does all validation and saving, so page moves are only checked
        // while it is attached.
        mViewPager.addOnPageChangeListener(mViewPager_OnPageChangeListener);

        llProgress = (LinearLayout) findViewById(R.id.llProgress);
        vProgress1 = findViewById(R.id.vProgress1);
        // The first progress step starts selected to match the initial page.
        vProgress1.setSelected(true);
        vProgress4 = findViewById(R.id.vProgress4);
        // The fourth progress view is hidden only when userInfoNeeded exists and both its gender
        // and birthdate flags are 0. In that case the adapter also leaves out the Birthday/Gender
        // page, so the wizard has one step fewer.
        if (appContext.userInfoNeeded != null && appContext.userInfoNeeded.gender == 0 && appContext.userInfoNeeded.birthdate == 0) {
            vProgress4.setVisibility(View.GONE);
        }
    }


    @Override
    public void onBackPressed() {
        // Back always leaves the wizard outright, without paging back and without saving the
        // current page; only the toolbar home button steps back one page at a time.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_registration, menu);
        menuItemHome = menu.findItem(android.R.id.home);
        menuItemNext = menu.findItem(R.id.action_next);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow steps back one page and only leaves the wizard from the first page.
        if (id == android.R.id.home) {
            movePrevios();
            return true;
        }

        // Next either advances or, on the last page, submits; see moveNext.
        if (id == R.id.action_next) {
            moveNext();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Advances one page, or on the last page starts the save-and-submit step instead. Advancing
     * fires onPageSelected, which validates the page just left and may send the pager straight
     * back to it.
     */
    public void moveNext() {

        int intFragmentPosition = mViewPager.getCurrentItem();
        // With three pages, only position 2 submits and positions 0 and 1 advance; with two pages,
        // position 1 submits.
        if (intFragmentPosition >= (mSectionsPagerAdapter.getCount() - 1)) {
            saveRegistrationThreadedHTTPData(intFragmentPosition);
            return;
        } else {
            mViewPager.setCurrentItem(intFragmentPosition + 1);
        }
    }

    /**
     * Steps back one page; from page 0 it falls through to onBackPressed, which finishes the
     * activity. Stepping back also fires onPageSelected, which validates the page before the newly
     * shown one, not the page just left.
     */
    public void movePrevios() {

        int intFragmentPosition = mViewPager.getCurrentItem();
        if (intFragmentPosition > 0) {
            mViewPager.setCurrentItem(intFragmentPosition - 1);
        } else {
            onBackPressed();
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends SpFragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Tab title and layout id travel in the fragment arguments. onCreateView and
         * onActivityCreated branch on the title, so these titles must match the ones
         * SectionsPagerAdapter gives its tab items, compared ignoring case.
         */
        private static final String ARG_TAB_TITLE = "tab_title";
        private static final String ARG_LAYOUT_RESOURCE = "layout_resource";
        RelativeLayout rlStandard;
        RelativeLayout rlMetric;
        ImageButton ibGenderMale;
        ImageButton ibGenderFemale;
        RelativeLayout rlGender;
        RelativeLayout rlBirthdate;
        /**
         * Read by the activity when it validates the Birthday/Gender page; onCreateView gives it
         * either a default date or the stored one, and the date picker replaces it.
         */
        public Date birthdate = null;
        /**
         * Gender string written to REGINFO on validation; the two image buttons change it, and
         * onCreateView may replace it from app state or from stored preferences.
         */
        String gender = "female";
        /**
         * Date the picker opens on, with the month zero-based as in Calendar; kept in step with
         * birthdate.
         */
        private int mYear, mMonth, mDay;
        public EditText etHeight;
        public EditText etWeight;
        public EditText etGoalWeight;
        public EditText etBirthdate;
        /**
         * The activity reads these pickers directly when it validates the page: feet and inches in
         * standard mode, centimeters in metric mode.
         */
        NumberPicker npFeet;
        NumberPicker npInches;
        NumberPicker npCentimeters;
        ListView lvActivity;
        ListView lvGoal;
        /**
         * Backing list for the activity-level list; the id of the selected item becomes
         * rbHowActive.
         */
        ArrayList<ActivityItem> activeAdapterList = new ArrayList<>();
        public TextInputLayout tilHeight;
        public TextInputLayout tilWeight;
        public TextInputLayout tilGoalWeight;
        public TextInputLayout tilBirthdate;
        /**
         * True when the device locale's country is not US, or when REGINFO holds "metric" for a US
         * locale. It decides which height pickers are shown and which weight ranges the activity
         * enforces.
         */
        public boolean isMetric = false;

        /**
         * Kept empty; values go in through newInstance arguments so that they survive recreation
         * by the fragment manager.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber, SpTabItem spTabItem) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            // The title stored here picks which page branch onCreateView and onActivityCreated
            // run; the layout id picks the inflated view.
            args.putString(ARG_TAB_TITLE, spTabItem.title);
            args.putInt(ARG_LAYOUT_RESOURCE, spTabItem.layoutRes);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflaterView, ViewGroup container,
                Bundle savedInstanceState) {
            appState = (SpApplication) getActivity().getApplicationContext();
            int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            String pageTitle = getArguments().getString(ARG_TAB_TITLE);
            int layout = getArguments().getInt(ARG_LAYOUT_RESOURCE);
            View rootView = inflaterView.inflate(layout, container, false);
            // Any locale country other than US starts the fragment in metric. The stored unit
            // below can switch a US locale to metric, but it never switches a non-US locale back
            // to standard.
            if((((SpActivity) getActivity()).getLocale().getCountry()).equalsIgnoreCase("US") == false) {
                isMetric = true;
            }
            // REGINFO is the same preferences file the activity writes as each page passes
            // validation, so reopening the wizard refills the earlier answers.
            SharedPreferences prefs = getActivity().getSharedPreferences("REGINFO", Context.MODE_PRIVATE);
           if (pageTitle.equalsIgnoreCase("Birthday/Gender")) {
                if(appState.mFirebaseAnalytics != null) {
                    Bundle bundle = new Bundle();
                    appState.mFirebaseAnalytics.logEvent("setup_funnel_birthday_gender", bundle);
                }
                rlGender = (RelativeLayout) rootView.findViewById(R.id.rlGender);
                rlBirthdate = (RelativeLayout) rootView.findViewById(R.id.rlBirthdate);
                final Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                c.add(Calendar.YEAR, -18);
                // The default picker date is today's month and day in 1986. The calendar shifted
                // back 18 years only supplies the month and day, because the year is fixed here.
                mYear = 1986;
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);
                ibGenderMale = (ImageButton) rootView.findViewById(R.id.ibGenderMale);
                ibGenderFemale = (ImageButton) rootView.findViewById(R.id.ibGenderFemale);
                ibGenderMale.setOnClickListener(ibGenderMale_OnClickListener);
                ibGenderFemale.setOnClickListener(ibGenderFemale_OnClickListener);
                // The app-level gender of 0 preselects male. A stored gender below replaces this
                // preselection.
                if (appState.gender == 0) {
                    gender = "male";
                    ibGenderMale.setImageResource(R.drawable.male_selected);
                    ibGenderFemale.setImageResource(R.drawable.female);
                }
               // Default birth date built from those fields, e.g. a run on 14 March yields
               // 03/14/1986 in the field.
               birthdate = new GregorianCalendar(mYear, mMonth, mDay).getTime();
               final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

               tilBirthdate = (TextInputLayout)rootView.findViewById(R.id.tilBirthdate);
               etBirthdate = (EditText) rootView.findViewById(R.id.etBirthdate);
               if(prefs != null) {
                   String strBirthdate = prefs.getString("BIRTHDATE", "");
                   try
                   {
                       // A stored date in MM/dd/yyyy replaces the default and resets the picker
                       // start fields to it. If parsing throws, the exception is ignored and the
                       // 1986 default stays.
                       birthdate = simpleDateFormat.parse(strBirthdate);
                       GregorianCalendar cal=new GregorianCalendar();
                       cal.setTime(birthdate);
                       mYear = cal.get(Calendar.YEAR);
                       mMonth = cal.get(Calendar.MONTH);
                       mDay = cal.get(Calendar.DAY_OF_MONTH);

                   }catch (Exception e){}


                   // A stored "male" (in any case) selects male and any other stored value selects
                   // female. With no stored GENDER, the preselection made from app state stands.
                   String strgender = prefs.getString("GENDER", "female");
                   if(strgender.equalsIgnoreCase("male")==true) {
                       gender=strgender;
                       ibGenderMale.setImageResource(R.drawable.male_selected);
                       ibGenderFemale.setImageResource(R.drawable.female);
                   } else if (prefs.contains("GENDER")) {
                       gender = "female";
                       ibGenderFemale.setImageResource(R.drawable.female_selected);
                       ibGenderMale.setImageResource(R.drawable.male);
                   }


               }
               etBirthdate.setText(simpleDateFormat.format(birthdate));
                etBirthdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens on the current mYear, mMonth and mDay, so after a pick
                        // it reopens on the chosen date.
                        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), dpBirthdate_OnDateSetListener, mYear, mMonth, mDay);
                        // Showing is skipped when the host activity is finishing or destroyed.
                        if(!getActivity().isDestroyed() && !getActivity().isFinishing()){ datePickerDialog.show(); }
                    }
                });

           } else if(pageTitle.equalsIgnoreCase("Height/Weight")) {
                if(appState.mFirebaseAnalytics != null) {
                    Bundle bundle = new Bundle();
                    appState.mFirebaseAnalytics.logEvent("setup_funnel_height_weight", bundle);
                }

               rlStandard = (RelativeLayout) rootView.findViewById(R.id.rlStandard);
               // Touching the page background hides the soft keyboard; returning false leaves the
               // touch to normal handling, so the touched views still react.
               rlStandard.setOnTouchListener(new View.OnTouchListener() {
                   @Override
                   public boolean onTouch(View view, MotionEvent motionEvent) {
                       InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                               .getSystemService(Activity.INPUT_METHOD_SERVICE);
                       if (inputMethodManager != null && getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null){
                           inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),0);
                       }
                       return false;
                   }
               });
                rlMetric = (RelativeLayout) rootView.findViewById(R.id.rlMetric);
               rlMetric.setOnTouchListener(new View.OnTouchListener() {
                   @Override
                   public boolean onTouch(View view, MotionEvent motionEvent) {
                       InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                               .getSystemService(Activity.INPUT_METHOD_SERVICE);
                       if (inputMethodManager != null && getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null){
                           inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),0);
                       }
                       return false;
                   }
               });
                etHeight = (EditText) rootView.findViewById(R.id.etHeight);
               // The height text is written by the picker listeners, so touching the field only
               // hides the keyboard and lets the touch pass on.
               etHeight.setOnTouchListener(new View.OnTouchListener() {
                   @Override
                   public boolean onTouch(View view, MotionEvent motionEvent) {
                       InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                               .getSystemService(Activity.INPUT_METHOD_SERVICE);
                       if (inputMethodManager != null && getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null){
                           inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),0);
                       }
                       return false;
                   }
               });
               tilHeight = (TextInputLayout)rootView.findViewById(R.id.tilHeight);
               etWeight = (EditText)rootView.findViewById(R.id.etWeight);
               tilWeight = (TextInputLayout)rootView.findViewById(R.id.tilWeight);
               etGoalWeight = (EditText)rootView.findViewById(R.id.etGoalWeight);
               tilGoalWeight = (TextInputLayout)rootView.findViewById(R.id.tilGoalWeight);
               npFeet = (NumberPicker) rootView.findViewById(R.id.npFeet);
                // Feet run from 3 to 7 and inches from 0 to 11 with wrapping off, starting at 5
                // feet 3 inches; onPageSelected checks these same ranges.
                npFeet.setMaxValue(7);
                npFeet.setMinValue(3);
               npFeet.setValue(5);
               npFeet.setWrapSelectorWheel(false);
               npFeet.setOnValueChangedListener(npFeetInches_onValueChangeListener);
               // Touching a picker hides the keyboard left open by the weight fields before the
               // wheel is used.
               npFeet.setOnTouchListener(new View.OnTouchListener() {
                   @Override
                   public boolean onTouch(View view, MotionEvent motionEvent) {
                       InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                               .getSystemService(Activity.INPUT_METHOD_SERVICE);
                       if (inputMethodManager != null && getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null){
                           inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),0);
                       }
                       return false;
                   }
               });
               npInches = (NumberPicker) rootView.findViewById(R.id.npInches);
                npInches.setMaxValue(11);
                npInches.setMinValue(0);
                npInches.setValue(3);
               npInches.setWrapSelectorWheel(false);
               npInches.setOnValueChangedListener(npFeetInches_onValueChangeListener);
               npInches.setOnTouchListener(new View.OnTouchListener() {
                   @Override
                   public boolean onTouch(View view, MotionEvent motionEvent) {
                       InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                               .getSystemService(Activity.INPUT_METHOD_SERVICE);
                       if (inputMethodManager != null && getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null){
                           inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),0);
                       }
                       return false;
                   }
               });
               npCentimeters = (NumberPicker) rootView.findViewById(R.id.npCentimeters);
                // Centimeters run from 90 to 230 with wrapping off, starting at 160.
                npCentimeters.setMaxValue(230);
                npCentimeters.setMinValue(90);
                npCentimeters.setValue(160);
               npCentimeters.setWrapSelectorWheel(false);
               npCentimeters.setOnValueChangedListener(npCentimeters_onValueChangeListener);
               npCentimeters.setOnTouchListener(new View.OnTouchListener() {
                   @Override
                   public boolean onTouch(View view, MotionEvent motionEvent) {
                       InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                               .getSystemService(Activity.INPUT_METHOD_SERVICE);
                       if (inputMethodManager != null && getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null){
                           inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),0);
                       }
                       return false;
                   }
               });

               // Initial display chosen from the locale alone; the preference block below may
               // switch units and restore the stored height.
               if(isMetric == true) {
                   rlStandard.setVisibility(View.GONE);
                   rlMetric.setVisibility(View.VISIBLE);
                   etHeight.setText(npCentimeters.getValue() + " Centimeters");
               } else {
                   rlMetric.setVisibility(View.GONE);
                   rlStandard.setVisibility(View.VISIBLE);
                   etHeight.setText(npFeet.getValue() + " Feet " + npInches.getValue() + " Inches");
               }
               if(prefs != null) {
                   // Weights are restored as the raw text that was saved, without parsing.
                   etWeight.setText(prefs.getString("CURRENTWEIGHT", ""));
                   etGoalWeight.setText(prefs.getString("GOALWEIGHT", ""));
                   String md = prefs.getString("MEASUREMENTUNIT", "standard");
                   if(isMetric==false && md.equalsIgnoreCase("metric")==false){
                       isMetric = false;
                       // HEIGHT1 holds feet in standard mode and centimeters in metric mode, and
                       // HEIGHT2 holds inches. The defaults 5 and 3 match the picker defaults.
                       int iH1 = prefs.getInt("HEIGHT1", 5);
                       int iH2 = prefs.getInt("HEIGHT2", 3);
                       npFeet.setValue(iH1);
                       npInches.setValue(iH2);
                       rlMetric.setVisibility(View.GONE);
                       rlStandard.setVisibility(View.VISIBLE);
                       etHeight.setText(npFeet.getValue() + " Feet " + npInches.getValue() + " Inches");
                   } else {
                       isMetric = true;
                       // A value saved in the other unit, such as 5 feet, lies outside 90–230, so
                       // the picker clamps it to 90 because wrapping is off.
                       int iH1 = prefs.getInt("HEIGHT1",160);
                       npCentimeters.setValue(iH1);
                       rlStandard.setVisibility(View.GONE);
                       rlMetric.setVisibility(View.VISIBLE);
                       etHeight.setText(npCentimeters.getValue() + " Centimeters");
                   }
               }
           } else if (pageTitle.equalsIgnoreCase("Plan/Activity")) {
                if(appState.mFirebaseAnalytics != null) {
                    Bundle bundle = new Bundle();
                    appState.mFirebaseAnalytics.logEvent("setup_funnel_plan_activity_level", bundle);
                }
               // The lists are fields that outlive the view, so they are cleared before refilling;
               // otherwise a recreated view would add a second copy of the items.
               activeAdapterList.clear();
               lvActivity = (ListView) rootView.findViewById(R.id.lvActivity);

               // Activity ids are 1 to 3, matching the labels parseDataJson logs; Sedentary starts
               // selected.
               ActivityItem activityItem = new ActivityItem(1, "Sedentary", "I have a desk job and/or sit most of the day", true, "(secretary, computer technician)");
               activeAdapterList.add(activityItem);
               activityItem = new ActivityItem(2, "Lightly Active", "I stand a lot of the day", false, "(nurse, teacher)");
               activeAdapterList.add(activityItem);
               activityItem = new ActivityItem(3, "Active", "I move around a lot throughout the day", false, "(courier, waiter)");
               activeAdapterList.add(activityItem);
               lvActivity.setAdapter(new ActivityListAdapter(getActivity(), R.layout.listview_active_item, activeAdapterList));
               lvActivity.setOnItemClickListener(lvActivity_OnItemClickListener);

               goalAdapterList.clear();
               lvGoal = (ListView) rootView.findViewById(R.id.lvGoal);

               // Goal ids are 1, 3 and 4. The save step turns id 1 into 1 per week, 3 into 2 per
               // week and 4 into 0, so these ids double as keys of that mapping.
               activityItem = new ActivityItem(1, "Lose 1 pound per week", "", true);
               goalAdapterList.add(activityItem);
               activityItem = new ActivityItem(3, "Lose 2 pounds per week", "", false);
               goalAdapterList.add(activityItem);
               activityItem = new ActivityItem(4, "Maintain current weight", "", false);
               goalAdapterList.add(activityItem);
               lvGoal.setAdapter(new ActivityListAdapter(getActivity(), R.layout.listview_active_item, goalAdapterList));
               lvGoal.setOnItemClickListener(lvGoal_OnItemClickListener);
               if(prefs != null) {
                   // PLAN defaults to 1. A stored id that matches no item leaves every goal
                   // unselected but still becomes selGoal.
                   long tempPlan = prefs.getInt("PLAN", 1);
                   try {
                       for (ActivityItem item : goalAdapterList) {
                           if (item.id == tempPlan) {
                               item.isSelected = true;
                           } else {
                               item.isSelected = false;
                           }
                       }
                       // A fresh adapter is set so the list redraws with the changed selection
                       // flags.
                       lvGoal.setAdapter(new ActivityListAdapter(getActivity(), R.layout.listview_active_item, goalAdapterList));
                       selGoal = tempPlan;
                   } catch (Exception ex) {
                   }

                   // HOWACTIVE is stored as a long by the save step, so it is read back with
                   // getLong.
                   long howactive = prefs.getLong("HOWACTIVE", 1);
                   try {
                       for (ActivityItem item : activeAdapterList) {
                           if (item.id == howactive) {
                               item.isSelected = true;
                           } else {
                               item.isSelected = false;
                           }
                       }
                       lvActivity.setAdapter(new ActivityListAdapter(getActivity(), R.layout.listview_active_item, activeAdapterList));
                       rbHowActive = howactive;
                   } catch (Exception ex) {
                   }
               }
           }
            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Looks the Height/Weight fields up again from the view created in onCreateView, which
            // gives the same views; the other two pages need nothing here.
            String pageTitle = getArguments().getString(ARG_TAB_TITLE);
            if (pageTitle.equalsIgnoreCase("Birthday/Gender")) {

           } else if(pageTitle.equalsIgnoreCase("Height/Weight")) {
               tilHeight = (TextInputLayout)getView().findViewById(R.id.tilHeight);
               etWeight = (EditText) getView().findViewById(R.id.etWeight);
               tilWeight = (TextInputLayout)getView().findViewById(R.id.tilWeight);
               etGoalWeight = (EditText) getView().findViewById(R.id.etGoalWeight);
               tilGoalWeight = (TextInputLayout)getView().findViewById(R.id.tilGoalWeight);
           } else if (pageTitle.equalsIgnoreCase("Plan/Activity")) {

           }
        }
        /**
         * Each gender button sets the field and swaps both images, so exactly one button shows as
         * selected.
         */
        private View.OnClickListener ibGenderMale_OnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = "male";
                ibGenderMale.setImageResource(R.drawable.male_selected);
                ibGenderFemale.setImageResource(R.drawable.female);
            }
        };
        private View.OnClickListener ibGenderFemale_OnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = "female";
                ibGenderFemale.setImageResource(R.drawable.female_selected);
                ibGenderMale.setImageResource(R.drawable.male);
            }
        };

        /**
         * Keeps the picker start fields in step with the chosen date so the picker reopens on it,
         * and clears any age or missing-date error left by validation.
         */
        private DatePickerDialog.OnDateSetListener dpBirthdate_OnDateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
                birthdate = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
                etBirthdate.setText(simpleDateFormat.format(birthdate));
               tilBirthdate.setErrorEnabled(false);
               tilBirthdate.setError("");
            }
        };

        /**
         * Shared by both standard pickers; the label is rebuilt from both values, so changing
         * either one shows, for example, "5 Feet 7 Inches".
         */
        private NumberPicker.OnValueChangeListener npFeetInches_onValueChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                etHeight.setText(npFeet.getValue() + " Feet " + npInches.getValue() + " Inches");
            }
        };

        /**
         * Rewrites the height label from the centimeter picker, e.g. "172 Centimeters".
         */
        private NumberPicker.OnValueChangeListener npCentimeters_onValueChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                etHeight.setText(npCentimeters.getValue() + " Centimeters");
            }
        };
        /**
         * Marks only the tapped item as selected, since ids in the list are distinct, and binds a
         * fresh adapter to redraw. It then stores the id in rbHowActive, which the save step
         * reads.
         */
        private AdapterView.OnItemClickListener lvActivity_OnItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActivityItem selectedItem = activeAdapterList.get(position);

                for (ActivityItem item : activeAdapterList) {
                    if (item.id == selectedItem.id) {
                        item.isSelected = true;
                    } else {
                        item.isSelected = false;
                    }
                }

                lvActivity.setAdapter(new ActivityListAdapter(view.getContext(), R.layout.listview_active_item, activeAdapterList));
                rbHowActive = selectedItem.id;
            }
        };
        ArrayList<ActivityItem> goalAdapterList = new ArrayList<>();
        /**
         * Goal id read by the save step; starts as 1, the first goal in the list.
         */
        public long selGoal = 1;
            /**
             * Same single-selection pattern as the activity list; the chosen id goes to selGoal.
             */
            private AdapterView.OnItemClickListener lvGoal_OnItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActivityItem selectedItem = goalAdapterList.get(position);

                for (ActivityItem item : goalAdapterList) {
                    if (item.id == selectedItem.id) {
                        item.isSelected = true;
                    } else {
                        item.isSelected = false;
                    }
                }

                lvGoal.setAdapter(new ActivityListAdapter(view.getContext(), R.layout.listview_active_item, goalAdapterList));
                selGoal = selectedItem.id;
            }
        };
        /**
         * Activity-level id (1, 2 or 3 from the list) read by the save step; starts as 1.
         */
        public long rbHowActive = 1;

    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Public so onPageSelected can map an index to its title; the order of insertion fixes the
         * page order.
         */
        public ArrayList<SpTabItem> tabItems;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            tabItems = new ArrayList<>();
            // Birthday/Gender is included when there is no userInfoNeeded, or when either of its
            // gender and birthdate flags is 1.
            if (appContext.userInfoNeeded == null || appContext.userInfoNeeded.gender == 1 || appContext.userInfoNeeded.birthdate == 1) {
                tabItems.add(new SpTabItem("Birthday/Gender", R.layout.fragment_registration_birthday_gender));
            }
            tabItems.add(new SpTabItem("Height/Weight", R.layout.fragment_registration_height_weight));
            tabItems.add(new SpTabItem("Plan/Activity", R.layout.fragment_registration_goal_activity));
        }

        @Override
        public Fragment getItem(int position) {
            SpTabItem tabItem = tabItems.get(position);
            // The fragment is cached on its tab item, so the activity's own getItem calls return
            // the same instance for a given tab item every time.
            if (tabItem.tabFrag == null) {
                tabItem.tabFrag = PlaceholderFragment.newInstance(position, tabItem);
            }
            return tabItem.tabFrag;
        }

        @Override
        public int getCount() {
            return tabItems.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence pageTitle = null;
            // Returns null when there are no tab items.
            if (tabItems != null && tabItems.size() > 0) {
                pageTitle = tabItems.get(position).title;
            }
            return pageTitle;
        }
    }

    private void saveRegistrationThreadedHTTPData(int currentPosition) {
        // Always takes the last page, which is Plan/Activity in every layout the adapter builds,
        // whatever position was passed in.
        Fragment fragment = mSectionsPagerAdapter.getItem(mSectionsPagerAdapter.getCount() - 1);
        if (fragment != null) {
            PlaceholderFragment userInfoFragment = (PlaceholderFragment) fragment;

            SharedPreferences prefs = getSharedPreferences("REGINFO", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Plan and activity go into the same editor as the target date and are committed
            // together below.
            editor.putLong("HOWACTIVE", userInfoFragment.rbHowActive);
            editor.putInt("PLAN", (int)userInfoFragment.selGoal);
            // Weights come from REGINFO as saved when the Height/Weight page passed validation,
            // not from the fields; an absent value reads as "0".
            String strCurrentWeight = prefs.getString("CURRENTWEIGHT", "0");
            double current = Utilities.safeParseDouble(strCurrentWeight);
            String strGoalWeight = prefs.getString("GOALWEIGHT", "0");
            double goal = Utilities.safeParseDouble(strGoalWeight);
            double difference = current - goal;
            double dWeeklyGoal = 0;
            // Only ids 1, 3 and 4 occur in the goal list: id 1 gives 1.0, id 3 gives 2, and id 4
            // (maintain) falls to the default of 0.
            switch ((int) userInfoFragment.selGoal) {
                case 0:
                    dWeeklyGoal = 0.5;
                    break;
                case 1:
                    dWeeklyGoal = 1.0;
                    break;
                case 2:
                    dWeeklyGoal = 1.5;
                    break;
                case 3:
                    dWeeklyGoal = 2;
                    break;
                default:
                    dWeeklyGoal = 0;
            }

            int dayinterval = 0;
            // A weekly rate of 0 skips the calculation, so maintaining weight gets today as its
            // target date.
            if (dWeeklyGoal >= 0.5) {
                double weekstoachive = 0;
                // The sign is dropped so that gaining toward a higher goal also gives a positive
                // span; 150 → 160 at 1 per week is 10 weeks, or 70 days.
                if(difference < 0) {
                    weekstoachive = difference*-1 / dWeeklyGoal;
                } else {
                    weekstoachive = difference / dWeeklyGoal;
                }
                // Weeks are turned into days before truncating. For example, 200 → 180 at 2 per
                // week is exactly 10 weeks (70 days), and 200 → 175 is 12.5 weeks, or 87 days.
                int days = (int) (weekstoachive * 7);
                dayinterval = days;
            }

            Calendar c = Calendar.getInstance();
            Date today = new Date();
            // The target date is today plus the computed days, e.g. 87 days ahead for the
            // 12.5-week case above.
            c.add(Calendar.DATE, dayinterval);
            Date nextday = c.getTime();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

            if(nextday != null) {
                editor.putString("PLANTARGETDATE", simpleDateFormat.format(nextday));
            }
            // commit writes synchronously before the preferences are read back below.
            editor.commit();
        }
        SharedPreferences prefs = getSharedPreferences("REGINFO", Context.MODE_PRIVATE); //so we pick up changes from prev fragments
        String gender = prefs.getString("GENDER", null);
        String birthdate = prefs.getString("BIRTHDATE", null);
        String measurementUnit = prefs.getString("MEASUREMENTUNIT", null);
        String currentWeight = prefs.getString("CURRENTWEIGHT", null);
        String goalWeight = prefs.getString("GOALWEIGHT", null);
        int h1 = prefs.getInt("HEIGHT1", 5);
        int h2 = prefs.getInt("HEIGHT2", 3);
        // PLAN was just written above whenever the last fragment exists, so the 0 default here
        // only applies when it does not.
        int iplan = prefs.getInt("PLAN", 0);
        String plantargetdate = prefs.getString("PLANTARGETDATE", null);
        howactiveFromFile = prefs.getLong("HOWACTIVE", 1);

        // Only one progress dialog is shown, and none at all once the activity is finishing.
        if (progressDialog1 == null || !progressDialog1.isShowing()) {
            if (isFinishing() == false) {
                progressDialog1 = ProgressDialog.show(getActivity(), "", "Building personalized plan.\n\nPlease wait...", true, false);
            }
        }

        plan = "0";
        // With the goal ids, 1 sends "1", 3 sends "2" and 4 sends "0"; 0 and 2 are mapped even
        // though the goal list does not offer them.
        switch (iplan) {
            case 0:
                plan = "0.5";
                break;
            case 1:
                plan = "1";
                break;
            case 2:
                plan = "1.5";
                break;
            case 3:
                plan = "2";
                break;
            case 4:
                plan = "0";
                break;
            default:
                plan = "0";

        }
        Date date = new Date();
        // Today's date is sent as separate month, day and year strings, e.g. "03", "14" and
        // four-digit year.
        SimpleDateFormat simpleDateFormati = new SimpleDateFormat("MM", Locale.US);
        SimpleDateFormat simpleDateFormatj = new SimpleDateFormat("dd", Locale.US);
        SimpleDateFormat simpleDateFormatk = new SimpleDateFormat("yyyy", Locale.US);

        // The 22 is only an initial capacity; the list holds as many pairs as are added below.
        List<NameValuePair> postList = new ArrayList<NameValuePair>(22);
        // Birthday and gender are only sent when stored, i.e. once a Birthday/Gender page has
        // passed validation at some point.
        if (birthdate != null) {
            postList.add(new NameValuePair("birthday", birthdate));
        }

        if (gender != null) {
            postList.add(new NameValuePair("gender", gender));
        }
        postList.add(new NameValuePair("diabetes", "0"));
        postList.add(new NameValuePair("pregnant", "0"));
        postList.add(new NameValuePair("auto", "0"));
        postList.add(new NameValuePair("plan", plan));

        // Same unit rule as the fragment: a non-US locale or a stored "metric" sends meters and
        // kilograms.
        if (!getLocale().getCountry().equalsIgnoreCase("US") || (measurementUnit != null && measurementUnit.equalsIgnoreCase("metric"))) {
            postList.add(new NameValuePair("strHeightMeas", "Meters"));
            postList.add(new NameValuePair("selMeasure", "Kilograms"));
            // Centimeters are split into whole meters and the remainder, e.g. 172 gives "1" and
            // "72", and 90 gives "0" and "90".
            int cutoM = h1 % 100;
            int m1 = (h1 - cutoM) / 100;

            postList.add(new NameValuePair("iHeight", Integer.toString(m1)));
            postList.add(new NameValuePair("iHeight2", Integer.toString(cutoM)));
        } else {
            postList.add(new NameValuePair("strHeightMeas", "Feet"));
            postList.add(new NameValuePair("selMeasure", "Pounds"));
            // In standard mode HEIGHT1 and HEIGHT2 are sent as feet and inches, e.g. "5" and "3".
            postList.add(new NameValuePair("iHeight", Integer.toString(h1)));
            postList.add(new NameValuePair("iHeight2", Integer.toString(h2)));
        }

        // Weights are sent as the text the user typed; the current weight is also sent as the
        // start weight.
        postList.add(new NameValuePair("txtCurrentWeight", currentWeight));
        postList.add(new NameValuePair("txtTargetWeight", goalWeight));
        postList.add(new NameValuePair("txtTargetDate", plantargetdate));
        postList.add(new NameValuePair("strStartMonth", simpleDateFormati.format(date)));
        postList.add(new NameValuePair("strStartDay", simpleDateFormatj.format(date)));
        postList.add(new NameValuePair("strStartYear", simpleDateFormatk.format(date)));
        postList.add(new NameValuePair("iStartWeight", currentWeight));
        postList.add(new NameValuePair("editgoalnum", ""));
        postList.add(new NameValuePair("rbHowActive", Long.toString(howactiveFromFile)));
        postList.add(new NameValuePair("did", "android"));
        postList.add(new NameValuePair("app_name", "Tracker"));
        postList.add(new NameValuePair("no_mealplans", "TRUE"));

        // The standard query string from SPNetworkAsyncTask is appended to the goal-setup path,
        // and the pairs go in a POST.
        String resourceURL = "/iphone/goal_setup.asp?rformat=json&" + SPNetworkAsyncTask.getStandardQS(appContext, this);
        SPNetworkAsyncTask getActivities = new SPNetworkAsyncTask() {


            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Stops when there is no live activity to show the result on.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // A reply containing "Error:" is shown verbatim in a dialog and is not parsed.
                if (result.contains("Error:")) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(result);
                    builder.setPositiveButton("ok", null);
                    if (!getActivity().isFinishing()) {
                        builder.show();
                    }

                } else {
                    try {
                        parseDataJson(result);
                    } catch (JSONException e) {
                        Log.e(TAG, "json parse exception : " + e.toString());
                    }
                }

                // Reached on every path past the early return, so the dialog closes after both
                // error and parsed replies.
                if (progressDialog1 != null && progressDialog1.isShowing()) {
                    progressDialog1.dismiss();
                }
            }
        };
        getActivities.execute(resourceURL, "POST", postList);
    }

    /**
     * Treats the reply as success only when it is a JSON object whose success field equals 1. An
     * empty string, a non-object value or any other success value leads to the error dialog, which
     * uses the server's msg when present. A non-numeric success makes getInt throw JSONException
     * to the caller, which logs it.
     */
    private void parseDataJson(String result) throws JSONException {
        boolean isFailure = true;
        String message = "";
        if (result.length() > 0) {
            Object jsonObject = new JSONTokener(result).nextValue();

            if (jsonObject instanceof JSONObject) {
                JSONObject jBody = (JSONObject) jsonObject;
                if (jBody.has("success") && jBody.getInt("success") == 1) {
                    //success

                    appContext.intGoalsCorrect=1;
                    isFailure = false;
                    // howactiveFromFile 2 and 3 get their own labels; 1 or any other value is
                    // logged as Sedentary.
                    if(appContext.mFirebaseAnalytics != null) {
                        Bundle bundle = new Bundle();
                        String howactiveStr = "Sedentary";
                        if (howactiveFromFile == 2) {
                            howactiveStr = "Lightly Active";
                        } else if (howactiveFromFile == 3) {
                            howactiveStr = "Active";
                        }
                        bundle.putString("user_number", String.valueOf(appContext.getUserNumber()));
                        bundle.putString("activity_level", howactiveStr);
                        bundle.putString("plan_weight_per_week", plan);
                        appContext.mFirebaseAnalytics.logEvent("rege_path_setup_complete", bundle);
                        appContext.mFirebaseAnalytics.setUserProperty("activity_level", howactiveStr);
                        appContext.mFirebaseAnalytics.setUserProperty("plan_weight_per_week", plan);

                    }
                } else {
                    if (jBody.has("msg")) {
                        message = jBody.getString("msg");
                    }
                }
            }
        }

        // The server's msg is preferred; without one, a generic connection message is shown.
        if (isFailure == true) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Oops");
            if(message.length() > 0) {
                builder.setMessage(message);
            } else {
                builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            }
            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (isFinishing() == false) {
                builder.show();
            }
        } else {
            // On success the wizard is replaced by the registration-complete screen and finished,
            // so Back does not return to it.
            Intent intent = new Intent(getActivity(), RegistrationComplete.class);
            startActivity(intent);
            finish();

        }
    }

    private ViewPager.OnPageChangeListener mViewPager_OnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        // Validates the page just before the newly selected one, whichever way the move went.
        // Stepping back from Plan/Activity to Height/Weight therefore re-checks Birthday/Gender
        // (when present) rather than the page just left.
        @Override
        public void onPageSelected(int position) {
            boolean isFail = false;

            int previousIndex = position -1;
            SpTabItem tabItem = null;
            String title = "";
            // Selecting page 0 gives index -1 and an empty title, so nothing is validated.
            if(previousIndex >=0) { tabItem = mSectionsPagerAdapter.tabItems.get(previousIndex); }
            if(tabItem != null) { title = tabItem.title; }
            if(title.equalsIgnoreCase("Birthday/Gender")) {
                Fragment fragment = mSectionsPagerAdapter.getItem(previousIndex);
                // A fragment without a view is skipped, which lets the move through unchecked.
                if (fragment != null && fragment.getView() != null) {
                    PlaceholderFragment userInfoFragment = (PlaceholderFragment) fragment;
                    if (userInfoFragment.birthdate == null) {
                        isFail = true;
                        if(userInfoFragment.tilBirthdate != null) {
                            userInfoFragment.tilBirthdate.setErrorEnabled(true);
                            userInfoFragment.tilBirthdate.setError("Please enter a valid birth date.");
                        }
                    } else {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(new Date());
                        // The cutoff is this moment 18 years ago. A birth date at midnight on that
                        // same calendar day passes because after is strict, while the next day
                        // fails.
                        cal.add(Calendar.YEAR, -18);
                        Date d18 = cal.getTime();
                        if (userInfoFragment.birthdate.after(d18)) {
                            isFail = true;
                            userInfoFragment.tilBirthdate.setErrorEnabled(true);
                            userInfoFragment.tilBirthdate.setError("You must be 18+ years old to use this program.");
                        }
                    }
                    if (isFail == false) {
                        userInfoFragment.tilBirthdate.setErrorEnabled(false);
                        SharedPreferences.Editor editor = getSharedPreferences("REGINFO", Context.MODE_PRIVATE).edit();
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                        // Birth date and gender are saved only when both checks pass; the save
                        // step later reads them from here.
                        editor.putString("BIRTHDATE", simpleDateFormat.format(userInfoFragment.birthdate));
                        editor.putString("GENDER", userInfoFragment.gender);
                        editor.commit();
                    }
                }
            } else if(title.equalsIgnoreCase("Height/Weight")) {
                Fragment fragment = mSectionsPagerAdapter.getItem(previousIndex);
                if (fragment != null && fragment.getView() != null) {
                    PlaceholderFragment userInfoFragment = (PlaceholderFragment) fragment;
                    // Earlier errors are cleared first, so only the problems found in this pass
                    // are shown.
                    userInfoFragment.tilHeight.setErrorEnabled(false);
                    userInfoFragment.tilWeight.setErrorEnabled(false);
                    userInfoFragment.tilGoalWeight.setErrorEnabled(false);
                    // h2 stays 0 in metric mode and is saved as 0; both branches overwrite h1.
                    int h1=160, h2=0;
                    if(userInfoFragment.isMetric == true) {
                        h1 = userInfoFragment.npCentimeters.getValue();
                        if(!(h1 >= 90 && h1 <= 230)) {
                            isFail = true;
                            userInfoFragment.tilHeight.setErrorEnabled(true);
                            userInfoFragment.tilHeight.setError("Height is not valid.");
                        }

                    } else {
                        h1 = userInfoFragment.npFeet.getValue();
                        h2 = userInfoFragment.npInches.getValue();
                        if(!((h1 >= 3 && h1 <= 7) && ( h2 >= 0 && h2 <= 11) )) {
                            isFail = true;
                            userInfoFragment.tilHeight.setErrorEnabled(true);
                            userInfoFragment.tilHeight.setError("Height is not valid.");
                        }
                    }


                    String strweight = userInfoFragment.etWeight.getText().toString();
                    // In standard mode 150 passes and 65 fails as below 70; in metric mode 25
                    // fails as below 30 and 460 fails as above 455.
                    double weight = Utilities.safeParseDouble(strweight);
                    if(userInfoFragment.isMetric == true) {
                        if(weight < 30) {
                                isFail = true;
                            userInfoFragment.tilWeight.setErrorEnabled(true);
                            userInfoFragment.tilWeight.setError("Weight is invalid, it cannot be below 30 kilograms.");
                        }
                        if(weight > 455) {
                                isFail = true;
                            userInfoFragment.tilWeight.setErrorEnabled(true);
                            userInfoFragment.tilWeight.setError("Weight is invalid, it cannot be above 455 kilograms.");
                        }
                    } else {
                        if(weight < 70) {
                            isFail = true;
                            userInfoFragment.tilWeight.setErrorEnabled(true);
                            userInfoFragment.tilWeight.setError("Weight is invalid, it cannot be below 70 pounds.");
                        }
                        if(weight > 1000) {
                            isFail = true;
                            userInfoFragment.tilWeight.setErrorEnabled(true);
                            userInfoFragment.tilWeight.setError("Weight is invalid, it cannot be above 1000 pounds.");
                        }
                    }


                    // Goal weight uses the same ranges and units as the current weight.
                    String strgoalWeight = userInfoFragment.etGoalWeight.getText().toString();
                    double goalWeight = Utilities.safeParseDouble(strgoalWeight);
                    if(userInfoFragment.isMetric == true) {
                        if(goalWeight < 30) {
                                isFail = true;
                            userInfoFragment.tilGoalWeight.setErrorEnabled(true);
                            userInfoFragment.tilGoalWeight.setError("Goal Weight is invalid, it cannot be below 30 kilograms.");
                        }
                        if(goalWeight > 455) {
                                isFail = true;
                            userInfoFragment.tilGoalWeight.setErrorEnabled(true);
                            userInfoFragment.tilGoalWeight.setError("Goal Weight is invalid, it cannot be above 455 kilograms.");
                        }
                    } else {
                        if(goalWeight < 70) {
                            isFail = true;
                            userInfoFragment.tilGoalWeight.setErrorEnabled(true);
                            userInfoFragment.tilGoalWeight.setError("Goal Weight is invalid, it cannot be below 70 pounds.");
                        }
                        if(goalWeight > 1000) {
                            isFail = true;
                            userInfoFragment.tilGoalWeight.setErrorEnabled(true);
                            userInfoFragment.tilGoalWeight.setError("Goal Weight is invalid, it cannot be above 1000 pounds.");
                        }
                    }


                    // The health check only runs when all range checks pass. Metric mode passes 0
                    // for feet and the centimeters last; a non-empty message blocks the move and
                    // is shown in a dialog.
                    if(isFail == false)
                    {
                        String msg = "";
                        if(userInfoFragment.isMetric == true) {
                            msg = Utilities.isWeightLossHealthy2(weight, goalWeight, userInfoFragment.isMetric, 0, h1);
                        } else {
                            msg = Utilities.isWeightLossHealthy2(weight, goalWeight, userInfoFragment.isMetric, h1, h2);
                        }
                        if(!msg.isEmpty()) {
                            isFail = true;
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(msg);
                            builder.setPositiveButton("ok", null);
                            if (!getActivity().isFinishing()) {
                                builder.show();
                            }
                        }
                    }

                    if(isFail == false) {
                        userInfoFragment.tilHeight.setErrorEnabled(false);
                        userInfoFragment.tilWeight.setErrorEnabled(false);
                        userInfoFragment.tilGoalWeight.setErrorEnabled(false);
                        SharedPreferences.Editor editor = getSharedPreferences("REGINFO", Context.MODE_PRIVATE).edit();
                        // The typed text is saved rather than the parsed number; the save step and
                        // the request read these strings back.
                        editor.putString("CURRENTWEIGHT", userInfoFragment.etWeight.getText().toString());
                        editor.putString("GOALWEIGHT", userInfoFragment.etGoalWeight.getText().toString());
                        editor.putInt("HEIGHT1", h1);
                        editor.putInt("HEIGHT2", h2);
                        // The unit is stored so that a US locale reopens in metric when metric was
                        // used.
                        editor.putString("MEASUREMENTUNIT", userInfoFragment.isMetric ? "metric" : "standard");
                        editor.commit();
                    }
                }
            } else if(title.equalsIgnoreCase("Plan/Activity")) {

            }

            // Sending the pager back fires onPageSelected again for the earlier page, which in
            // turn validates the page before that.
            if (isFail) {
                // Validation failed: go back to the previous page.
                mViewPager.setCurrentItem(previousIndex);
            } else {

                // The keyboard is hidden once a move is accepted, since the weight fields may have
                // left it open.
                View curView = getCurrentFocus();
                if (curView != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(curView.getWindowToken(), 0);
                }


                // Children up to and including the selected position are highlighted. On page 1 of
                // three, children 0 and 1 are selected and the rest are dimmed.
                for(int index=0; index < llProgress.getChildCount();index++) {
                    View v = llProgress.getChildAt(index);
                    if(v != null) {
                        if(index > position) {
                            v.setSelected(false);
                            v.setBackgroundResource(R.color.colorAccent100);
                        } else {
                            v.setSelected(true);
                            v.setBackgroundResource(R.color.colorAccent400);
                        }
                    }
                }

                // The last page shows a check mark, because Next submits there instead of
                // advancing.
                if (position >= mSectionsPagerAdapter.getCount() - 1) {
                    if(menuItemNext != null) {
                        menuItemNext.setIcon(R.drawable.ic_check_white_24dp);
                    }

                } else {
                    if(menuItemNext != null) {

                        menuItemNext.setIcon(R.drawable.ic_arrow_forward_white_24dp);
                    }
                }

            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


}
