/*
 * A bottom-anchored dialog where the user writes a report on a feed post and sends it to the chat
 * handler. onCreateDialog reads the feedPostId and externalId arguments and binds the views. The
 * post button calls postThreadedHTTPChatReport, which shows a progress dialog and runs an
 * SPNetworkAsyncTask. Its onPostExecute either shows an "Error:" reply in an alert or passes the
 * reply to processResponse. On success processResponse shows a snackbar, logs analytics and
 * dismisses the sheet. progressDialog1 is shared between the send path and onDismiss, so the
 * spinner is closed whichever finishes first.
 */
package com.meldavel.androidtracker.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.utils.NameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FeedReport extends AppCompatDialogFragment {

    private static final String TAG = "FeedReport";
    /**
     * The created AlertDialog, used by onSaveInstanceState and processResponse to close the sheet.
     * It is a different object from the local dialog in onStart and the onDismiss parameter.
     */
    Dialog dialog;
    TextView tvCharsLeft;
    TextInputEditText etDialog;
    private FloatingActionButton fabPost;
    /**
     * Null until the first send. The isShowing check before creating it means a second send while
     * one is showing does not stack another spinner.
     */
    private ProgressDialog progressDialog1 = null;
    SpApplication appState;
    /**
     * Counter limit for the watcher below. For example, 240 typed characters shows "10 characters
     * left". Past 250 the label shows how many characters are over.
     */
    int intMaxChars = 250;
    /**
     * Both ids stay 0 unless the matching argument is supplied. An externalId of 0 makes the post
     * button do nothing.
     */
    long feedPostId = 0;
    long externalId = 0;
    long messageId = 0;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (dialog != null)
            dialog.dismiss();
    }



    // This is in order to hide the keyboard on active EditTexts.
    protected void hideSoftKeyboard() {
        // getContext() must be non-null, so this only works while the fragment is attached.
        // toggleSoftInput with HIDE_IMPLICIT_ONLY hides the keyboard only if it was shown
        // implicitly, and the isActive check skips the call when no view is using input.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm.isActive()) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The progress dialog is created non-cancelable. If the sheet goes away while a request is
        // running, it is closed here so it is not left on screen.
        if (progressDialog1 != null && progressDialog1.isShowing()) {
            progressDialog1.dismiss();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null)
        {
            // Reapplies the full-width, bottom-gravity window setup from onCreateDialog at start,
            // once the dialog exists, so the sheet keeps that placement.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        appState = ((SpApplication) this.getActivity().getApplicationContext());

        // Only keys that are present replace the defaults. The fallback passed to getLong is the
        // current value, so a missing key keeps 0.
        if (this.getArguments() != null) {
            if (this.getArguments().containsKey("feedPostId"))
                this.feedPostId = this.getArguments().getLong("feedPostId", this.feedPostId);
            if (this.getArguments().containsKey("externalId"))
                this.externalId = this.getArguments().getLong("externalId", this.externalId);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), R.style.MaterialDialogSheet);

        ViewGroup viewGroup = (ViewGroup) this.getActivity().getLayoutInflater().inflate(R.layout.dialog_feedreport, null);

        builder.setView(viewGroup);

        final AlertDialog alertDialog = builder.create();
        dialog = alertDialog;
        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alertDialog.getWindow().setGravity(Gravity.BOTTOM);
        alertDialog.setCancelable(true);
        // Together with the requestFocus call below, this asks for the keyboard to be shown as
        // soon as the sheet's window gets focus.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        etDialog = (TextInputEditText) viewGroup.findViewById(R.id.etDialog);
        etDialog.addTextChangedListener(etDialog_TextWatcher);

        tvCharsLeft = (TextView) viewGroup.findViewById(R.id.tvCharsLeft);

        fabPost = (FloatingActionButton) viewGroup.findViewById(R.id.fabPost);
        fabPost.setOnClickListener(new FloatingActionButton.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each tap starts a new request. Once the non-cancelable progress dialog is
                // showing, it sits on top of the sheet until the reply arrives.
                postThreadedHTTPChatReport();
            }
        });

        // Allow the keyboard to pop up.
        etDialog.requestFocus();

        return alertDialog;
    }


    private void postThreadedHTTPChatReport() {

        // With no externalId the method returns without a spinner, a request or any message.
        if (this.externalId > 0) {
            if (progressDialog1 == null || !progressDialog1.isShowing()) {
                // Skips showing a window on an activity that is already finishing. The request
                // below is still sent.
                if (!getActivity().isFinishing())
                    progressDialog1 = ProgressDialog.show(getActivity(), "", "Sending Report...", true, false);
            }

            // Leading and trailing spaces are removed. An empty field is still sent as an empty
            // txtReportText.
            String txtReportText = etDialog.getText().toString().trim();
            String reportType = "postreport";

            List<NameValuePair> params = new ArrayList<NameValuePair>(3);

            params.add(new NameValuePair("a", reportType));
            params.add(new NameValuePair("reqNative", "1"));
            params.add(new NameValuePair("feedpostid", String.valueOf(this.feedPostId)));
            params.add(new NameValuePair("externalid", String.valueOf(this.externalId)));
            // Both externalid and threadid carry externalId. For example, feedPostId 12 and
            // externalId 34 send feedpostid=12, externalid=34 and threadid=34.
            params.add(new NameValuePair("threadid", String.valueOf(this.externalId)));
            params.add(new NameValuePair("txtReportText", txtReportText));

            // session_ID is placed straight after the "?" and followed by fixed query fields. The
            // params list travels separately as the POST body argument to execute.
            String urlAndData = "/mobile-chat/chat_handler.asp?" + this.appState.session_ID + "&did=android" +
                    "&ver=4_86&app_type=f&app_name=tracker&session_key=&session_id=";

            // Do the network accessing in a non-UI thread.
            new SPNetworkAsyncTask() {

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);

                    // The reply can arrive after the fragment has detached or its activity has
                    // begun finishing, and then it is dropped.
                    if (getActivity() == null || getActivity().isFinishing())
                        return;

                    // A reply that is plain text containing "Error:" is shown verbatim in an alert
                    // and is never parsed. Every other reply goes to processResponse as JSON.
                    if (result.contains("Error:")) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        // Setting Dialog Title
                        alertDialog.setTitle("Oops");

                        // Setting Dialog Message
                        alertDialog.setMessage(result);

                        // Setting OK Button
                        alertDialog.setPositiveButton("ok", null);

                        // Showing Alert Message
                        if (!getActivity().isFinishing())
                            alertDialog.show();
                    }
                    else {
                        try {
                            processResponse(result);
                        }
                        catch (JSONException ex) {
                            // A reply that does not parse ends up here. The sheet stays open so
                            // the user can send again.
                            Log.e(TAG, "json parse exception : " + ex.toString());
                            Snackbar.make(getActivity().findViewById(android.R.id.content), "An error occurred. Please make sure you are connected and try again.", Snackbar.LENGTH_LONG).show();
                        }
                    }

                    // If the progress dialog is showing then make sure to dismiss it
                    if (progressDialog1 != null && progressDialog1.isShowing()) {
                        // After a successful report the sheet's dismissal has already closed the
                        // spinner through onDismiss, so this check finds it not showing.
                        progressDialog1.dismiss();
                    }

                }

            }.execute(urlAndData, "POST", params);
        }
    } // postThreadedHTTPChatReport


    /**
     * An empty reply does nothing here; the caller still closes the spinner. A reply that is not a
     * JSON object makes the JSONObject constructor throw to the caller.
     */
    private void processResponse(String result) throws JSONException {

        if (result.length() > 0) {
            JSONObject jsonRoot = new JSONObject(result);
            // Success requires a "success" key equal to 1. A missing key or any other value takes
            // the failure branch.
            if (jsonRoot.has("success") && jsonRoot.getInt("success")==1) {
                String msg = "Your report has been submitted.";
                // A non-empty server msg replaces the default confirmation text.
                if (jsonRoot.has("msg") && !jsonRoot.getString("msg").isEmpty())
                    msg = jsonRoot.getString("msg");

                // Firebase Analytics event: "report_post"
                if (appState.mFirebaseAnalytics!=null) {
                    Bundle params = new Bundle();
                    params.putString("label", "community_feed");
                    appState.mFirebaseAnalytics.logEvent("report_post", params);
                }

                if (!getActivity().isFinishing()) {
                    Snackbar.make(getActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).show();
                }

                // Dismiss dialog!
                if (dialog != null)
                    dialog.dismiss();
            }
            else {
                // On failure the sheet stays open. A server msg is shown with an "Error:  "
                // prefix, so "Too many reports" appears as "Error:  Too many reports".
                if (getActivity() != null) {
                    String msg = "An error occurred. Please make sure you are connected and try again.";
                    if (jsonRoot.has("msg") && !jsonRoot.getString("msg").isEmpty())
                        msg = "Error:  " + jsonRoot.getString("msg");

                    // Show Snackbar
                    if (!getActivity().isFinishing()) {
                        Snackbar.make(getActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).show();
                    }
                } // if activity is valid
            } // if-else success or failed
        } // if data received

    } // processResponse


    /**
     * Only updates the counter label, and the send path does not check the length. The label keeps
     * its layout text until the first edit.
     */
    private final TextWatcher etDialog_TextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            // At exactly 250 characters it reads "0 characters left", and at 253 it reads "3
            // characters over limit".
            if (s.length() <= intMaxChars) {
                tvCharsLeft.setText(String.valueOf(intMaxChars - s.length()) + " characters left");
            } else {
                tvCharsLeft.setText(String.valueOf(s.length() - intMaxChars) + " characters over limit");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

}
