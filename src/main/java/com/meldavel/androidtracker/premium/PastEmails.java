/*
 * Lists the user's past coach emails in a ListView, with a button to write a new one. onCreate
 * fills the list with a single placeholder row, so the screen is not blank while it waits. Each
 * onResume starts an SPNetworkAsyncTask. Its onPostExecute either shows an Oops dialog or passes
 * the body to parseDataJson, which builds EmailCoachItem rows and swaps in an
 * EmailCoachListAdapter, or puts the placeholder back when the reply lists none. Every failure
 * ends in showError: an "Error:" body, a reply that is not a JSON object, a JSONException, or a
 * success other than 1.
 */
package com.meldavel.androidtracker.premium;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.adapters.EmailCoachListAdapter;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.models.EmailCoachItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The user's past emails to a coach (a=113), newest as the server orders them. A row opens the
 * answer, or the edit screen when the coach asked for more information. Fetched on every resume.
 */
public class PastEmails extends SpActivity {

    private static final String TAG = PastEmails.class.getSimpleName();

    ListView lvList;
    Button btnEmailCoach;
    ArrayList<EmailCoachItem> adapterList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned ahead of super.onCreate, so the name already holds while the base onCreate
        // runs.
        activityName = "Email a Coach - Past Emails";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_past_emails);

        // enable the home button (icon) in the actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Email a Coach");

        lvList = (ListView) findViewById(R.id.lvList);
        btnEmailCoach = (Button) findViewById(R.id.btnEmailCoach);
        btnEmailCoach.setOnClickListener(btnEmailCoach_OnClickListener);
        // The placeholder stays until the first successful reply, and comes back whenever a later
        // reply lists no emails.
        showNoEmails();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new request goes out on every resume, not only the first; replies that arrive once the
        // view is detached are dropped in onPostExecute.
        getThreadedHTTPData();
    }

    private View.OnClickListener btnEmailCoach_OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Opens MenuControl position 12 without a bundle.
            new MenuControl(getActivity(), null).gotoSreen(12, null, null);
        }
    };

    private void showNoEmails() {
        String[] tmp = {"You have not emailed a coach yet!"};
        // A plain ArrayAdapter over a one-element array gives one text row that is not an
        // EmailCoachItem.
        lvList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listview_single_textview, tmp));
    }

    private void getThreadedHTTPData() {
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=113&rFormat=json";
        // The shared query string from SPNetworkAsyncTask is joined with an explicit "&" after
        // rFormat.
        requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appContext, getActivity());

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The reply can arrive late, so views and dialogs are touched only while
                // isViewAttached is still true.
                if (isViewAttached) {
                    // Any body containing "Error:" is shown as the dialog text as is, without any
                    // JSON parsing.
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
        // nextValue accepts any JSON value, so an array, string or number reply falls to the
        // instanceof check, while malformed text throws into the catch in onPostExecute.
        Object objResp = new JSONTokener(response).nextValue();
        if (!(objResp instanceof JSONObject)) {
            showError("An error occurred. Please make sure you are connected and try again.");
            return;
        }
        JSONObject joResp = (JSONObject) objResp;
        // A missing success and a success of 0 both take the error branch; a success that is not
        // numeric throws JSONException.
        if (joResp.has("success") && joResp.getInt("success") == 1) {
            // A fresh list is used, so repeated resumes do not list an email twice and the list
            // behind the shown adapter is left untouched.
            adapterList = new ArrayList<>();
            JSONArray emailList = joResp.optJSONArray("emailList");
            // A missing or non-array emailList gives null from optJSONArray and is treated as zero
            // emails.
            for (int idx = 0; emailList != null && idx < emailList.length(); idx++) {
                JSONObject row = emailList.getJSONObject(idx);
                // One bad row aborts the whole parse, and the adapter on screen is kept; the three
                // flags default to 0 through optInt when absent.
                adapterList.add(new EmailCoachItem(row.getInt("email_id"), row.getString("subject"),
                        row.optInt("flagReplied"), row.getString("question_date"),
                        row.optInt("flagClarification"), row.optInt("flagRead")));
            }
            if (adapterList.isEmpty()) {
                showNoEmails();
            } else {
                lvList.setAdapter(new EmailCoachListAdapter(getActivity(), R.layout.listview_emailcoach_item, adapterList));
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
        // When the activity is finishing, the built dialog is dropped without being shown.
        if (!getActivity().isFinishing()) {
            builder.show();
        }
    }
}
