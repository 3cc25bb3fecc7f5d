/*
 * Shows one program day's name, day number, title and HTML content, with buttons to the past days
 * list and to program settings. The dayId and programId extras from the launching intent, empty by
 * default, are sent as day_id and program_id with each resume's request. parseDataJson fills the
 * four text views from the reply's objProgramDay. It also updates programId when the reply carries
 * one, so the past days button passes the program of the day last shown. A failure shows an Oops
 * dialog.
 */
package com.meldavel.androidtracker.premium;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One day of a coach program (a=115), picked by the day id and program id extras. Without them
 * (home screen, program change) the server sends the user's current day. Fetched on every resume.
 */
public class ProgramDay extends SpActivity {

    private static final String TAG = ProgramDay.class.getSimpleName();

    TextView tvProgramName;
    TextView tvDay;
    TextView tvTitle;
    TextView tvContent;
    Button btnPastDays;
    Button btnProgramSettings;
    /**
     * Both start as empty strings, so without extras the request carries "day_id=&program_id="
     * with no values.
     */
    String dayId = "";
    String programId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activityName = "Premium Program Day";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_day);

        // enable the home button (icon) in the actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Coach Program");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getString with a default keeps "" when an extra is absent; the programid key is the
            // same one passed on to the past days screen.
            dayId = extras.getString("com.meldavel.androidtracker.dayid", dayId);
            programId = extras.getString("com.meldavel.androidtracker.programid", programId);
        }

        tvProgramName = (TextView) findViewById(R.id.tvProgramName);
        tvDay = (TextView) findViewById(R.id.tvDay);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvContent = (TextView) findViewById(R.id.tvContent);
        btnPastDays = (Button) findViewById(R.id.btnPastDays);
        btnPastDays.setOnClickListener(btnPastDays_OnClickListener);
        btnProgramSettings = (Button) findViewById(R.id.btnProgramSettings);
        btnProgramSettings.setOnClickListener(btnProgramSettings_OnClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        getThreadedHTTPData();
    }

    private View.OnClickListener btnPastDays_OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            // Passes the current programId, which may come from the last reply rather than from
            // the intent.
            bundle.putString("com.meldavel.androidtracker.programid", programId);
            new MenuControl(getActivity(), null).gotoSreen(14, bundle, null);
        }
    };

    private View.OnClickListener btnProgramSettings_OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Opens MenuControl position 13 without a bundle.
            new MenuControl(getActivity(), null).gotoSreen(13, null, null);
        }
    };

    private void getThreadedHTTPData() {
        // Both ids are sent on every resume, so a day picked by the extras stays the one requested
        // each time the screen returns.
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=115&day_id=" + dayId + "&program_id=" + programId + "&rFormat=json";
        requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appContext, getActivity());

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The reply can arrive after the view is gone, so views are touched only while
                // isViewAttached holds.
                if (isViewAttached) {
                    // A body containing "Error:" is shown as the dialog text without parsing.
                    if (result.contains("Error:")) {
                        showError(result);
                    } else {
                        try {
                            parseDataJson(result);
                        } catch (JSONException ex) {
                            Log.e(TAG, "json parse exception : " + ex.toString());
                            showError("An error occurred. Please make sure you are connected and try again.");
                        }
                    }
                }
            }
        };
        spNetworkTask.execute(requestURL);
    }

    private void parseDataJson(String response) throws JSONException {
        // nextValue accepts any JSON value, so an array or plain string reply falls to the
        // instanceof check, while malformed text throws into the catch in onPostExecute.
        Object objResp = new JSONTokener(response).nextValue();
        if (!(objResp instanceof JSONObject)) {
            showError("An error occurred. Please make sure you are connected and try again.");
            return;
        }
        JSONObject joResp = (JSONObject) objResp;
        // A missing success and a success of 0 both lead to the error dialog.
        if (joResp.has("success") && joResp.getInt("success") == 1) {
            // A successful reply without objProgramDay leaves the screen and programId as they
            // were.
            if (joResp.has("objProgramDay")) {
                JSONObject objProgramDay = joResp.getJSONObject("objProgramDay");
                // The day shown may be the current one, so the past days button uses its program.
                programId = objProgramDay.optString("program_id", programId);
                // program_name, day_number and title are required, and each view is set in turn. A
                // reply without title therefore updates programId, tvProgramName and tvDay, leaves
                // tvTitle and tvContent unchanged, and then shows the generic error.
                tvProgramName.setText(objProgramDay.getString("program_name"));
                // day_number is shown as given, so "3" becomes "Day 3".
                tvDay.setText("Day " + objProgramDay.getString("day_number"));
                tvTitle.setText(objProgramDay.getString("title"));
                // content is HTML and goes through Utilities.fromHtml before reaching the
                // TextView.
                tvContent.setText(Utilities.fromHtml(objProgramDay.getString("content")));
            }
        } else {
            String errMsg = "An error occurred. Please make sure you are connected and try again.";
            // A non-empty msg from the server replaces the generic text, prefixed with "Error:"
            // and two spaces.
            if (joResp.has("msg") && !joResp.getString("msg").isEmpty()) {
                errMsg = "Error:  " + joResp.getString("msg");
            }
            showError(errMsg);
        }
    }

    private void showError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Oops");
        builder.setMessage(message);
        builder.setPositiveButton("ok", null);
        // When the activity is finishing, the message is dropped without a dialog.
        if (!getActivity().isFinishing()) {
            builder.show();
        }
    }
}
