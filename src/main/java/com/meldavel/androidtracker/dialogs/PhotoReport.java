/*
 * Bottom-sheet dialog for reporting a photo: the user types a reason, and the send button posts it
 * to the server's chat handler together with the photo and source details from the fragment
 * arguments. onCreateDialog reads the arguments, inflates the sheet, and wires a live character
 * counter and the send button. postThreadedHTTPReport shows a blocking spinner and starts the
 * request; its callback alerts any reply containing "Error:" and passes other replies to
 * processResponse. On success the host activity shows a snackbar and the sheet closes; otherwise
 * the message is shown and the sheet stays open for another try. The spinner is shared state,
 * closed by the callback or by onDismiss.
 */
package com.meldavel.androidtracker.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.utils.NameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PhotoReport extends AppCompatDialogFragment {

    private static final String TAG = PhotoReport.class.getSimpleName();

    SpApplication appState;
    /**
     * The same AlertDialog that onCreateDialog returns, kept so that the save handler and a
     * successful report can close it.
     */
    Dialog dialog;
    /**
     * Null until the first send. A new spinner is only created when this one is not already
     * showing. It is closed by the request callback or by onDismiss, whichever comes first.
     */
    private ProgressDialog progressDialog1 = null;

    /* DIALOG SPECIFIC FIELDS */

    TextInputLayout tilDialog;
    TextInputEditText etDialog;
    TextView tvCharsLeft;
    private FloatingActionButton fabPost;

    /**
     * The limit used only by the counter label under the text field.
     */
    int intMaxChars = 250;

    /* DYNAMIC DIALOG ARGS */

    String imageId = "";
    /**
     * Each of these defaults holds when its argument is absent.
     */
    String sourceId = "";
    int sourceType = 0;
    String viewUsernumber = "";

    /**
     * Rewrites the counter label on every edit; only onTextChanged does any work.
     */
    private final TextWatcher etDialog_TextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) { }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Past the limit the label shows how many characters are over, so it never shows a
            // negative count. For example, 230 characters shows "20 characters left".
            if (s.length() <= intMaxChars) {
                tvCharsLeft.setText(
                        String.valueOf(intMaxChars - s.length()) + " characters left"
                );
            } else {
                tvCharsLeft.setText(
                        String.valueOf(s.length() - intMaxChars) + " characters over limit"
                );
            }

        }
    };

    /**
     * Dismisses the sheet whenever the host saves state and writes nothing to the bundle, so typed
     * text is not carried over.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {

        if (dialog != null) dialog.dismiss();

    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {

        // ensure we cancel any networking dialogs still processing
        if (progressDialog1 != null && progressDialog1.isShowing()) {
            progressDialog1.dismiss();
        }

        super.onDismiss(dialog);

    }

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        Dialog dialog = getDialog();

        // getDialog() can be null here, hence the check. The window sizing from onCreateDialog is
        // applied again once the dialog has started.
        if (dialog != null)
        {
            // full width sheet anchored to the bottom of the screen
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // The application object supplies the session ID for the request URL and the analytics
        // client for the success event.
        appState = ((SpApplication) getActivity().getApplicationContext());

        // Each key replaces its default only when it is present, so missing keys keep empty
        // strings and sourceType 0.
        if(getArguments() != null) {

            if (getArguments().containsKey("imageId")) {
                imageId = getArguments().getString("imageId", imageId);
            }

            if (getArguments().containsKey("sourceId")) {
                sourceId = getArguments().getString("sourceId", sourceId);
            }

            if (getArguments().containsKey("sourceType")) {
                sourceType =getArguments().getInt("sourceType", sourceType);
            }

            if (getArguments().containsKey("viewUsernumber")) {
                viewUsernumber = getArguments().getString("viewUsernumber", viewUsernumber);
            }

        }


        // Uses the sheet style and the report layout, which provides the input layout, text field,
        // counter label and send button looked up below.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MaterialDialogSheet);
        ViewGroup viewGroup = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_feedreport, null);
        builder.setView(viewGroup);

        final AlertDialog alertDialog = builder.create();
        dialog = alertDialog;

        // full width sheet anchored to the bottom of the screen
        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alertDialog.getWindow().setGravity(Gravity.BOTTOM);

        alertDialog.setCancelable(true);

        // Together with requestFocus at the end, this opens the keyboard on the text field as soon
        // as the sheet appears.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        /* INIT DIALOG SPECIFIC VIEWS */

        tilDialog = viewGroup.findViewById(R.id.tilDialog);
        tilDialog.setHint("Tell us why this photo is inappropriate");

        etDialog = viewGroup.findViewById(R.id.etDialog);
        etDialog.addTextChangedListener(etDialog_TextWatcher);

        tvCharsLeft = viewGroup.findViewById(R.id.tvCharsLeft);

        fabPost = viewGroup.findViewById(R.id.fabPost);
        fabPost.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        postThreadedHTTPReport();
                    }
                }
        );

        etDialog.requestFocus();

        return alertDialog;
    }

    /* ASYNC HTTP REQUESTS */

    private void postThreadedHTTPReport() {

        // With no image ID the tap is ignored and no message is shown.
        if (!imageId.isEmpty()) {

            // Avoids stacking a second spinner when send is pressed again mid-request. The
            // activity check avoids showing a window on a finishing activity.
            if (progressDialog1 == null || !progressDialog1.isShowing()) {

                if (getActivity() != null && !getActivity().isFinishing()) {
                    // Indeterminate and not cancellable by the user, so it blocks the screen until
                    // closed in code.
                    progressDialog1 = ProgressDialog.show(getActivity(), "", "Sending Report...", true, false);
                }

            }

            // The text is trimmed before sending, and an empty reason is still sent.
            String txtReportText = etDialog.getText().toString().trim();

            // Holds the fixed action and reqNative values, the photo, page user, source type and
            // ID, and the reason, in the order the code adds them.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new NameValuePair("a", "postreport"));
            nameValuePairs.add(new NameValuePair("reqNative", "1"));
            nameValuePairs.add(new NameValuePair("imageid", imageId));
            nameValuePairs.add(new NameValuePair("pageuser", viewUsernumber));
            nameValuePairs.add(new NameValuePair("sourcetype", String.valueOf(sourceType)));
            nameValuePairs.add(new NameValuePair("sourceid", sourceId));
            nameValuePairs.add(new NameValuePair("txtReportText", txtReportText));

            // The application's session ID is inserted directly after the query mark.
            String urlSuffix = "/mobile-chat/chat_handler.asp?" + appState.session_ID + "&did=android&ver=4_86&app_type=f&app_name=tracker&session_key=&session_id=";
            new SPNetworkAsyncTask() {

                @Override
                protected void onPostExecute(String response) {
                    super.onPostExecute(response);

                    // When the activity is gone, nothing runs, and the spinner is left for
                    // onDismiss to close.
                    if (
                            getActivity() != null &&
                                    !getActivity().isFinishing()
                    ) {

                        // A reply containing "Error:" anywhere is shown raw in an alert and is not
                        // parsed, and the sheet stays open.
                        if (response.contains("Error:")) {
                            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                            b.setTitle("Oops");
                            b.setMessage(response);
                            b.setPositiveButton("ok", null);
                            if (!getActivity().isFinishing()) {
                                b.show();
                            }
                        } else {
                            try {
                                processResponse(response);
                            } catch (JSONException je) {
                                // Unparseable JSON is logged and alerted; the spinner below is
                                // still closed.
                                Log.e(TAG, "json parse exception : " + je.toString());
                                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                                b.setTitle("Oops");
                                b.setMessage("An error occurred. Please make sure you are connected and try again.");
                                b.setPositiveButton("ok", null);
                                b.show();
                            }
                        }

                        // Reached after either branch, so both good and failed replies release the
                        // spinner.
                        if (progressDialog1 != null && progressDialog1.isShowing()) {
                            progressDialog1.dismiss();
                        }

                    }

                }

            }.execute(urlSuffix, "POST", nameValuePairs);

        }

    }

    /**
     * Handles a reply that does not contain "Error:"; an empty string does nothing. A reply that
     * is not a JSON object, or whose success value is not a number, throws JSONException to the
     * caller. For example, {"success":1,"msg":"Thanks"} shows "Thanks" and closes the sheet, while
     * {"success":0,"msg":"Too many"} shows "Error:  Too many" and keeps it open.
     */
    private void processResponse(String response) throws JSONException {

        if (response.length()>0) {

            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("success") && jsonObject.getInt("success") == 1) {

                String msg = "Your report has been submitted.";

                if (
                        jsonObject.has("msg") &&
                                !jsonObject.getString("msg").isEmpty()
                ) {
                    msg = jsonObject.getString("msg");
                }

                // Logged only on success, tagged with the feed label.
                if (appState != null && appState.mFirebaseAnalytics != null) {

                    Bundle bundle = new Bundle();
                    bundle.putString("label", "community_feed");
                    appState.mFirebaseAnalytics.logEvent("report_image", bundle);

                }

                if (
                        getActivity() != null &&
                                !getActivity().isFinishing()
                ) {

                    // Attached to the activity's content view rather than the sheet, so it stays
                    // on screen after the sheet is dismissed below.
                    View rootView = getActivity().findViewById(android.R.id.content);
                    Snackbar snackbar = Snackbar.make(rootView, msg, Snackbar.LENGTH_LONG);
                    snackbar.show();

                }

                if (dialog != null) dialog.dismiss();

            } else {

                // On failure the sheet is left open, so the user can edit the reason and send
                // again.
                if (getActivity() != null) {

                    String msg = "An error occurred. Please make sure you are connected and try again.";

                    if (
                            jsonObject.has("msg") &&
                                    !jsonObject.getString("msg").isEmpty()
                    ) {
                        msg = "Error:  " + jsonObject.getString("msg");
                    }

                    if (
                            getActivity() != null &&
                                    !getActivity().isFinishing()
                    ) {

                        View rootView = getActivity().findViewById(android.R.id.content);
                        Snackbar snackbar = Snackbar.make(rootView, msg, Snackbar.LENGTH_LONG);
                        snackbar.show();

                    }

                }

            }

        }

    }

}
