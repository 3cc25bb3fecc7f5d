/*
 * A bottom-anchored dialog for editing a photo caption. onCreateDialog binds the views, then reads
 * the image and source arguments and prefills the saved caption. The post button calls
 * postThreadedHTTPEdit, which shows a progress dialog and sends an editcaption request through
 * SPNetworkAsyncTask. processResponse handles the reply. A JSON object with success 1 passes the
 * position and the raw reply to the OnPhotoEdit listener, then dismisses the sheet. Other replies
 * show an alert and leave the sheet open. The listener must be registered with
 * setOnPhotoEditListener before a save completes, or a successful save only closes the sheet.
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.listeners.OnPhotoEdit;
import com.meldavel.androidtracker.utils.NameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PhotoEdit extends AppCompatDialogFragment {

    private static final String TAG = "PhotoEdit";
    /**
     * The created AlertDialog, closed by onSaveInstanceState and by processResponse after a
     * successful save.
     */
    Dialog dialog;
    TextView tvCharsLeft;
    TextInputEditText etDialog;
    private OnPhotoEdit mOnPhotoEdit;
    private FloatingActionButton fabPost;
    /**
     * Shared by the send path, onPostExecute and onDismiss. Whichever runs first closes the
     * spinner.
     */
    private ProgressDialog progressDialog1 = null;
    SpApplication appState;
    /**
     * Caption limit for the counter. For example, 480 typed characters shows "20 characters left".
     * Past 500 the label shows how many characters are over.
     */
    int intMaxChars = 500;

    /**
     * Defaults that are sent unchanged when the matching argument is missing; there is no check
     * that imageId is set before sending.
     */
    String imageId = "";
    String sourceId = "";
    int sourceType = 0;
    String viewUsernumber = "";
    /**
     * Not sent to the server. It is handed back unchanged to the listener so the caller can tell
     * which image was edited.
     */
    int position = 0; //Position of edited image
    /**
     * Holds the caption from the arguments. The edited text is read straight from etDialog when
     * sending.
     */
    String txtCaption = "";


    public void setOnPhotoEditListener(OnPhotoEdit listener) {
            this.mOnPhotoEdit = listener;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (dialog != null)
            dialog.dismiss();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // The progress dialog is non-cancelable. This closes it if the sheet is dismissed while a
        // save is still running.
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
            // Repeats the full-width, bottom-gravity window setup from onCreateDialog at start,
            // once the dialog exists.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
        }
    }


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        appState = ((SpApplication) this.getActivity().getApplicationContext());

        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), R.style.MaterialDialogSheet);

        ViewGroup viewGroup = (ViewGroup) this.getActivity().getLayoutInflater().inflate(R.layout.dialog_photoedit, null);

        builder.setView(viewGroup);

        final AlertDialog alertDialog = builder.create();
        dialog = alertDialog;

        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alertDialog.getWindow().setGravity(Gravity.BOTTOM);
        alertDialog.setCancelable(true);
        // Together with requestFocus on etDialog, this asks for the keyboard as soon as the
        // sheet's window has focus.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        etDialog = (TextInputEditText) viewGroup.findViewById(R.id.etDialog);
        etDialog.addTextChangedListener(etDialog_TextWatcher);

        tvCharsLeft = (TextView) viewGroup.findViewById(R.id.tvCharsLeft);

        fabPost = (FloatingActionButton) viewGroup.findViewById(R.id.fabPost);
        fabPost.setOnClickListener(new FloatingActionButton.OnClickListener() {
            @Override
            public void onClick(View view) {

                postThreadedHTTPEdit();
            }
        });

        // Allow the keyboard to pop up.
        etDialog.requestFocus();


        // Arguments are read only after tvCharsLeft and the text watcher are set up. setText fires
        // the watcher, which writes to tvCharsLeft, so a 30-character caption shows "470
        // characters left" straight away.
        if (this.getArguments() != null) {
            if (this.getArguments().containsKey("imageId"))
                this.imageId = this.getArguments().getString("imageId", this.imageId);
            if (this.getArguments().containsKey("sourceId"))
                this.sourceId = this.getArguments().getString("sourceId", this.sourceId);
            if (this.getArguments().containsKey("sourceType"))
                this.sourceType = this.getArguments().getInt("sourceType", this.sourceType);
            if (this.getArguments().containsKey("viewUsernumber"))
                this.viewUsernumber = this.getArguments().getString("viewUsernumber", this.viewUsernumber);
            if (this.getArguments().containsKey("txtCaption")) {
                this.txtCaption = this.getArguments().getString("txtCaption", this.txtCaption);
                etDialog.setText(this.txtCaption);
                // Puts the cursor after the prefilled caption so typing continues at the end.
                etDialog.setSelection(etDialog.getText().length());
            }
            if (this.getArguments().containsKey("position"))
                this.position = this.getArguments().getInt("position", this.position);
        }

        return alertDialog;
    }


    /**
     * Unlike the report dialog, this always sends, even when imageId is empty.
     */
    private void postThreadedHTTPEdit() {

        // Won't stack a second spinner while one is showing, and won't show one on a finishing
        // activity. The request is sent either way.
        if (progressDialog1 == null || !progressDialog1.isShowing()) {
            if (!getActivity().isFinishing())
                progressDialog1 = ProgressDialog.show(getActivity(), "", "Saving...", true, false);
        }

        // This local caption shadows the field, so the field keeps the caption the dialog opened
        // with.
        String txtCaption = etDialog.getText().toString().trim();
        String actionType = "editcaption";

        List<NameValuePair> params = new ArrayList<NameValuePair>(3);

        params.add(new NameValuePair("a", actionType));
        params.add(new NameValuePair("reqNative", "1"));
        params.add(new NameValuePair("imageid", this.imageId));
        params.add(new NameValuePair("pageuser", this.viewUsernumber));
        params.add(new NameValuePair("sourcetype", String.valueOf(this.sourceType)));
        params.add(new NameValuePair("sourceid", this.sourceId));
        params.add(new NameValuePair("txtCaption", txtCaption));

        String urlAndData = "/mobile-chat/chat_handler.asp?" + this.appState.session_ID + "&did=android" +
                "&ver=4_86&app_type=f&app_name=tracker&session_key=&session_id=";

        // Do the network accessing in a non-UI thread.
        new SPNetworkAsyncTask() {

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // A reply that arrives after the fragment has detached or its activity has begun
                // finishing is dropped.
                if (getActivity() == null || getActivity().isFinishing())
                    return;

                // There is no plain-text "Error:" check here. Every reply goes to processResponse,
                // and text the tokener cannot read throws and lands in the generic alert below.
                try {
                    processResponse(result);
                }
                catch (JSONException ex) {
                    Log.e(TAG, "json parse exception : " + ex.toString());
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage("A server error occurred. Please try again.");
                    builder.setPositiveButton("ok", null);
                    builder.show();
                }

                // If the progress dialog is showing then make sure to dismiss it
                if (progressDialog1 != null && progressDialog1.isShowing()) {
                    // After a successful save the sheet's dismissal has already closed the spinner
                    // through onDismiss, so this only matters on failure.
                    progressDialog1.dismiss();
                }

            }

        }.execute(urlAndData, "POST", params);
    } // postThreadedHTTPEdit


    /**
     * An empty reply does nothing here; the caller still closes the spinner.
     */
    private void processResponse(String result) throws JSONException {

        if (result.length() > 0) {
            // nextValue returns whatever top-level value the reply holds, so an array or bare
            // string is told apart from an object before any keys are read.
            Object json = new JSONTokener(result).nextValue();
            // If Success json will be returned as JSONObject type
            if (json instanceof JSONObject) {
                JSONObject jsonRoot = (JSONObject) json;
                // Success requires a "success" key equal to 1. A missing key or any other value
                // shows the failure alert and keeps the sheet open for another try.
                if (jsonRoot.has("success") && jsonRoot.getInt("success") == 1) {
                    // Trigger the listener and pass the position + result.
                    if (mOnPhotoEdit!=null)
                        mOnPhotoEdit.OnPhotoEdit(this.position, result);

                    if (dialog != null)
                        dialog.dismiss();
                }
                else {
                    if (getActivity() != null) {
                        String msg = "An error occurred. Please make sure you are connected and try again.";
                        // A non-empty server msg is shown as it is, without a prefix, instead of
                        // the default text.
                        if (jsonRoot.has("msg") && !jsonRoot.getString("msg").isEmpty())
                            msg = jsonRoot.getString("msg");

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        // Setting Dialog Title
                        alertDialog.setTitle("Oops");

                        // Setting Dialog Message
                        alertDialog.setMessage(msg);

                        // Setting OK Button
                        alertDialog.setPositiveButton("ok", null);

                        // Showing Alert Message
                        if (!getActivity().isFinishing())
                            alertDialog.show();
                    }
                }
            }
            // Any other JSON value is treated as a server error.
            else if (getActivity() != null) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                // Setting Dialog Title
                alertDialog.setTitle("Oops");

                // Setting Dialog Message
                alertDialog.setMessage("A server error occurred. Please try again.");

                // Setting OK Button
                alertDialog.setPositiveButton("ok", null);

                // Showing Alert Message
                if (!getActivity().isFinishing())
                    alertDialog.show();
            }

        } // if data received

    } // processResponse


    /**
     * Only updates the counter label, and the send path does not check the caption length.
     */
    private final TextWatcher etDialog_TextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            // At exactly 500 characters it reads "0 characters left", and at 512 it reads "12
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
