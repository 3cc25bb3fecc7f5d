/*
 * Lists the coaching programs the server returns under an intro header, and reloads them each time
 * the screen resumes. onCreate attaches the header and a placeholder row. onResume calls
 * getThreadedHTTPData, which runs an SPNetworkAsyncTask and passes a non-error result to
 * parseDataJson. parseDataJson fills adapterList with one CoachProgramItem per program, updates
 * the intro text and installs either CoachProgramListAdapter or the placeholder again. Each
 * failure path ends in an "Oops" alert dialog.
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
import android.widget.ListView;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.adapters.CoachProgramListAdapter;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.models.CoachProgramItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProgramSettings extends SpActivity {

    private static final String TAG = ProgramSettings.class.getSimpleName();

    private ProgressDialog progressDialog1 = null;
    ListView lvList;
    View headerView;
    TextView tvIntro;

    /**
     * Backing rows for CoachProgramListAdapter; each parse swaps in a new list.
     */
    ArrayList<CoachProgramItem> adapterList = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        activityName = "Premium Program Settings";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_settings);

        // enable the home button (icon) in the actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("SparkCoach");

        lvList = (ListView) findViewById(R.id.lvList);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = inflater.inflate(R.layout.program_settings_header, null, false);
        tvIntro = (TextView) headerView.findViewById(R.id.tvIntro);

        // The header is attached before the first setAdapter call and stays above whichever
        // adapter parseDataJson installs later.
        lvList.addHeaderView(headerView);

        String[] tmp = {"There are no current programs!"};
        // Placeholder until the first response arrives; parseDataJson puts the same text back when
        // a response yields no programs.
        lvList.setAdapter(new ArrayAdapter(getActivity(), R.layout.listview_single_textview, tmp));

    }

    @Override
    public void onResume() {
        super.onResume();

        // Refetches on every resume, so changes made elsewhere show up when the user returns to
        // this screen.
        getThreadedHTTPData();
    }


    private void getThreadedHTTPData() {

        // No program id is sent here, only fixed parameters plus the shared query string from
        // SPNetworkAsyncTask.getStandardQS.
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=117&rFormat=json";
        requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appContext, getActivity());

        // define the task to execute when the network call is complete

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // Results that arrive while isViewAttached is false are ignored entirely, with no
                // dialog and no list change.
                if (isViewAttached) {
                    // A result containing "Error:" is displayed verbatim and never parsed.
                    if (result.contains("Error:")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if (!getActivity().isFinishing()) {
                            // Skipped on a finishing activity, so a late response after the user
                            // leaves shows nothing.
                            builder.show();
                        }
                    } else {
                        try {
                            parseDataJson(result);
                        } catch (JSONException ex) {
                            // Logged and shown. The previous adapter stays in place.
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
            // A fresh list is used, so each resume rebuilds the list instead of appending to it and
            // the list behind the shown adapter is left untouched.
            adapterList = new ArrayList<>();
            JSONTokener tokener = new JSONTokener(response);
            JSONObject joResp = new JSONObject(tokener);
            // A missing "success" key or any value other than 1 goes to the error branch; a
            // non-numeric value makes getInt throw, and the caller reports that with the generic
            // message.
            if (joResp.has("success") && joResp.getInt("success") == 1) {

                if (joResp.has("objCoachProgram")) {

                    JSONObject objCoachProgram = joResp.getJSONObject("objCoachProgram");


                    if (objCoachProgram.has("intro")) {
                        String intro = objCoachProgram.getString("intro");
                        // Set before the program rows are parsed, so if a later row throws, the
                        // new intro shows above the previous list.
                        tvIntro.setText(intro);
                    }

                    if (objCoachProgram.has("programList")) {
                        JSONArray jsonList = objCoachProgram.getJSONArray("programList");
                        for (int idx = 0; idx < jsonList.length(); idx++) {
                            JSONObject row = jsonList.getJSONObject(idx);

                            // program_id defaults to 0 when absent. The seven other fields use
                            // getString or getInt and throw JSONException when missing, so one
                            // incomplete row discards the list for the whole response.
                            int program_id = 0;
                            if (row.has("program_id")) {
                                program_id = row.getInt("program_id");
                            }
                            String name = row.getString("name");
                            String description = row.getString("description");
                            int is_current_program = row.getInt("is_current_program");
                            int ever_enrolled = row.getInt("ever_enrolled");
                            int progress_day = row.getInt("progress_day");

                            String past_days_button_title = row.getString("past_days_button_title");
                            String change_restart_button_title = row.getString("change_restart_button_title");

                            // The two button titles are passed through as server-supplied text
                            // alongside the enrollment flags and progress day.
                            CoachProgramItem cpi = new CoachProgramItem(program_id, name, description, is_current_program, ever_enrolled, progress_day, past_days_button_title, change_restart_button_title);
                            adapterList.add(cpi);
                        }
                    }
                }

                // Also taken when objCoachProgram or programList is missing, so the user sees the
                // placeholder rather than an error.
                if (adapterList.size() == 0) {
                    String[] tmp = {"There are no current programs!"};
                    lvList.setAdapter(new ArrayAdapter(getActivity(), R.layout.listview_single_textview, tmp));
                } else {
                    lvList.setAdapter(new CoachProgramListAdapter(getActivity(), R.layout.listview_coachprogram_item, adapterList));
                }


            } else { // no success

                if (getActivity() != null) {
                    String errMsg = "An error occurred. Please make sure you are connected and try again.";
                    // For example, {"success":0,"msg":"Not logged in"} shows "Error:  Not logged
                    // in"; a missing or empty msg keeps the generic text.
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


}
