/*
 * Shows today's water glass count in a dialog and lets the user change it one glass at a time,
 * with the server holding the count. onCreateDialog inflates the layout, wires the buttons and
 * starts a fetch request. Each add or subtract tap sends the requested new count in an update
 * request. Both requests run on SPNetworkAsyncTask and are handled in onPostExecute, which does
 * nothing once the host activity is gone or finishing, and parses only while isViewAttached is
 * true. The parsers write the shared fields waterCupCnt and waterGoalNum, which the next update
 * request reads. The update path also reports the result to the optional OnWaterUpdate listener.
 */
package com.meldavel.androidtracker.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.listeners.OnWaterUpdate;
import com.meldavel.androidtracker.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WaterDialog extends AppCompatDialogFragment {

    private static final String TAG = WaterDialog.class.getSimpleName();

    SpApplication appState;
    TextView tvWaterValue;
    ImageButton ibWaterSubtract;
    ImageButton ibWaterAdd;
    Button btnCancel;
    Button btnOk;
    Dialog dialog;

    /**
     * Optional callback, called after each update reply that parses to a JSON object; when it is
     * null, no one is told.
     */
    private OnWaterUpdate mOnWaterUpdate;

    /**
     * A recreated fragment starts with this field null, because nothing puts the listener into the
     * saved state, so it must be set again.
     */
    public void setOnWaterUpdateListener(OnWaterUpdate listener) {
        mOnWaterUpdate = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Turned on when attached and off on detach or destroy; both network callbacks read it to
        // decide whether to parse replies and show alerts.
        isViewAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isViewAttached = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared here as well, so replies that arrive after destruction are not parsed.
        isViewAttached = false;

        if (progressDialog1 != null)
            if (progressDialog1.isShowing())
                progressDialog1.dismiss();
    }

    private ProgressDialog progressDialog1 = null;
    private boolean isViewAttached = true;

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Nothing is written to outState; the open dialog is closed whenever the host saves its
        // state.
        if (dialog != null) {
            dialog.dismiss();
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Set again here so that the reply to the fetch started below is handled.
        isViewAttached = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        ViewGroup root = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.dialog_water, null);
        root.setFocusable(true);
        // The application object holds currentDate, which picks the day that both requests read
        // and write.
        appState = (SpApplication) getActivity().getApplicationContext();

        tvWaterValue = (TextView) root.findViewById(R.id.tvWaterValue);
        ibWaterSubtract = (ImageButton) root.findViewById(R.id.ibWaterSubtract);
        ibWaterAdd = (ImageButton) root.findViewById(R.id.ibWaterAdd);
        btnCancel = (Button) root.findViewById(R.id.btnCancel);
        btnOk = (Button) root.findViewById(R.id.btnOk);

        ibWaterSubtract.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                //Listen for click on the water subtract image and decrement by a single glass
                intUpdateCupVal = waterCupCnt - 1;

                // Taps at zero glasses are ignored: 0 - 1 gives -1 and no request is sent.
                // waterCupCnt changes only when a reply is parsed, so the value sent is always one
                // away from the last parsed count, and two taps before the first reply send the
                // same value.
                if (intUpdateCupVal >= 0) {
                    getThreadedHTTPDataUpdateCups();
                }

            }
        });

        ibWaterAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                //Listen for click on the water add image and increment by a single glass
                intUpdateCupVal = waterCupCnt + 1;

                // There is no upper bound: at 3 glasses, a tap sends scoreVal=4.
                getThreadedHTTPDataUpdateCups();

            }
        });

        // Each tap has already been sent to the server, so OK and Cancel both only close the
        // dialog, and Cancel does not undo any change.
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        // The fetch starts before the dialog is returned. Its reply fills tvWaterValue and
        // waterGoalNum, and later update requests send that goal back as goalNum.
        getThreadedHTTPDataGetCups();

        builder.setView(root);
        dialog = builder.create();
        return dialog;

    }

    /**
     * Count from the last parsed reply; each tap computes the next request from it.
     */
    int waterCupCnt = 0;
    /**
     * Goal read from the server. It stays 0 until a successful reply carries watergoalnum, and
     * every update request sends it.
     */
    long waterGoalNum;
    /**
     * New count requested by the last tap, and also the fallback count when a successful reply
     * lacks watertoday. Before any tap it is 0, so a successful fetch without watertoday shows "0
     * glasses today".
     */
    int intUpdateCupVal;

    private void getThreadedHTTPDataGetCups() {
        final String DATE_FORMAT = "MM/dd/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        // a=6 asks for the day's count. The date is formatted as MM/dd/yyyy with Locale.US, so the
        // digits and their order do not depend on the device locale; getStandardQS appends the
        // shared query parameters.
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=6&dt=" + sdf.format(appState.currentDate) + "&rformat=json&" + SPNetworkAsyncTask.getStandardQS(appState, getActivity());

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {

            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);

                // Returns before any view or alert work when there is no live activity to build
                // dialogs on.
                if (getActivity() == null || getActivity().isFinishing())
                    return;

                if (isViewAttached) {
                    // The network task reports failures as text containing "Error:", and that text
                    // is shown to the user as it is instead of being parsed.
                    if (result.contains("Error:")) {
                        if (getActivity() != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage(result);
                            builder.setPositiveButton("ok", null);

                            if (!getActivity().isFinishing())
                                builder.show();
                        }
                    } else {
                        try {
                            // Malformed JSON gets an alert, but waterCupCnt has already been
                            // reset to 0 and the text is left unchanged.
                            parseDataGetCupsJson(result);
                        } catch (JSONException ignored) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Oops");
                            builder.setMessage("A server error occurred. Please try again.");
                            builder.setPositiveButton("ok", null);

                            if (!getActivity().isFinishing())
                                builder.show();
                        }
                    }
                }

                if (progressDialog1 != null)
                    if (progressDialog1.isShowing())
                        progressDialog1.dismiss();
            }
        };

        spNetworkTask.execute(requestURL);

    }

    /**
     * Parses the fetch reply and shows the count. waterCupCnt is reset to 0 first, so each path
     * other than success ends with the count at 0 and the displayed text unchanged. On success, a
     * watertoday that parses to 2 shows "2 glasses today", and 1 shows "1 glass today". A failed
     * reply brings up an alert using the server's msg when it is non-empty, a server-error text
     * when the reply is not a JSON object, and a connection text when the reply is empty.
     */
    private void parseDataGetCupsJson(String response) throws JSONException {

        if (progressDialog1 != null)
            progressDialog1.dismiss();

        JSONObject joResp;

        waterCupCnt = 0;

        if (response.length() > 0) {

            Object objResp = new JSONTokener(response).nextValue();

            if (objResp instanceof JSONObject) {

                joResp = (JSONObject) objResp;

                // getInt throws JSONException when "success" cannot be read as an int, and the
                // caller turns that into the server-error alert.
                if (joResp.has("success") && joResp.getInt("success") == 1) {
                    waterCupCnt = intUpdateCupVal;
                    if (joResp.has("watertoday")) {
                        waterCupCnt = Utilities.safeParseInt(joResp.getString("watertoday"));
                    }
                    if (joResp.has("watergoalnum")) {
                        waterGoalNum = Utilities.safeParseLong(joResp.getString("watergoalnum"));
                    }

                    // Singular only for exactly 1; 0 gives "0 glasses today".
                    String strWaterGlasses = waterCupCnt + " glasses today";
                    if (waterCupCnt == 1) {
                        strWaterGlasses = waterCupCnt + " glass today";
                    }

                    tvWaterValue.setText(strWaterGlasses);
                }

                else {
                    if (getActivity() != null) {
                        String errMsg = "An error occurred. Please make sure you are connected and try again.";
                        //If message body exists, will contain explanation of error
                        if (joResp.has("msg")) {
                            if (!joResp.getString("msg").isEmpty())
                                errMsg = "Error:  " + joResp.getString("msg");
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(errMsg);
                        builder.setPositiveButton("ok", null);

                        if (!getActivity().isFinishing())
                            builder.show();
                    }
                }
            }

            else {
                if (getActivity() != null) {
                    String errMsg = "A server error occurred. Please try again.";
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(errMsg);
                    builder.setPositiveButton("ok", null);

                    if (!getActivity().isFinishing())
                        builder.show();
                }
            }

        }

        else {
            if (getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Oops");
                builder.setMessage("An error occurred. Please make sure you are connected and try again.");
                builder.setPositiveButton("ok", null);

                if (!getActivity().isFinishing())
                    builder.show();
            }
        }

    }

    /**
     * Sends the requested count for the current date with a=7, together with the last known goal
     * as goalNum. The clamp below keeps scoreVal non-negative whatever the caller set.
     * parseDataUpdateCups handles the reply; a JSONException from it is only logged, so a
     * malformed reply gives no alert and leaves the count as it was.
     */
    private void getThreadedHTTPDataUpdateCups() {

        //If cups value is reduced to below 0, then prevent negative values
        if (intUpdateCupVal < 0) {
            intUpdateCupVal = 0;
        }

        final String DATE_FORMAT = "MM/dd/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=7&dt=" + sdf.format(appState.currentDate) + "&goalNum=" + Long.toString(waterGoalNum) + "&scoreVal=" + Integer.toString(intUpdateCupVal) + "&rformat=json&" + SPNetworkAsyncTask.getStandardQS(appState, getActivity());

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {

            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);

                if (getActivity() == null || getActivity().isFinishing())
                    return;

                if (isViewAttached) {

                    if (result.contains("Error:")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);

                        if (!getActivity().isFinishing())
                            builder.show();
                    }

                    else {
                        try {
                            parseDataUpdateCups(result);
                        } catch (JSONException e) {
                            Log.e(TAG, "json parse exception : " + e.toString());
                        }

                    }

                }

                if (progressDialog1 != null)
                    if (progressDialog1.isShowing())
                        progressDialog1.dismiss();
            }
        };

        spNetworkTask.execute(requestURL);

    }

    /**
     * Applies the update reply. On success the count becomes the server's watertoday, or else the
     * requested value. On an unsuccessful reply waterCupCnt keeps its old value, and after the
     * alert the code below still rewrites the text and calls the listener with that old count.
     */
    private void parseDataUpdateCups(String response) throws JSONException {

        if (progressDialog1 != null)
            progressDialog1.dismiss();

        JSONObject joResp;

        if (response.length() > 0) {

            Object objResp = new JSONTokener(response).nextValue();
            // A reply that is not a JSON object, such as an array or a bare string, brings up an
            // alert and returns before the text or the listener is touched.
            if (!(objResp instanceof JSONObject)) {
                if (getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage("A server error occurred. Please try again.");
                    builder.setPositiveButton("ok", null);

                    if (!getActivity().isFinishing())
                        builder.show();
                }
                return;
            }
            joResp = (JSONObject) objResp;

            if (joResp.has("success") && joResp.getInt("success") == 1) {
                //Use the requested value unless the server reports the current count
                waterCupCnt = intUpdateCupVal;
                if (joResp.has("watertoday")) {
                    waterCupCnt = Utilities.safeParseInt(joResp.getString("watertoday"));
                }
                if (joResp.has("watergoalnum")) {
                    waterGoalNum = Utilities.safeParseLong(joResp.getString("watergoalnum"));
                }

            }

            else {
                if (getActivity() != null) {
                    String errMsg = "An error occurred. Please make sure you are connected and try again.";
                    //If message body exists, will contain explanation of error
                    if (joResp.has("msg")) {
                        if (!joResp.getString("msg").isEmpty())
                            errMsg = "Error:  " + joResp.getString("msg");
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Oops");
                    builder.setMessage(errMsg);
                    builder.setPositiveButton("ok", null);

                    if (!getActivity().isFinishing())
                        builder.show();
                }
            }

            // Keeps the count non-negative even when the server reports a negative watertoday; for
            // example, -2 is shown and reported as 0.
            if (waterCupCnt < 0) {
                waterCupCnt = 0;
            }

            String strWaterGlasses = waterCupCnt + " glasses today";
            if (waterCupCnt == 1) {
                strWaterGlasses = waterCupCnt + " glass today";
            }

            // The text is set only while the view is on screen; the listener below is called
            // either way.
            if (tvWaterValue.isShown()) {
                tvWaterValue.setText(strWaterGlasses);
            }
            // The listener receives the same text and count as the view.
            if (mOnWaterUpdate != null) {
                mOnWaterUpdate.onWaterUpdate(strWaterGlasses, waterCupCnt);
            }
        }
        else {
            // An empty reply brings up an alert without touching the count, the text or the
            // listener.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Oops");
            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            builder.setPositiveButton("ok", null);

            if (!getActivity().isFinishing())
                builder.show();
        }

    }

}
