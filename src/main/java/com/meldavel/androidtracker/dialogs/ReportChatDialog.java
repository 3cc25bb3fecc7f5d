/*
 * Dialog fragment in which the user writes a report about a chat thread and posts it to the chat
 * handler. setDialogData must supply the thread item first; without it the post button does
 * nothing. onCreateDialog wires Cancel, the post button and the same live character counter the
 * reply dialog uses. A post shows a blocking progress dialog and sends the text as POST. It then
 * either shows a raw server error, or lets processResponse confirm the report and close the
 * dialog, or alert and keep it open.
 */
package com.meldavel.androidtracker.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.os.Bundle;
import com.google.android.material.textfield.TextInputEditText;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.adapters.MobileChatReplyListAdapter;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.models.MobileChatItem;
import com.meldavel.androidtracker.utils.NameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportChatDialog extends AppCompatDialogFragment {

    private static final String TAG = ReportChatDialog.class.getSimpleName();

    SpApplication appState;
    Dialog dialog;
    Button btnCancel;
    Button btnPostReport;
    TextInputEditText etChatEntry;

    TextView tvCharsLeft;

    /**
     * Thread being reported; only its threadid is sent.
     */
    MobileChatItem mci;
    MobileChatReplyListAdapter mobileChatAdapter;
    int intThreadPos;

    /**
     * Spinner shown while the report is in flight; both the post callback and onDestroy dismiss
     * it.
     */
    private ProgressDialog progressDialog1 = null;

    /**
     * Maintained by onAttach, onDetach and onDestroy; the post callback checks getActivity
     * instead.
     */
    private boolean isViewAttached = true;

    int intMaxChars = 250;

    /**
     * Must be called before the user posts, since postThreadedHTTPChatReport sends nothing while
     * mci is null.
     */
    public void setDialogData(MobileChatReplyListAdapter mobileChatAdapter, MobileChatItem mci) {
        this.mobileChatAdapter = mobileChatAdapter;
        this.mci = mci;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        isViewAttached = true;
    }

    public void onDetach () {
        super.onDetach();
        isViewAttached = false;
    }

    public void onDestroy() {
        super.onDestroy();
        isViewAttached = false;
        // Closes a spinner the post callback could not reach because the activity had already
        // gone.
        if (progressDialog1 != null && progressDialog1.isShowing()) {
            progressDialog1.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes nothing to outState; instead it closes the dialog whenever the host saves state.
        if (dialog != null){
            dialog.dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflated with no parent because the AlertDialog supplies the container through setView.
        ViewGroup rootView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_reportchat, null);
        rootView.setFocusable(true);

        // Cached because the request URL reads session_ID from it.
        appState = (SpApplication) getActivity().getApplicationContext();
        builder.setView(rootView);
        dialog = builder.create();
        // A tap outside does not close the dialog; Cancel or a successful report does.
        dialog.setCanceledOnTouchOutside(false);

        btnCancel = (Button) rootView.findViewById(R.id.btnCancel);
        // Create an OnClickListener for the button
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hide the keyboard
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before dismissing so it does not stay up over the
                // activity.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                //Dismiss Dialog
                if (dialog != null){
                    dialog.dismiss();
                }
            }
        });

        etChatEntry = (TextInputEditText) rootView.findViewById(R.id.etChatEntry);
        etChatEntry.addTextChangedListener(etChatEntry_TextWatcher);

        tvCharsLeft = (TextView) rootView.findViewById(R.id.tvCharsLeft);

        btnPostReport = (Button) rootView.findViewById(R.id.btnPostReport);
        // Create an OnClickListener for the button
        btnPostReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike Cancel, this leaves the keyboard as it is while the request runs.
                postThreadedHTTPChatReport();
            }
        });

        return dialog;
    }

    private void postThreadedHTTPChatReport() {
        String requestURL;

        // With no thread item nothing is sent and no spinner appears.
        if (mci != null) {

            // A second tap while the spinner shows still sends another request but does not stack
            // a second spinner.
            if (progressDialog1 == null || !progressDialog1.isShowing()) {
                if (!getActivity().isFinishing()) {
                    // Indeterminate and not cancelable, with the same text the reply dialog uses.
                    progressDialog1 = ProgressDialog.show(getActivity(), "", "Posting Reply...", true, false);
                }
            }

            // Surrounding whitespace is dropped; an empty report is still sent.
            String strEntry = etChatEntry.getText().toString().trim();

            List<NameValuePair> params = new ArrayList<NameValuePair>(3);
            params.add(new NameValuePair("a", "postreport"));
            params.add(new NameValuePair("reqNative", "1"));
            params.add(new NameValuePair("threadid", String.valueOf(mci.threadid)));
            // Only the thread id and the trimmed text describe the report; no forum id or notify
            // flag is sent.
            params.add(new NameValuePair("txtReportText", strEntry));

            // The session fragment from appState is spliced into the query string, while the form
            // fields travel in params.
            requestURL = "/mobile-chat/chat_handler.asp?" + appState.session_ID + "&did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=";
            SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    // The whole block is skipped once the activity is gone or finishing, which
                    // leaves the spinner to onDestroy.
                    if (getActivity() != null && !getActivity().isFinishing()) {

                        // A body containing "Error:" anywhere is shown word for word as the alert
                        // text and never parsed; any other body goes to processResponse.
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
                                processResponse(result);
                            } catch (JSONException e) {
                                // Parse failures, including a body that is not a JSON object, give
                                // a connection-style alert and keep the dialog open.
                                Log.e(TAG, "json parse exception : " + e.toString());
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Oops");
                                builder.setMessage("An error occurred. Please make sure you are connected and try again.");
                                builder.setPositiveButton("ok", null);
                                builder.show();
                            }
                        }

                        // Runs after both branches, so the spinner closes whatever the outcome.
                        if (progressDialog1 != null && progressDialog1.isShowing()) {
                            progressDialog1.dismiss();
                        }
                    }
                }
            };
            spNetworkTask.execute(requestURL, "POST", params);
        }
    }

    /**
     * Expects a JSON object. A different JSON value is reported as a JSONException.
     */
    private void processResponse(String response) throws JSONException {
        // An empty body shows nothing and keeps the dialog open; the caller still closes the
        // spinner.
        if (response.length() > 0) {
            JSONObject joResp = new JSONObject(response);
            // Success needs the key present and equal to 1. A non-numeric value throws
            // JSONException, which the caller turns into an alert.
            if (joResp.has("success") && joResp.getInt("success") == 1) {
                String msg = "Your report has been submitted.";
                if (joResp.has("msg") && !joResp.getString("msg").isEmpty()) {
                    msg = joResp.getString("msg");
                }

                // The thanks alert is built on the activity, so it stays up after this dialog is
                // dismissed just below.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Thanks!");
                builder.setMessage(msg);
                builder.setPositiveButton("ok", null);

                // The alert is shown only while the activity is not finishing, but the report
                // dialog is dismissed in either case.
                if (!getActivity().isFinishing()) {
                    builder.show();
                }

                //Dismiss Dialog
                if (dialog != null){
                    dialog.dismiss();
                }
            } else {
                if (getActivity() != null) {
                    String errMsg = "An error occurred. Please make sure you are connected and try again.";
                    if (joResp.has("msg") && !joResp.getString("msg").isEmpty()) {
                        // A server message is prefixed with "Error:" and two spaces; on this path
                        // the report dialog stays open for another try.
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
        }
    }

    private final TextWatcher etChatEntry_TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            int intStrLen = s.length();
            // Once the length passes the limit, the label shows how many characters are over.
            if (intStrLen <= intMaxChars) {
                // With intMaxChars 250, an empty field shows "250 characters left" and 251
                // characters show "1 characters over limit".
                tvCharsLeft.setText((String.valueOf((intMaxChars - s.length())) + " characters left"));
            } else {
                tvCharsLeft.setText((String.valueOf((intStrLen - intMaxChars)) + " characters over limit"));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
