/*
 * Lets the user copy one meal's foods from a source day to another day and meal slot through a
 * server request. The caller supplies the source meal name, meal id and date through setDialogData
 * before the dialog is shown. onCreateDialog builds the view, seeds four fixed meal slots and
 * requests the user's custom meals asynchronously; it then moves the target date one day past the
 * source. When the custom-meal reply arrives, one tab button is built per meal, and the tapped
 * button's index picks the destination meal. Copy sends both dates and both meal numbers, then
 * notifies the target fragment through onActivityResult when the target day equals the source day.
 */
package com.meldavel.androidtracker.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatButton;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.models.FoodListItem;
import com.meldavel.androidtracker.models.Meals;
import com.meldavel.androidtracker.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class CopyMealDialog extends AppCompatDialogFragment {

    static private final String TAG = CopyMealDialog.class.getSimpleName();


    TextView boxDateLabel;
    ImageButton btnDateBack;
    ImageButton btnDateForward;
    private TextView line1TextView;
    HorizontalScrollView hsvMealList;
    LinearLayout llMealChoice;
    Button btnCopyMealCopy;
    SpApplication appState;
    protected String mealName;
    private int mealID;
    /**
     * Blocking "Copying..." indicator, created only when none is already showing; the copy
     * callback, parseData or onDestroy dismisses it, whichever runs first.
     */
    private ProgressDialog progressDialog = null;

    /**
     * The AlertDialog returned by onCreateDialog; the cancel button, a successful copy and
     * onSaveInstanceState all close the fragment through this reference.
     */
    Dialog dialog;

    /**
     * Destination choices in button order: the four fixed slots first, then custom meals from the
     * server. An index here is the same index in listMealButtons and the value of that button's
     * tag.
     */
    List<Meals> mealList = new ArrayList<Meals>();

    /**
     * Index of the chosen destination in mealList and listMealButtons; it stays 0 (the first fixed
     * slot) until the reply selects the source meal's slot or the user taps another tab.
     */
    private int selMealButton = 0;

    /**
     * Must run before the dialog is shown, since onCreateDialog reads mealName and dt; roamingCal
     * is later set to dt in onCreateDialog either way.
     */
    public void setDialogData(String mealName, int mealID, Date dt) {

        this.mealName = mealName;
        this.mealID = mealID;

        this.dt = dt;
        this.roamingCal = Calendar.getInstance();

    }

    List<Button> listMealButtons = new ArrayList<Button>();

    /**
     * Cleared on detach and destroy so that a late custom-meal reply is dropped instead of
     * building buttons for a fragment with no host.
     */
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
     * Closes the dialog instead of storing any state, so whenever the host saves its state the
     * user must reopen the dialog rather than have it rebuilt.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (dialog != null)
            dialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        this.isViewAttached = true;

        appState = ((SpApplication) getActivity().getApplicationContext());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.copymealpopup, null);

        boxDateLabel = (TextView) v.findViewById(R.id.td_boxdatelabel);
        btnDateBack = (ImageButton) v.findViewById(R.id.btnDateBack);
        btnDateForward = (ImageButton) v.findViewById(R.id.btnDateForward);
        line1TextView = (TextView) v.findViewById(R.id.copymeal_line1);
        hsvMealList = (HorizontalScrollView) v.findViewById(R.id.hsvMealList);
        llMealChoice = (LinearLayout) v.findViewById(R.id.llMealChoice);

        // Fixed slots carry meal numbers 0 to 3, which is what new_meal sends when one of them is
        // picked; custom meals use the numbers the server returns.
        selMealButton = 0;
        Meals mealBreakfast = new Meals("Breakfast", new ArrayList<FoodListItem>(), 0, 0);
        mealList.add(mealBreakfast);
        Meals mealLunch = new Meals("Lunch", new ArrayList<FoodListItem>(), 0, 1);
        mealList.add(mealLunch);
        Meals mealDinner = new Meals("Dinner", new ArrayList<FoodListItem>(), 0, 2);
        mealList.add(mealDinner);
        Meals mealSnack = new Meals("Snack", new ArrayList<FoodListItem>(), 0, 3);
        mealList.add(mealSnack);

        // The reply arrives asynchronously, so until it is processed there are no tabs, and Copy
        // uses selMealButton 0 against the four fixed slots.
        getThreadedHTTPDataGetCustomMeals();

        btnDateBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                changeDay(-1);
            }
        });

        btnDateForward.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                changeDay(1);
            }
        });

        btnCopyMealCopy = (Button) v.findViewById(R.id.copymeal_copy_btn);
        btnCopyMealCopy.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                getThreadedHTTPDataCopyMeal();
            }
        });

        Button btnCopyMealCancel = (Button) v.findViewById(R.id.copymeal_cancel_btn);
        btnCopyMealCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (dialog != null)
                    dialog.dismiss();
            }
        });


        line1TextView.setText("Copy " + mealName + " to");

        // roamingCal starts at the source date, so the day difference in changeDay is 0, under the
        // 7-day limit, and the forward move is always allowed here.
        roamingCal.setTime(dt);
        changeDay(1);  // move to the next day and set the date label

        builder.setView(v);

        dialog = builder.create();

        return dialog;
    }

    /**
     * Requests the user's custom meals; the URL is the fixed handler path plus the standard
     * parameters that SPNetworkAsyncTask appends.
     */
    private void getThreadedHTTPDataGetCustomMeals() {
        String tmpURL = "/iphone/iphone_handler2.asp?app_type=f&a=59";
        tmpURL += "&" + SPNetworkAsyncTask.getStandardQS(appState, getActivity());

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // getResources in processResponseCustomMeals throws when the fragment has no host,
                // so the reply is ignored once the dialog has gone.
                if (CopyMealDialog.this.isViewAttached && CopyMealDialog.this.getActivity() != null) {

                    CopyMealDialog.this.processResponseCustomMeals(result);
                }
            }
        };

        spNetworkTask.execute(tmpURL);
    }

    /**
     * Splits the reply into entries on "~~~", each "number|caption", and appends them after the
     * fixed slots, then builds one button per meal. For example, "12|Pre-workout~~~13|Late" adds
     * two meals with mealNum 12 and 13 after Snack. An entry with no "|" or with more than one is
     * skipped.
     */
    private void processResponseCustomMeals(String strResponse) {
        if (strResponse.length() > 0) {
            String[] tmpArr1 = strResponse.split("~~~");
            if (tmpArr1.length > 0) {
                for (int i = 0; i < tmpArr1.length; i++) {
                    // The pipe is escaped because split takes a regular expression, in which a
                    // bare | matches the empty string and would split between every character.
                    String[] tmpArr2 = tmpArr1[i].split("\\|");
                    if (tmpArr2.length == 2) {
                        Meals foodMeal = new Meals(tmpArr2[1], new ArrayList<FoodListItem>(), 0, Utilities.safeParseInt(tmpArr2[0]));

                        mealList.add(foodMeal);
                    }
                }
            }
        }

        for (int c = 0; c < mealList.size(); c++) {
            Resources r = getResources();
            final float scale = this.getResources().getDisplayMetrics().density;
            // 40dp converted to pixels with rounding: at density 2.0, 40 * 2 + 0.5 = 80.5, which
            // truncates to 80.
            int pixels = (int) (40 * scale + 0.5f);
            Button btn = new Button(this.getActivity(), null, 0, android.R.style.Widget_Material_Toolbar_Button_Navigation);
            Meals mealItem = mealList.get(c);

            // The tag is the meal's index and is read back on tap to set selMealButton, so
            // mealList and listMealButtons must stay in the same order.
            btn.setTag(c);
            btn.setText(mealItem.caption.toUpperCase());
            btn.setBackgroundResource(R.drawable.tab_button_indicator);
            btn.setTextColor(this.getResources().getColor(R.color.colorAccent300));
            btn.setGravity(Gravity.CENTER);
            btn.setMinHeight(pixels);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            btn.setFocusable(true);

            // Padding of 16dp left and right and 8dp top and bottom, converted for the screen
            // density.
            int paddLR = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, r
                    .getDisplayMetrics()));
            int paddTB = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r
                    .getDisplayMetrics()));

            btn.setPadding(paddLR, paddTB, paddLR, paddTB);

            LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // Fixes the layout height to the same 40dp pixel value used as the minimum height, so
            // every tab has equal height.
            btnLayoutParams.height = pixels;
            btnLayoutParams.leftMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r
                    .getDisplayMetrics()));
            btnLayoutParams.rightMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r
                    .getDisplayMetrics()));

            btnLayoutParams.bottomMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, r
                    .getDisplayMetrics()));

            llMealChoice.addView(btn, btnLayoutParams);

            listMealButtons.add(btn);

            btn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Clears the highlight on the previous selection first; the bounds check skips
                    // this when selMealButton has no built button.
                    if (selMealButton < listMealButtons.size()) {
                        listMealButtons.get(selMealButton).setActivated(false);
                        listMealButtons.get(selMealButton).setSelected(false);
                        //noinspection deprecation
                        listMealButtons.get(selMealButton).setTextColor(getResources().getColor(R.color.colorAccent200));
                    }

                    Button btnC = (Button) view;
                    btnC.setActivated(true);
                    btnC.setSelected(true);
                    //noinspection deprecation
                    btnC.setTextColor(getResources().getColor(R.color.colorAccent700));

                    selMealButton = (int) btnC.getTag();
                }
            });


        }


        // Preselects the slot whose caption equals the source meal name. If several match, the
        // last one wins; if none does, index 0 stays selected.
        int idx = 0;
        if (mealList.size() > 0) {
            for (int i = 0; i < mealList.size(); i++) {
                if (mealList.get(i).caption.equals(mealName)) {
                    idx = i;
                }
            }
        }

        if (idx < listMealButtons.size()) {
            listMealButtons.get(idx).setActivated(true);
            listMealButtons.get(idx).setSelected(true);
            //noinspection deprecation
            listMealButtons.get(idx).setTextColor(getResources().getColor(R.color.colorAccent700));
            selMealButton = idx;
        }


        // Posted so it runs after layout, when the buttons have widths. scrollTo is the sum of
        // widths of the tabs left of the selected one, e.g. 200 and 180 give 380.
        hsvMealList.post(new Runnable() {
            public void run() {
                if (listMealButtons.size() > selMealButton) {
                    Button selBut = listMealButtons.get(selMealButton);

                    int scrollTo = 0;
                    int count = ((LinearLayout) hsvMealList.getChildAt(0)).getChildCount();

                    for (int i = 0; i < count; i++) {
                        View child = ((LinearLayout) hsvMealList.getChildAt(0)).getChildAt(i);
                        if (child == selBut)
                            break;
                        scrollTo += child.getWidth();
                    }

                    hsvMealList.smoothScrollTo(scrollTo, 0);

                }
            }
        });

    }

    // Date Navigation

    private Date dt = new Date();
    /**
     * The destination date being browsed. changeDay moves it and copy sends it as dteCopyTo, while
     * dt stays the source date.
     */
    private Calendar roamingCal = Calendar.getInstance();


    // -----------------------------------------------------------------------------

    @SuppressWarnings("ConstantConditions")
    private void changeDay(int numDays) {
        // Moves the destination by numDays, but forward only while it is under 7 whole days past
        // the source; backward moves have no limit. The day count truncates toward zero: at 6 days
        // ahead a forward tap reaches 7, and at 7 it stops, so 7 days after the source is the
        // latest target.
        Calendar todayCal = Calendar.getInstance();
        todayCal.setTime(dt);
        long todayMilliseconds = todayCal.getTimeInMillis();

        long offsetMilliseconds = roamingCal.getTimeInMillis();
        long differenceMillis = offsetMilliseconds - todayMilliseconds;
        long daysFromToday = (differenceMillis / (1000 * 60 * 60 * 24));
        if (daysFromToday < 7 || numDays < 0)    {
            roamingCal.add(Calendar.DAY_OF_MONTH, numDays);
        }
        SetDateLabel();
    }

    /**
     * Labels the destination as weekday, month and day, replaced by Today, Yesterday or Tomorrow
     * relative to the device's current date, not the source date. Comparing yyyyMMdd strings
     * matches whole calendar days and ignores the time of day.
     */
    private void SetDateLabel() {
        GregorianCalendar calendar = new GregorianCalendar();
        Date currentDate = roamingCal.getTime();
        String strDate = (String) android.text.format.DateFormat.format("EEEE, MMMM d", currentDate);
        SimpleDateFormat form = new SimpleDateFormat("yyyyMMdd");

        if (form.format(currentDate).equals(form.format(new Date()))) {
            strDate = "Today";  // Override if it is now today, yesterday or tomorrow
        } else {
            calendar.setTime(new Date());
            calendar.add(Calendar.DATE, -1);
            if (form.format(currentDate).equals(form.format(calendar.getTime()))) {
                strDate = "Yesterday";
            } else {
                calendar.setTime(new Date());
                calendar.add(Calendar.DATE, 1);
                if (form.format(currentDate).equals(form.format(calendar.getTime()))) {
                    strDate = "Tomorrow";
                }
            }
        }

        boxDateLabel.setText(strDate);
    }

    /**
     * Sends the copy request: the source meal id and date, the destination date, and the chosen
     * slot's meal number, plus the goal number and the standard parameters.
     */
    private void getThreadedHTTPDataCopyMeal() {

        // Provide some useful feedback to the user
        if (progressDialog == null || (progressDialog != null && !progressDialog.isShowing())) {
            if (!getActivity().isFinishing()) {
                progressDialog = ProgressDialog.show(getActivity(), "", "Copying...", true, false);
            }
        }


        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(dt);

        int iDay = gc.get(Calendar.DAY_OF_MONTH);
        int iMonth = gc.get(Calendar.MONTH) + 1;  // Calendar months are zero-based (January is 0, February is 1, etc).
        int iYear = gc.get(Calendar.YEAR);

        // Dates go as month/day/year without zero padding; for example, month index 2 and day 5
        // become "3/5/" followed by the year.
        String strDate = iMonth + "/" + iDay + "/" + iYear;

        String strDate2 = (roamingCal.get(Calendar.MONTH) + 1) + "/" + roamingCal.get(Calendar.DAY_OF_MONTH) + "/" + roamingCal
                .get(Calendar.YEAR);

        // Falls back to the source meal id only when the selected index has no entry in mealList.
        int mealNum = mealID;
        int mealPos = selMealButton;
        if (mealList.size() > mealPos)
            mealNum = mealList.get(mealPos).mealNum;

        String tmpURL = "/iphone/iphone_handler2.asp?app_type=f&a=47";

        // Add params here to the URL stub
        tmpURL += "&dteCopyFrom=" + strDate + "&dteCopyTo=" + strDate2;
        tmpURL += "&meal=" + String.valueOf(mealID) + "&new_meal=" + String.valueOf(mealNum) + "&goalnum=" + String.valueOf(appState
                .getMTGoalNum());

        // This adds, dont modify it or else!
        tmpURL += "&" + SPNetworkAsyncTask.getStandardQS(appState, getActivity());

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
                        if (!CopyMealDialog.this.getActivity().isFinishing()) {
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

    /**
     * Any non-empty reply counts as success and closes the dialog; an empty one shows the
     * connection error and leaves the dialog open for another try.
     */
    private void parseData(String str) {

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        if (str.length() > 0) {

            // Date.compareTo compares exact milliseconds. roamingCal moves only in whole days from
            // dt, so this holds only when the user navigated back to the source day; the target
            // fragment then gets request code 502 with RESULT_OK.
            if (dt.compareTo(roamingCal.getTime()) == 0) {
                Fragment currentFragment = getTargetFragment();
                if (currentFragment != null && currentFragment.isVisible()) {
                    currentFragment.onActivityResult(502 , Activity.RESULT_OK, null);
                }
            }

            if (dialog != null)
                dialog.dismiss();
        } else   //show error dialog
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Oops");
            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            builder.setPositiveButton("ok", null);
            if (!this.getActivity().isFinishing()) {
                builder.show();
            }
        }
    }
}
