/*
 * Dialog fragment that lets the user write a reply to a chat thread, optionally subscribe to it,
 * and post it to the chat handler. The caller must pass the thread item, and optionally the reply
 * list adapter, through setDialogData before the dialog is shown; with no item neither network
 * call runs. Building the dialog wires the buttons and the live character counter, opens the
 * keyboard, and fetches the thread detail so the subscribe box can be pre-ticked. Posting shows a
 * blocking progress dialog, sends the form as POST and hands the body to processResponse. On
 * success processResponse appends the new reply to the thread's list and closes the dialog;
 * otherwise it shows an alert. isViewAttached and the activity checks keep late network callbacks
 * from touching a fragment that has left its activity.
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
import android.widget.CheckBox;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.adapters.MobileChatReplyListAdapter;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.models.MobileChatItem;
import com.meldavel.androidtracker.models.MobileChatReplyItem;
import com.meldavel.androidtracker.utils.NameValuePair;
import com.meldavel.androidtracker.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ReplyChatDialog extends AppCompatDialogFragment {

    private static final String TAG = ReplyChatDialog.class.getSimpleName();

    SpApplication appState;
    Dialog dialog;
    Button btnCancel;
    Button btnPostReply;

    TextInputEditText etChatEntry;
    CheckBox cbxSubscribe;

    TextView tvCharsLeft;

    /**
     * Thread the reply is posted to; it supplies threadid, forumid and the replyList the new reply
     * is appended to. It is null until setDialogData is called.
     */
    MobileChatItem mci;
    /**
     * Optional; when it is null, a successful reply is neither added to mci.replyList nor shown by
     * a list refresh.
     */
    MobileChatReplyListAdapter mobileChatAdapter;
    int intThreadPos;

    /**
     * Spinner shown while the post is in flight; kept in a field so that both the post callback
     * and onDestroy can dismiss it.
     */
    private ProgressDialog progressDialog1 = null;

    /**
     * Cleared by onDetach and onDestroy. The thread-detail callback checks it so that a response
     * arriving after the fragment has left its activity does not touch the views.
     */
    private boolean isViewAttached = true;

    /**
     * Limit used only by the character counter in the TextWatcher below.
     */
    int intMaxChars = 250;

    /**
     * Must be called before the dialog is shown, because onCreateDialog immediately starts the
     * thread-detail request from mci.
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
        // The post callback only dismisses the spinner while the activity is alive, so this also
        // closes it when the fragment goes away first.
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
        ViewGroup rootView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_replychat, null);
        rootView.setFocusable(true);

        // Cached here because both request builders read session_ID from it, so they depend on
        // this having run first.
        appState = (SpApplication) getActivity().getApplicationContext();
        builder.setView(rootView);
        dialog = builder.create();
        // A tap outside does not close the dialog; Cancel or a successful post does.
        dialog.setCanceledOnTouchOutside(false);

        btnCancel = (Button) rootView.findViewById(R.id.btnCancel);
        // Create an OnClickListener for the button
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hide the keyboard
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
                // The keyboard is hidden explicitly because it was forced open below, and a forced
                // keyboard stays up until it is hidden.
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

        etChatEntry.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard as the dialog appears, with etChatEntry already focused
        // by requestFocus above.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        btnPostReply = (Button) rootView.findViewById(R.id.btnPostReply);
        // Create an OnClickListener for the button
        btnPostReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request runs in the background, so the keyboard is hidden right after it
                // starts, not after the server answers.
                postThreadedHTTPChatReply();

                // Hide the keyboard
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        cbxSubscribe = (CheckBox) rootView.findViewById(R.id.cbxSubscribe);

        // Started last, once cbxSubscribe is bound, because its callback may tick that box.
        getThreadedHTTPThreadData();

        return dialog;
    }

    private void postThreadedHTTPChatReply() {
        String requestURL;

        // With no thread item nothing is sent and no spinner appears.
        if (mci != null) {

            // A second tap while the spinner shows still sends another request but does not open a
            // second spinner; the finishing check avoids showing a window for an activity on its
            // way out.
            if (progressDialog1 == null || !progressDialog1.isShowing()) {
                if (!getActivity().isFinishing()) {
                    // Indeterminate and not cancelable, so it stays until the post callback or
                    // onDestroy closes it.
                    progressDialog1 = ProgressDialog.show(getActivity(), "", "Posting Reply...", true, false);
                }
            }

            // Surrounding whitespace is dropped; an empty entry is still sent.
            String strEntry = etChatEntry.getText().toString().trim();
            // The server receives the subscribe choice as the strings TRUE or FALSE.
            String strNotify = "FALSE";
            if (cbxSubscribe.isChecked()) {
                strNotify = "TRUE";
            }

            List<NameValuePair> params = new ArrayList<NameValuePair>(3);
            params.add(new NameValuePair("a", "postreply"));
            params.add(new NameValuePair("reqNative", "1"));
            params.add(new NameValuePair("threadid", String.valueOf(mci.threadid)));
            params.add(new NameValuePair("forumId", String.valueOf(mci.forumid)));
            params.add(new NameValuePair("txtMessageEntry", strEntry));
            params.add(new NameValuePair("notify", strNotify));

            // The session fragment from appState is spliced straight into the query string, while
            // the form fields travel separately in params.
            requestURL = "/mobile-chat/chat_handler.asp?" + appState.session_ID + "&did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=";
            SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    // The whole block is skipped once the activity is gone or finishing, which
                    // leaves the spinner to onDestroy.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        try {
                            // A JSONException, whether from parsing or from a missing required
                            // field, lands in the catch below, and the dialog stays open for
                            // another try.
                            processResponse(result);
                        } catch (JSONException e) {
                            Log.e(TAG, "json parse exception : " + e.toString());
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage("A server error occurred. Please try again.");
                            builder.setPositiveButton("ok", null);
                            builder.show();
                        }
                        // Runs after both the try and the catch, so the spinner closes on success,
                        // server failure and parse error alike.
                        if (progressDialog1 != null && progressDialog1.isShowing()) {
                            progressDialog1.dismiss();
                        }
                    }
                }
            };
            // Passes the HTTP method and form fields along with the path.
            spNetworkTask.execute(requestURL, "POST", params);
        }
    }

    private void processResponse(String response) throws JSONException {
        // An empty body produces no alert and leaves the dialog open; the caller still closes the
        // spinner.
        if (response.length() > 0) {
            Object objResp = new JSONTokener(response).nextValue();
            // Any JSON value other than an object, such as an array, string or number, falls
            // through to the server error alert at the bottom.
            if (objResp instanceof JSONObject) {
                JSONObject joResp = (JSONObject) objResp;
                // Success needs the key present and equal to 1. getInt throws JSONException if the
                // value is not numeric, and the caller reports that as a server error.
                if (joResp.has("success") && joResp.getInt("success") == 1) {
                    if (joResp.has("replyItem")) {
                        JSONObject rowReply = joResp.getJSONObject("replyItem");

                        // No edit date is read from the response, so each new reply gets an empty
                        // one.
                        String editeddatereply = "";
                        long usernumberreply = 0;
                        if (rowReply.has("user_number")) {
                            // Optional; stays 0 when the key is absent.
                            usernumberreply = Utilities.safeParseLong(rowReply.getString("user_number"));
                        }

                        // replyid, replyentry, username and replyDate are required. A missing one
                        // throws JSONException, which the caller logs and alerts, and the dialog
                        // stays open.
                        MobileChatReplyItem mcri = new MobileChatReplyItem(rowReply.getLong("replyid")
                            , rowReply.getString("replyentry")
                            , rowReply.getString("username")
                            , rowReply.getString("replyDate")
                            , editeddatereply
                            , usernumberreply
                            , mci.forumid
                        );

                        // The reply is added to mci.replyList only when an adapter is present, so
                        // the list and its adapter change together.
                        if (mobileChatAdapter != null) {
                            mci.replyList.add(mcri);
                            mobileChatAdapter.notifyDataSetChanged();
                        }
                    }

                    // Dismiss Dialog
                    if (dialog != null) {
                        // Runs on every success response, even one without replyItem.
                        dialog.dismiss();
                    }
                } else {
                    if (getActivity() != null) {
                        String errMsg = "An error occurred. Please make sure you are connected and try again.";
                        // A server msg, when present and non-empty, replaces the default text.
                        if (joResp.has("msg") && !joResp.getString("msg").isEmpty()) {
                            errMsg = joResp.getString("msg");
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(errMsg);
                        builder.setPositiveButton("ok", null);

                        // The builder is prepared either way, but the alert is shown only while
                        // the activity is not finishing.
                        if (!getActivity().isFinishing()) {
                            builder.show();
                        }
                    }
                }
            } else {
                if (getActivity() != null) {
                    String errMsg = "A server error occurred. Please try again.";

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

    private void getThreadedHTTPThreadData() {
        String requestURL;

        if (mci != null) {
            // The detail request is a single URL with threadid and the session in the query; no
            // method or form list is passed.
            requestURL = "/mobile-chat/chat_handler.asp?a=getthreaddetail&reqNative=1&threadid=" + String.valueOf(mci.threadid) + "&" + appState.session_ID + "&did=android&ver=4_55&app_type=f&app_name=tracker&session_key=&session_id=";

            SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    // Guarded by isViewAttached rather than getActivity. Parse errors are only
                    // logged, and the box stays as it was.
                    if (isViewAttached) {
                        try {
                            processThreadDataResponse(result);
                        } catch (JSONException e) {
                            Log.e(TAG, "json parse exception : " + e.toString());
                        }
                    }
                }
            };
            spNetworkTask.execute(requestURL);
        }
    }

    private void processThreadDataResponse(String response) throws JSONException {
        if (response.length() > 0) {
            try {
                // The cast and every read sit inside the try, so a non-object body or a bad field
                // is swallowed there and the box stays as it was.
                JSONObject joResp = (JSONObject) new JSONTokener(response).nextValue();
                if (joResp.has("success") && joResp.getInt("success") == 1) {
                    if (joResp.has("iswatched")) {
                        int isWatched = joResp.getInt("iswatched");
                        // Only ever ticks the box; any other value leaves it as the user set it.
                        if (isWatched == 1) {
                            cbxSubscribe.setChecked(true);
                        }
                    }
                }
            } catch (Exception e) {
                // Do nothing...
            }
        }
    }

    private final TextWatcher etChatEntry_TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // With intMaxChars 250, 240 characters show "10 characters left", exactly 250 show "0
            // characters left" and 260 show "10 characters over limit". The count is display only;
            // posting sends the text whatever its length.
            int intStrLen = s.length();
            // Once the length passes the limit, the label shows how many characters are over.
            if (intStrLen <= intMaxChars) {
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
