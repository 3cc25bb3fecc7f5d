/*
 * Shows the past days of one coaching program, whose id arrives as an intent extra, in a list with
 * a title header and a footer holding two navigation buttons. onCreate builds the views and puts a
 * single placeholder row in the list. Every onResume then calls getThreadedHTTPData, which sends
 * the request in an SPNetworkAsyncTask and hands a non-error result to parseDataJson.
 * parseDataJson rebuilds adapterList from the JSON, sets the header title and swaps the list
 * adapter. Failures of every kind end in an "Oops" alert dialog.
 */
package com.meldavel.androidtracker.premium;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.adapters.CoachPastDayListAdapter;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.models.CoachPastDayItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProgramPastDays extends SpActivity {

    private static final String TAG = ProgramPastDays.class.getSimpleName();

    private ProgressDialog progressDialog1 = null;
    LinearLayout llMain;
    View headerView;
    View footerView;
    ListView lvList;
    TextView tvTitle;
    Button btnPremiumFeatures;
    Button btnProgramSettings;
    /**
     * Rows for CoachPastDayListAdapter; each successful parse replaces this with a new list
     * instead of clearing it.
     */
    ArrayList<CoachPastDayItem> adapterList = new ArrayList<>();
    /**
     * Stays empty until onCreate reads the extra; it is sent as the program_id query value and
     * copied into every CoachPastDayItem built from the response.
     */
    String programId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activityName = "Premium Program Past Days";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_past_days);

        // enable the home button (icon) in the actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("SparkCoach");

        programId = "";

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The current empty value is passed as the default, so when the key is absent the
            // request carries an empty program_id.
            programId = extras.getString("com.meldavel.androidtracker.programid", programId);
        }

        lvList = (ListView) findViewById(R.id.lvList);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; it only joins the screen through addHeaderView below.
        headerView = inflater.inflate(R.layout.program_past_days_header, null, false);
        tvTitle = (TextView) headerView.findViewById(R.id.tvTitle);

        // attach footer
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.program_past_days_footer, null, false);

        btnPremiumFeatures = (Button) footerView.findViewById(R.id.btnPremiumFeatures);
        btnPremiumFeatures.setOnClickListener(btnPremiumFeatures_OnClickListener);

        btnProgramSettings = (Button) footerView.findViewById(R.id.btnProgramSettings);
        btnProgramSettings.setOnClickListener(btnProgramSettings_OnClickListener);

        // Header and footer are attached before any adapter is set. ListView keeps them around
        // each adapter that parseDataJson installs later, so the footer buttons stay reachable
        // even while the placeholder row is shown.
        lvList.addHeaderView(headerView);
        lvList.addFooterView(footerView);

        String[] tmp = {"There are no past program days!"};
        // Placeholder until the first response arrives; parseDataJson puts the same text back
        // whenever a response holds no days.
        lvList.setAdapter(new ArrayAdapter(getActivity(), R.layout.listview_single_textview, tmp));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not only after onCreate, so coming back from another screen
        // refetches and redraws the list.
        getThreadedHTTPData();
    }


    private void getThreadedHTTPData() {

        // Fixed parameters plus the program id; the shared query string from
        // SPNetworkAsyncTask.getStandardQS is joined after them with an ampersand.
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=116&program_id=" + programId + "&rFormat=json";
        requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appContext, getActivity());

        // define the task to execute when the network call is complete

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // When isViewAttached is false the result is dropped, with no dialog and no list
                // change.
                if (isViewAttached) {

                    // A result containing the text "Error:" is shown to the user as-is and never
                    // parsed.
                    if (result.contains("Error:")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        // A finishing activity gets no dialog, so a response that lands after the
                        // user has left shows nothing.
                        if (!getActivity().isFinishing()) {
                            builder.show();
                        }
                    } else {
                        try {
                            parseDataJson(result);
                        } catch (JSONException ex) {
                            // Parse failures are logged and shown. The list keeps whatever adapter
                            // it already had.
                            Log.e(TAG, "json parse exception : " + ex.toString());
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
        };

        // kickoff the network task
        spNetworkTask.execute(requestURL);
    }

    private void parseDataJson(String response) throws JSONException {
        if (response.length() > 0) {
            // A fresh list is used, so repeated resumes do not append duplicate days and the list
            // behind the shown adapter is left untouched.
            adapterList = new ArrayList<>();
            JSONTokener tokener = new JSONTokener(response);
            JSONObject joResp = new JSONObject(tokener);
            // Only a "success" value of exactly 1 counts; a missing key or any other number goes
            // to the error branch, and a non-numeric value makes getInt throw, which the caller
            // reports with the generic message.
            if (joResp.has("success") && joResp.getInt("success") == 1) {


                if (joResp.has("objPastDays")) {
                    JSONObject objPastDays = joResp.getJSONObject("objPastDays");


                    if (objPastDays.has("program_name")) {
                        String program_name = objPastDays.getString("program_name");
                        // For example, program_name "Walking" gives the title "Past Walking Days".
                        // The title is set before the rows are read, so a row that later fails to
                        // parse leaves the new title above the old list.
                        tvTitle.setText("Past " + program_name + " Days");
                    }

                    if (objPastDays.has("dayList")) {
                        JSONArray jsonList = objPastDays.getJSONArray("dayList");
                        for (int idx = 0; idx < jsonList.length(); idx++) {
                            JSONObject row = jsonList.getJSONObject(idx);

                            // day_id falls back to 0 when absent, but day_number and title are
                            // required. getString throws JSONException if either is missing, which
                            // aborts the whole parse, so no row from this response is shown.
                            int day_id = 0;
                            if (row.has("day_id")) {
                                day_id = row.getInt("day_id");
                            }
                            String day_number = row.getString("day_number");
                            String title = row.getString("title");


                            CoachPastDayItem eci = new CoachPastDayItem(day_id, day_number, title, programId);
                            adapterList.add(eci);
                        }
                    }
                }

                // Also reached when objPastDays or dayList is absent, which shows the placeholder
                // row rather than an error.
                if (adapterList.size() == 0) {
                    String[] tmp = {"There are no past program days!"};
                    lvList.setAdapter(new ArrayAdapter(getActivity(), R.layout.listview_single_textview, tmp));
                } else {
                    lvList.setAdapter(new CoachPastDayListAdapter(getActivity(), R.layout.listview_coachpastday_item, adapterList));
                }


            } else { // no success

                if (getActivity() != null) {
                    String errMsg = "An error occurred. Please make sure you are connected and try again.";
                    // For example, {"success":0,"msg":"bad id"} shows "Error:  bad id", while a
                    // missing or empty msg keeps the generic text.
                    if (joResp.has("msg") && !joResp.getString("msg").isEmpty()) {
                        errMsg = "Error:  " + joResp.getString("msg");
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(errMsg);
                    builder.setPositiveButton("ok", null);
                    if (!getActivity().isFinishing()) {
                        builder.show();
                    }
                }
            }

        } else {
            // no json response
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Oops");
            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            builder.setPositiveButton("ok", null);
            if (!getActivity().isFinishing()) {
                builder.show();
            }
        }

    }

    // Event Handlers
    private View.OnClickListener btnPremiumFeatures_OnClickListener = new View.OnClickListener() {
        // Each tap builds a new MenuControl for this activity and asks it to switch screens,
        // passing screen number 10, a menuIndex extra of 3 and the "MAIN" tag through unchanged.
        public void onClick(View v) {
            MenuControl oos = new MenuControl(getActivity(), null);
            Bundle params = new Bundle();
            params.putInt("com.meldavel.androidtracker.menuIndex", 3);
            oos.gotoSreen(10, params, "MAIN");
        }
    };

    private View.OnClickListener btnProgramSettings_OnClickListener = new View.OnClickListener() {
        // Same navigation path as the premium features button, but with screen number 13 and no
        // extras or tag.
        public void onClick(View v) {
            MenuControl oos = new MenuControl(getActivity(), null);
            oos.gotoSreen(13, null, null);
        }
    };

}
