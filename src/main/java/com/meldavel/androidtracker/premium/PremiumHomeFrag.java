/*
 * Shows the premium home inside its host activity. It hides the host's tab strip, sets the action
 * bar title, and wires two text tiles and an options list to MenuControl positions.
 * onActivityCreated binds the views before onResume sends the request, which matters because
 * parseDataJson writes into them. On success the reply's objPremiumHome sets the tile texts, the
 * status label and emailCanSend, and emailCanSend decides where the email tile leads. Any failure
 * surfaces as an Oops dialog.
 */
package com.meldavel.androidtracker.premium;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpFragment;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Premium home (MenuControl position 3 for premium users): the coach's program day, email a
 * coach, and a list of the other premium screens. The tile copy comes from the premium home
 * request (a=111), fetched again on every resume. MenuControl builds it through the implicit
 * public no-argument constructor.
 */
public class PremiumHomeFrag extends SpFragment {

    private static final String TAG = PremiumHomeFrag.class.getSimpleName();

    // Each entry opens the MenuControl position at the same index.
    private static final String[] OPTIONS = {"Past Emails", "Trend Reports", "Program Settings",
            "Subscription Status", "Export My Data"};
    /**
     * Must keep the same length and order as OPTIONS, because the click handler indexes this array
     * with the list position. For example, position 1, "Trend Reports", opens 17.
     */
    private static final int[] OPTION_SCREENS = {15, 17, 13, 9, 53};

    TextView tvCoachDay;
    TextView tvEmailCoach;
    TextView tvEmailCoachStatus;
    ListView lvOption;
    // 1 when a new email may be sent, as in the home screen's premium card
    int emailCanSend = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the name is in place while the base onCreate runs.
        fragmentName = "Premium Home";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set as soon as the view is inflated; onPostExecute checks it before touching any view.
        isViewAttached = true;
        return inflater.inflate(R.layout.fragment_premium_home, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        curActivity.getSupportActionBar().setTitle("Premium");
        // The TabLayout with id tabs is found in the host activity's view, through curActivity,
        // rather than in this fragment's layout.
        TabLayout tabLayout = (TabLayout) curActivity.findViewById(R.id.tabs);
        tabLayout.setVisibility(View.GONE);

        tvCoachDay = (TextView) getView().findViewById(R.id.tvCoachDay);
        tvCoachDay.setOnClickListener(tvCoachDay_OnClickListener);
        tvEmailCoach = (TextView) getView().findViewById(R.id.tvEmailCoach);
        tvEmailCoach.setOnClickListener(tvEmailCoach_OnClickListener);
        tvEmailCoachStatus = (TextView) getView().findViewById(R.id.tvEmailCoachStatus);
        // Stays hidden until a reply brings a non-empty emailLabelCopy.
        tvEmailCoachStatus.setVisibility(View.GONE);

        lvOption = (ListView) getView().findViewById(R.id.lvOption);
        // The static OPTIONS array is shown with the platform's simple_list_item_1 row layout; no
        // reply changes these rows.
        lvOption.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, OPTIONS));
        lvOption.setOnItemClickListener(lvOption_OnItemClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The request is sent on every resume, so the tile copy and emailCanSend follow the latest
        // reply each time the screen comes back to the front.
        getThreadedHTTPData();
    }

    private View.OnClickListener tvCoachDay_OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Opens MenuControl position 11 without a bundle.
            new MenuControl(getActivity(), null).gotoSreen(11, null, null);
        }
    };

    private View.OnClickListener tvEmailCoach_OnClickListener = new View.OnClickListener() {
        // emailCanSend keeps the value from the last reply that had objPremiumHome. Before any
        // such reply it is still 0, so the tile opens position 15.
        public void onClick(View v) {
            // A new email when one may be sent, otherwise the past emails with their answers.
            new MenuControl(getActivity(), null).gotoSreen(emailCanSend == 1 ? 12 : 15, null, null);
        }
    };

    private AdapterView.OnItemClickListener lvOption_OnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes OPTION_SCREENS directly; tapping "Export My Data" at position 4
            // opens 53.
            new MenuControl(getActivity(), null).gotoSreen(OPTION_SCREENS[position], null, null);
        }
    };

    private void getThreadedHTTPData() {
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=111&rFormat=json";
        // The shared query string is built from the fragment's appState and the host activity.
        requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appState, getActivity());

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The reply can come back after the view is gone, so it is applied only while
                // isViewAttached holds.
                if (isViewAttached) {
                    // A body containing "Error:" goes to the dialog as is, without parsing.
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
        // nextValue accepts any JSON value, so a non-object reply is caught by the instanceof
        // check, while malformed text throws into the catch in onPostExecute.
        Object objResp = new JSONTokener(response).nextValue();
        if (!(objResp instanceof JSONObject)) {
            showError("An error occurred. Please make sure you are connected and try again.");
            return;
        }
        JSONObject joResp = (JSONObject) objResp;
        if (joResp.has("success") && joResp.getInt("success") == 1) {
            // A successful reply without objPremiumHome changes nothing on screen and leaves
            // emailCanSend as it was.
            if (joResp.has("objPremiumHome")) {
                JSONObject objPremiumHome = joResp.getJSONObject("objPremiumHome");
                // optString yields "" when the key is absent, and Utilities.safeParseInt converts
                // the string; emailCanSend is overwritten on every reply that has objPremiumHome.
                emailCanSend = Utilities.safeParseInt(objPremiumHome.optString("emailCanSend"));
                // The two button copies are optional: each text is replaced only when its key is
                // present, otherwise the text already shown stays.
                if (objPremiumHome.has("coachButtonCopy")) {
                    tvCoachDay.setText(objPremiumHome.getString("coachButtonCopy"));
                }
                if (objPremiumHome.has("emailButtonCopy")) {
                    tvEmailCoach.setText(objPremiumHome.getString("emailButtonCopy"));
                }
                // Unlike the button copies, the label is always overwritten: a missing key gives
                // "", which empties it and hides it.
                String emailLabelCopy = objPremiumHome.optString("emailLabelCopy");
                tvEmailCoachStatus.setText(emailLabelCopy);
                tvEmailCoachStatus.setVisibility(emailLabelCopy.isEmpty() ? View.GONE : View.VISIBLE);
            }
        } else {
            String errMsg = "An error occurred. Please make sure you are connected and try again.";
            // A non-empty server msg replaces the generic text, prefixed with "Error:" and two
            // spaces.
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
        // When the host activity is finishing, the message is dropped without a dialog.
        if (!getActivity().isFinishing()) {
            builder.show();
        }
    }
}
