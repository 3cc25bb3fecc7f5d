/*
 * Shows a bottom-anchored, full-width dialog in which the user edits the text of a feed comment
 * and posts it to the server. onCreateDialog builds the view and prefills it from the arguments:
 * feed, external, message and forum ids, the current text and the list position. The post button
 * calls postThreadedHTTPEdit, which opens a "Saving..." spinner and sends form parameters in a
 * POST through SPNetworkAsyncTask. processResponse then reads the reply. A JSON object with
 * success equal to 1 is passed with the list position to the OnFeedEdit listener and closes the
 * dialog; anything else raises an alert and leaves the dialog open for another try. The spinner is
 * held in a field so the response handler and onDismiss can both close it.
 */
package com.meldavel.androidtracker.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.listeners.OnFeedEdit;
import com.meldavel.androidtracker.utils.NameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FeedEdit extends AppCompatDialogFragment {
    private static final String TAG = "FeedEdit";
    SpApplication appState;

    //listeners
    private OnFeedEdit mOnFeedEdit;
    /**
     * On success the listener gets the list position and the raw response string; with no
     * listener, success just closes the dialog.
     */
    public void setOnFeedEditListener(OnFeedEdit listener){
        this.mOnFeedEdit = listener;
    }

    //setup the progress dialog
    private ProgressDialog progressDialog1 = null;

    // UI
    private FloatingActionButton fabPost;
    TextInputEditText etDialog;
    Dialog dialog;

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Closes the dialog whenever the fragment saves its state, so text that was typed and not
        // yet posted is not carried over.
        if (dialog != null) dialog.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Closes the spinner as well, so it is not left over the host after the dialog goes away
        // during a save.
        if (progressDialog1 != null && progressDialog1.isShowing()) progressDialog1.dismiss();
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        //full width, anchored to the bottom
        Dialog dialog = getDialog();

        if (dialog != null)
        {
            // Repeats the sizing done in onCreateDialog once the fragment starts; getDialog() is
            // null for a fragment that has no dialog, which the check covers.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
        }
    }

    // Store instance variables
    int forumId;
    String postType;
    String txtMessageEntry;
    /**
     * These defaults are sent as they are when the matching argument is missing; for example,
     * feedPostId is then posted as "0" and feedType as "1".
     */
    long feedPostId = 0;
    long externalId = 0;
    long messageId = 0;
    int position = 0;
    String feedType = "1";

    //on create
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //feed values are passed, and we show the current value based on those
        appState = (SpApplication) getActivity().getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MaterialDialogSheet);
        final ViewGroup fooView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_feededit, null);
        builder.setView(fooView);

        dialog = builder.create();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCancelable(true);

        // Asks for the keyboard to be shown whenever the window takes focus, so the user can type
        // at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        etDialog = (TextInputEditText) fooView.findViewById(R.id.etDialog);
        fabPost = (FloatingActionButton) fooView.findViewById(R.id.fabPost);
        fabPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap sends a new request; only the spinner is guarded against being opened
                // twice.
                postThreadedHTTPEdit();
            }
        });

        //focus the entry field
        etDialog.requestFocus();

        //initial values for dynamic elements
        if (getArguments() != null) {
            if (getArguments().containsKey("feedPostId")) feedPostId = getArguments().getLong("feedPostId", feedPostId);
            if (getArguments().containsKey("externalId")) externalId = getArguments().getLong("externalId", externalId);
            if (getArguments().containsKey("messageId")) messageId = getArguments().getLong("messageId", messageId);
            // The key is spelled "postype", so callers must use that exact spelling.
            if (getArguments().containsKey("postype")) postType = getArguments().getString("postype", postType);
            if (getArguments().containsKey("forumId")) forumId = getArguments().getInt("forumId", forumId);
            if (getArguments().containsKey("txtMessageEntry")) {
                txtMessageEntry = getArguments().getString("txtMessageEntry", txtMessageEntry);
                etDialog.setText(txtMessageEntry);
                //initial cursor at end of text
                etDialog.setSelection(etDialog.getText().length());
            }
            if (getArguments().containsKey("position")) position = getArguments().getInt("position", position);
            if (getArguments().containsKey("feedType")) feedType = getArguments().getString("feedType", feedType);
        }

        return dialog;
    }

    //send the update
    private void postThreadedHTTPEdit() {
        //http post
        if ((progressDialog1 == null || !progressDialog1.isShowing()) && !getActivity().isFinishing())
            progressDialog1 = ProgressDialog.show(getActivity(), "", "Saving...", true, false);

        //grab the entry text value
        String content = etDialog.getText().toString().trim();

        //setup the params needed
        List<NameValuePair> params = new ArrayList<>(3);
        // Numeric ids are sent as decimal strings, e.g. messageId 1234 becomes "1234"; the message
        // is the trimmed editor text.
        params.add(new NameValuePair("a", "feedcomment"));
        params.add(new NameValuePair("reqNative", "1"));
        params.add(new NameValuePair("feedpostid", String.valueOf(feedPostId)));
        params.add(new NameValuePair("externalid", String.valueOf(externalId)));
        params.add(new NameValuePair("messageId", String.valueOf(messageId)));
        params.add(new NameValuePair("forumId", String.valueOf(forumId)));
        params.add(new NameValuePair("txtMessageEntry", content));
        params.add(new NameValuePair("feedtype", feedType));

        //other values
        String strFID = String.valueOf(feedPostId);
        String strEXTID = String.valueOf(externalId);
        String strMSG = String.valueOf(messageId);
        String strFORUMID = String.valueOf(forumId);

        //setup the url
        final String session_ID = appState.session_ID;
        String baseUrl = "/mobile-chat/chat_handler.asp?";
        String platTYPE = "android";
        String appTYPE = "tracker";
        String appVer = "4_86";
        // The session id goes straight after the "?", followed by fixed query fields; for example,
        // session "abc" gives
        // "/mobile-chat/chat_handler.asp?abc&did=android&ver=...&app_name=tracker&session_key=&session_id=".
        String url = baseUrl + session_ID + "&did=" + platTYPE + "&ver=" + appVer + "&app_type=f&app_name=" + appTYPE + "&session_key=&session_id=";

        //make the async call
        SPNetworkAsyncTask task1 = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The reply is handled only while the host activity is alive and not finishing;
                // otherwise it is dropped, and nothing here closes the spinner.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    //handle response
                    try {
                        // A parse failure gets an alert. The spinner is still closed below, and
                        // the dialog stays open for another try.
                        processResponse(result);
                    } catch (JSONException e1) {
                        Log.e(TAG, "json parse exception : " + e1.toString());
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage("A server error occurred. Please try again.");
                        builder.setPositiveButton("ok", null);
                        builder.show();
                    }

                    if (progressDialog1 != null && progressDialog1.isShowing()) progressDialog1.dismiss();
                }
            }
        };
        task1.execute(url, "POST", params);
    }

    //process the json response
    private void processResponse(String s) throws JSONException {
        // An empty reply does nothing here: no alert, the caller still closes the spinner, and the
        // dialog stays open.
        if (s.length() > 0) {
            //everything is good if you can form a jsonobject containing success and msg elements
            //regular http response may return the html or other code / data
            Object json = new JSONTokener(s).nextValue();
            if (json instanceof JSONObject) {
                JSONObject jo = (JSONObject)json;
                // Success needs success == 1. A value that cannot be read as an int throws
                // JSONException, which the caller logs and alerts.
                if (jo.has("success") && jo.getInt("success") == 1) {
                    // The listener is called before dismiss, while the dialog's fields are still
                    // in place.
                    if (mOnFeedEdit != null) mOnFeedEdit.OnFeedEdit(position, s);
                    if (dialog != null) dialog.dismiss();
                }else{
                    if (getActivity() != null) {
                        String err = "An error occurred. Please make sure you are connected and try again.";
                        // A non-empty "msg" from the server replaces the default error text.
                        if (jo.has("msg") && !jo.getString("msg").isEmpty()) err = jo.getString("msg");
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(err);
                        builder.setPositiveButton("ok", null);
                        if (!getActivity().isFinishing()) builder.show();
                    }
                }
            }else{
                if (getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage("A server error occurred. Please try again.");
                    builder.setPositiveButton("ok",null);
                    if (!getActivity().isFinishing()) builder.show();
                }
            }
        }
    }
}
