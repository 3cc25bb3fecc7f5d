/*
 * Confirms a switch to, or a restart of, a program and sends that choice to the server.
 * onCreateDialog copies program_id, is_current_program and ever_enrolled from the arguments into
 * fields, then sets the message and button text. It shows the start-over/change-only choice only
 * for a different program the user was enrolled in before. OK dismisses the dialog, derives
 * start_over and calls resetChangeProgram, which sends an SPNetworkAsyncTask request. Its
 * onPostExecute either shows a server error or passes the JSON to parseDataJson, which navigates
 * on success and alerts otherwise; hostActivity carries the activity across these steps.
 */
package com.meldavel.androidtracker.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.misc.MenuControl;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ChangeProgramDialog extends AppCompatDialogFragment  {

    private static final String TAG = ChangeProgramDialog.class.getSimpleName();

    TextView tvMessage;
    RadioGroup rgChooseReset;
    RadioButton rbChangeOnly;
    RadioButton rbStartOver;
    Button btnOkay;
    Button btnCancel;

    /**
     * These are set in onCreateDialog and read later by the OK listener and by the visibility
     * checks, which compare the two flags only against 1 and 0.
     */
    int program_id = 0;
    int is_current_program = 0;
    int ever_enrolled = 0;

    Dialog dialog;

    SpApplication appContext;

    private boolean isViewAttached = true;

    /**
     * Holds the activity captured when the request is sent; the network callback and parseDataJson
     * use it in place of getActivity().
     */
    private Activity hostActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.isViewAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.isViewAttached = false;
    }

    /**
     * Closes the dialog whenever state is saved and stores nothing in outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (this.dialog != null)
            this.dialog.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String srtMessage = "";
        // The fields are reset before the arguments are read, so a reused instance does not keep
        // values from earlier arguments.
        this.program_id = 0;
        this.is_current_program = 0;
        this.ever_enrolled = 0;

        if (getArguments() != null) {
            if (getArguments().containsKey("srtMessage")) {
                srtMessage = getArguments().getString("srtMessage", srtMessage);
            }

            if (getArguments().containsKey("program_id")) {
                this.program_id = getArguments().getInt("program_id", this.program_id);
            }

            if (getArguments().containsKey("is_current_program")) {
                this.is_current_program = getArguments().getInt("is_current_program", this.is_current_program);
            }

            if (getArguments().containsKey("ever_enrolled")) {
                this.ever_enrolled = getArguments().getInt("ever_enrolled", this.ever_enrolled);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ViewGroup rootView = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.dialog_change_program, null);
        rootView.setFocusable(true);

        this.appContext = (SpApplication) this.getActivity().getApplicationContext();

        builder.setView(rootView);
        // Creating the dialog before the views are wired still works, because setView already
        // holds rootView and every change below is made inside it.
        this.dialog = builder.create();

        this.tvMessage = (TextView)rootView.findViewById(R.id.tvMessage);
        this.tvMessage.setText(srtMessage);
        this.rgChooseReset = (RadioGroup)rootView.findViewById(R.id.rgChooseReset);
        this.rgChooseReset.setVisibility(View.GONE);
        this.rbStartOver = (RadioButton)rootView.findViewById(R.id.rbStartOver);
        this.rbChangeOnly = (RadioButton)rootView.findViewById(R.id.rbChangeOnly);
        this.btnOkay = (Button)rootView.findViewById(R.id.btnOkay);
        this.btnCancel = (Button)rootView.findViewById(R.id.btnCancel);

        // These are buttons from the custom layout, not AlertDialog buttons, so each listener has
        // to dismiss the dialog itself.
        this.btnOkay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ChangeProgramDialog.this.dialog != null)
                    ChangeProgramDialog.this.dialog.dismiss();

                // start_over is 1 for the current program whatever the radio choice, and for
                // another program only when it was enrolled before and Start Over is checked. For
                // example, is_current_program 0 and ever_enrolled 1 with Change Only checked gives
                // 0, and ever_enrolled 0 gives 0 because the radio group stays hidden.
                int start_over = 0;
                if (ChangeProgramDialog.this.is_current_program == 1) {
                    start_over = 1;
                } else if (ChangeProgramDialog.this.ever_enrolled == 1 && ChangeProgramDialog.this.rbStartOver.isChecked()) {
                    start_over = 1;
                }

                ChangeProgramDialog.this.resetChangeProgram(ChangeProgramDialog.this.program_id, start_over);
            }
        });

        this.btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ChangeProgramDialog.this.dialog != null)
                    ChangeProgramDialog.this.dialog.dismiss();
            }
        });

        if (this.is_current_program == 1) {
            this.tvMessage.setText("This will be a complete reset and all previuosly completed days will be removed.  Are you sure?");
            this.btnOkay.setText("OK");

        } else {
            this.tvMessage.setText("Please confirm you want to leave your current program and change to this program.");
            this.btnOkay.setText("Confirm");
        }

        // The choice between keeping progress and starting over is offered only for a different
        // program that was enrolled before; for the current program a reset is always sent.
        if (this.is_current_program == 0 && this.ever_enrolled == 1)
            this.rgChooseReset.setVisibility(View.VISIBLE);

        return this.dialog;
    }

    private void resetChangeProgram(int program_id, int start_over) {
        // The values app_type and a=118 are fixed, program_id and start_over carry the choice,
        // rFormat=json asks for a JSON reply, and SPNetworkAsyncTask's standard query string is
        // appended last.
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=118";
        requestURL += "&program_id=" + program_id;
        requestURL += "&start_over=" + start_over;
        requestURL += "&rFormat=json";
        requestURL += "&" + SPNetworkAsyncTask.getStandardQS(this.appContext, this.getActivity());
        this.hostActivity = this.getActivity();

        final ChangeProgramDialog outerClass = this;
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // The fragment has already dismissed itself and may be detached when the response
                // arrives, so the activity captured when the request was sent is used. Without an
                // activity there is nothing to show an alert on or navigate from.
                if (outerClass.hostActivity == null)
                    return;

                // A reply containing the text "Error:" anywhere is shown verbatim in an alert
                // instead of being parsed.
                if (result.contains("Error:")) {
                    if (outerClass.hostActivity != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(outerClass.hostActivity);
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if (!outerClass.hostActivity.isFinishing())
                            builder.show();
                    }
                } else {
                    try {
                        outerClass.parseDataJson(result);
                    } catch (JSONException e) {
                        // Malformed JSON, or a missing success or new_program_id key inside
                        // objChangeProgram, ends here and is only logged, so no alert is shown.
                        Log.e(TAG, "json parse exception : " + e.toString());
                    }
                }
            }
        };

        spNetworkTask.execute(requestURL);
    }

    private void parseDataJson(String str) throws JSONException {

        JSONObject joResp;
        if (str.length() > 0) {
            joResp = new JSONObject(str);
            // Both the outer success and objChangeProgram's own success must equal 1 before
            // MenuControl is asked for screen 11; an outer success of 1 without objChangeProgram
            // does nothing.
            if (joResp.has("success") && joResp.getInt("success") == 1) {

                if (joResp.has("objChangeProgram")) {
                    JSONObject objChangeProgram = joResp.getJSONObject("objChangeProgram");
                    int success = objChangeProgram.getInt("success");
                    int new_program_id = objChangeProgram.getInt("new_program_id");

                    if (success == 1 && this.hostActivity != null) {
                        MenuControl mc = new MenuControl(this.hostActivity, null);
                        mc.gotoSreen(11, null, null);
                    }
                }


            } else {
                if (this.hostActivity != null) {
                    String errMsg = "An error occurred. Please make sure you are connected and try again.";
                    // A non-empty server msg replaces the generic text, e.g. msg "Program not
                    // found" becomes "Error:  Program not found".
                    if (joResp.has("msg") && !joResp.getString("msg").isEmpty()) {
                        errMsg = "Error:  " + joResp.getString("msg");
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.hostActivity);
                    builder.setTitle("Oops");
                    builder.setMessage(errMsg);
                    builder.setPositiveButton("ok", null);
                    if (!this.hostActivity.isFinishing())
                        builder.show();
                }
            }

        } else {
            // An empty reply shows the generic connection alert; hostActivity is non-null here
            // because onPostExecute returns early when it is null.
            AlertDialog.Builder builder = new AlertDialog.Builder(this.hostActivity);
            builder.setTitle("Oops");
            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            builder.setPositiveButton("ok", null);
            if (!this.hostActivity.isFinishing())
                builder.show();
        }
    }
}
