/*
 * Lets the member change the account's user name, email address and password. onCreate fills the
 * fields from the application context. The save button validates them and posts all three to the
 * server on a background task. The task's reply decides what happens next. A success stores the
 * new login in the application context and in the USERINFO preferences and, while the screen is
 * still shown, closes it. A failure shows a dialog.
 */
package com.meldavel.androidtracker;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.utils.NameValuePair;
import com.meldavel.androidtracker.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Account settings (MenuControl position 42): user name, email address and a new password (left
 * empty to keep the old one). Saving posts them with a=126, signed in with the current login; on
 * success the stored login is switched to the new values, so later requests sign in with them.
 */
public class AccountSettingsActivity extends SpActivity {

    private static final String TAG = AccountSettingsActivity.class.getSimpleName();

    EditText etUsername;
    EditText etEmail;
    EditText etPassword;
    Button btnSave;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so it is already set while the base class's onCreate
        // runs.
        activityName = "Account Settings";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);

        // enable the home button (icon) in the actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Account Settings");

        etUsername = (EditText) findViewById(R.id.etUsername);
        etUsername.setText(appContext.getUserName());
        etEmail = (EditText) findViewById(R.id.etEmail);
        etEmail.setText(appContext.UserEmail);
        etPassword = (EditText) findViewById(R.id.etPassword);
        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(btnSave_OnClickListener);
    }

    /**
     * Only the trimmed user name and email are checked: the name must not be empty and the email
     * must pass Utilities.isEmailValid. The password is sent untrimmed, so spaces count, and an
     * empty one is allowed.
     */
    private View.OnClickListener btnSave_OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String username = etUsername.getText().toString().trim();
            String email = etEmail.getText().toString().trim();
            if (username.isEmpty()) {
                showMessage("Error", "Please enter a user name.");
            } else if (!Utilities.isEmailValid(email)) {
                showMessage("Error", "Email address is invalid");
            } else {
                saveThreadedHTTPData(username, email, etPassword.getText().toString());
            }
        }
    };

    private void saveThreadedHTTPData(final String username, final String email, final String password) {
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=126&rformat=json&";
        // The standard query string goes after the trailing & of the fixed part.
        requestURL += SPNetworkAsyncTask.getStandardQS(appContext, getActivity());

        List<NameValuePair> postList = new ArrayList<NameValuePair>();
        postList.add(new NameValuePair("strNewUsername", username));
        postList.add(new NameValuePair("strEmail", email));
        postList.add(new NameValuePair("strNewPassword", password));

        // The reply is handled in one of two ways. While the view is attached, errors and server
        // messages are shown and a success closes the screen. Once detached, nothing is shown, but
        // a success reply still saves the new login, so the stored credentials follow what the
        // server accepted.
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (isViewAttached) {
                    if (result.contains("Error:")) {
                        showMessage("Oops", result);
                    } else {
                        try {
                            parseSaveResponse(result, username, email, password);
                        } catch (JSONException ex) {
                            Log.e(TAG, "json parse exception : " + ex.toString());
                        }
                    }
                } else if (!result.contains("Error:")) {
                    try {
                        Object objResp = new JSONTokener(result).nextValue();
                        // optInt gives 0 when success is missing, so only an explicit 1 saves.
                        if (objResp instanceof JSONObject && ((JSONObject) objResp).optInt("success") == 1) {
                            saveLogin(username, email, password);
                        }
                    } catch (JSONException ex) {
                        Log.e(TAG, "json parse exception : " + ex.toString());
                    }
                }
            }
        };
        spNetworkTask.execute(requestURL, "POST", postList);
    }

    /**
     * A reply that is not a JSON object gets the generic message. Success 1 saves the login and
     * closes the screen. Otherwise the server's msg, when present and not empty, is shown after an
     * Error: prefix; without it the generic message is shown.
     */
    private void parseSaveResponse(String response, String username, String email, String password) throws JSONException {
        Object objResp = new JSONTokener(response).nextValue();
        if (!(objResp instanceof JSONObject)) {
            showMessage("Oops", "An error occurred. Please make sure you are connected and try again.");
            return;
        }
        JSONObject joResp = (JSONObject) objResp;
        if (joResp.has("success") && joResp.getInt("success") == 1) {
            saveLogin(username, email, password);
            finish();
        } else {
            String errMsg = "An error occurred. Please make sure you are connected and try again.";
            if (joResp.has("msg") && !joResp.getString("msg").isEmpty()) {
                errMsg = "Error:  " + joResp.getString("msg");
            }
            showMessage("Oops", errMsg);
        }
    }

    /**
     * Updates both the in-memory login in appContext and the USERINFO preferences. An empty
     * password leaves the stored password as it was, matching the empty-to-keep rule. commit
     * writes synchronously before returning.
     */
    private void saveLogin(String username, String email, String password) {
        appContext.setUserName(username);
        appContext.UserEmail = email;
        SharedPreferences.Editor editor = getSharedPreferences("USERINFO", 0).edit();
        editor.putString("USERNAME", username);
        editor.putString("EMAILKEY", email);
        if (!password.isEmpty()) {
            appContext.setPassword(password);
            editor.putString("PASSWORD", password);
        }
        editor.commit();
    }

    private void showMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("ok", null);
        // No dialog is shown once the activity is finishing.
        if (!getActivity().isFinishing()) {
            builder.show();
        }
    }
}
