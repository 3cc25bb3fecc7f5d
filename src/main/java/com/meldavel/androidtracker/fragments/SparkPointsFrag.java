/*
 * Shows the user's SparkPoints screen: a list of point-earning tasks between a header holding a
 * points wheel and a footer with totals, a trophy image, monthly progress and an optional contest
 * panel. onActivityCreated picks the working date, builds the header and footer, and shows the
 * SparkPointData that is shared through appState. Each onResume sends a network request, and
 * parseDataJson writes the JSON reply into that same shared spd object, the task list and the
 * views, then hands spd to the wheel. The wheel reports changes back through an OnPointsUpdate
 * listener, which refreshes the labels and fetches again after a spin. Tapping a task routes by
 * its id to another screen through MainActivity's menuControl.
 */
package com.meldavel.androidtracker.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.google.android.material.tabs.TabLayout;
import androidx.appcompat.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldavel.androidtracker.MainActivity;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.adapters.SparkPointListAdapter;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpFragment;
import com.meldavel.androidtracker.listeners.OnPointsUpdate;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.models.SparkPointData;
import com.meldavel.androidtracker.models.SparkPointItem;
import com.meldavel.androidtracker.utils.ImageDownloader;
import com.meldavel.androidtracker.utils.Utilities;
import com.meldavel.androidtracker.widget.SparkPointsWheel;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SparkPointsFrag extends SpFragment {
    private static final String TAG = SparkPointsFrag.class.getSimpleName();
    // Variables
    private ProgressDialog progressDialog1 = null;
    ListView listView;
    ImageView ivTrophy;
    TextView tvSparkPointLabel, tvSparkPoints, tvTotalPointsLabel, tvTotalPoints, tvContesttLabel, tvTodaysPoints;
    Button btnLeaderLink, btnTrophyLink;
    SparkPointsWheel widSparkPointsWheel;
    ProgressBar pbSparkPoints;
    RelativeLayout rlContest;
    /**
     * Holds currentDate formatted as MM/dd/yyyy. The local strDate variables in onActivityCreated
     * shadow this field and do not write to it.
     */
    private String strDate = "";
    String strChallengeMonth, strChallengeDesc,
            strChallengeGoal;
    /**
     * Only ever set to true, when a reply carries monthly_challenge, so the contest panel stays
     * visible on later refreshes.
     */
    boolean isMonthlyChallenge = false;
    /**
     * Backs the task adapter. The item click listener reads it by list position minus one, so it
     * must hold the rows in the order they were given to the adapter.
     */
    ArrayList<SparkPointItem> adapterList = new ArrayList<SparkPointItem>();
    /**
     * After onActivityCreated this is the same object as appState.spd, so values parsed here are
     * seen by every holder of appState.spd.
     */
    SparkPointData spd;
    private Date currentDate;

    private String strTotalPoints, strTrophyImage, strTodaysPoints, strNextLevelPoints, strTodaysWheelValue, strMonthlyPoints;
    /**
     * Task ids as they arrive in each row's challenge_id. The item click listener compares the
     * tapped row's id against these to choose where to go.
     */
    private int constSPCTRACKFOOD = 1;
    private int constSPCTRACKCARDIO = 2;
    private int constSPCTRACKWATER = 10;
    private int constSPCLOGIN = 25;
    private int constSPCREADARTICLE = 8;
    private int constSPCAPPCOACHVIEW = 183;
    private int constSPCBLOGPOST = 98;
    private int constSPCBLOGCOMMENT = 105;
    private int constSPCMESSAGEBRD = 7;
    private int constSPCUPDATESTATUS = 100;
    private int constSPCOACH_JOIN = 154;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        fragmentName = "SparkPoints";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read by the network callback and the wheel listener before they touch any views.
        isViewAttached = true;
        return inflater.inflate(R.layout.fragment_spark_points, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sets the action bar title and hides the activity's tab strip while this screen is shown.
        curActivity.getSupportActionBar().setTitle("SparkPoints");
        TabLayout tabLayout = (TabLayout) curActivity.findViewById(R.id.tabs);
        tabLayout.setVisibility(TabLayout.GONE);

        Bundle extras = getActivity().getIntent().getExtras();

        // The same pattern parses incoming date strings and formats strDate.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        /* date from appstate */
        currentDate = appState.currentDate;
        // A date in appState wins. Otherwise the intent extra is parsed, then the saved state, and
        // the saved state overwrites the intent result. If a parse fails, including on a missing
        // string, the date falls back to null. So an intent date followed by a saved state that
        // has no savedDate ends up null.
        if (currentDate == null) {
            // find out the current date from the intent
            if (extras != null) {
                String strDate = extras.getString("com.meldavel.app.currentDate");
                try {
                    currentDate = sdf.parse(strDate);
                } catch (Exception e) {
                    currentDate = null;
                }
            }

            // check saved instance state
            if (savedInstanceState != null) {
                String strDate = savedInstanceState.getString("savedDate");
                try {
                    currentDate = sdf.parse(strDate);
                } catch (Exception e) {
                    currentDate = null;
                }
            }
        }
        // Any path that produced no date falls back to the system clock.
        if (currentDate == null) {
            // no date passed in.  use system date
            currentDate = new Date();
        }


        listView = (ListView) getView().findViewById(R.id.sp_list);

        this.strDate = sdf.format(currentDate);

        // Inflate header view
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The wheel's update listener is attached here, before any server data arrives.
        View headerView = inflater.inflate(R.layout.sparkpoints_listview_header, null, false);
        widSparkPointsWheel = (SparkPointsWheel) headerView.findViewById(R.id.widSparkPointsWheel);
        widSparkPointsWheel.setOnPointsUpdateListener(widSparkPointsWheel_OnPointsUpdateListener);
        tvTodaysPoints = (TextView) headerView.findViewById(R.id.sp_todayspoints);
        // The header takes list position 0, which is why the item click listener subtracts one
        // from the position.
        listView.addHeaderView(headerView);

        // Inflate footer view
        LayoutInflater footer = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = footer.inflate(R.layout.sparkpoint_listview_footer, null, false);
        tvTotalPoints = (TextView) footerView.findViewById(R.id.tvTotalPoints);
        tvTotalPointsLabel = (TextView) footerView.findViewById(R.id.tvTotalPointsLabel);
        ivTrophy = (ImageView) footerView.findViewById(R.id.sp_trophy);
        ivTrophy.setAdjustViewBounds(true);
        btnTrophyLink = (Button) footerView.findViewById(R.id.btnTrophyLink);
        btnLeaderLink = (Button) footerView.findViewById(R.id.btnLeaderLink);
        tvSparkPointLabel = (TextView) footerView.findViewById(R.id.tvSparkPointLabel);
        tvSparkPoints = (TextView) footerView.findViewById(R.id.tvSparkPoints);
        pbSparkPoints = (ProgressBar) footerView.findViewById(R.id.pbSparkPoints);

        rlContest = (RelativeLayout) footerView.findViewById(R.id.rlContest);
        // Hidden until a reply includes monthly_challenge.
        rlContest.setVisibility(RelativeLayout.GONE);
        tvContesttLabel = (TextView) footerView.findViewById(R.id.tvContesttLabel);
        listView.addFooterView(footerView);

        // Opens screen 24 with a bundle that carries a webview index and a showBack flag of 1.
        btnLeaderLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putInt("com.meldavel.androidtracker.webviewIndex", 7);
                b.putInt("com.meldavel.androidtracker.showBack", 1);
                ((MainActivity) getActivity()).menuControl.gotoSreen(24, b, "LEADERBOARD");
            }
        });

        //click event for trophy image
        ivTrophy.setOnClickListener(trophyLevel_OnClickListener);
        btnTrophyLink.setOnClickListener(trophyLevel_OnClickListener);

        // The contest label leads to the same screen as the other learn-more links.
        tvContesttLabel.setOnClickListener(tvLearnMoreLink_OnClickListener);

        //initialize spd
        spd = new SparkPointData(0, 0, 0, 0, 0, "4", new ArrayList<String>());
        //appState maybe has update spd
        if (appState.spd == null)
            appState.spd = spd;
        spd = appState.spd;

        //Show monthly points from spd
        pbSparkPoints.setMax(spd.spPointsGoal);
        pbSparkPoints.setProgress(spd.spPointsMonth);
        SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
        String strPointsMonth = month_date.format(currentDate) + " Points";
        String strPoints = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(spd.spPointsMonth) + " of " + NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(spd.spPointsGoal);
        tvSparkPointLabel.setText(strPointsMonth);
        tvSparkPoints.setText(strPoints);

        // A one-line placeholder adapter fills the list until tasks arrive. Tapping it gives
        // adapterList.get(0) on an empty list, and the listener's catch absorbs the exception.
        String[] tmp = new String[1];
        tmp[0] = "No SparkPoints loaded yet!";
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listview_single_textview, tmp));
        listView.setOnItemClickListener(listView_OnItemClickListener);

    }

    //Send a request to get data from server
    @Override
    public void onResume() {
        super.onResume();
        // Fetches on every resume, so coming back from another screen refreshes the points.
        getThreadedHTTPDataSparkPoints();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any menu items so this screen shows an empty options menu.
        if (menu != null)
            menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    // getThreadedHTTPDataSparkPoints: makes request to the servers to fetch SparkPoint app data
    private void getThreadedHTTPDataSparkPoints() {
        // The request path asks for JSON and appends the standard query string that
        // SPNetworkAsyncTask builds from appState and the activity.
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=68&rformat=json&" + SPNetworkAsyncTask.getStandardQS(appState, getActivity());
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The reply may arrive after the view is gone. UI work is skipped then, but the
                // progress dialog is still dismissed.
                if (isViewAttached) {
                    // A result containing "Error:" is treated as a failure text and shown in the
                    // dialog as it is.
                    if (result.contains("Error:")) {
                        AlertDialog.Builder ad;
                        ad = new AlertDialog.Builder(getActivity());
                        ad.setTitle("Oops");
                        ad.setMessage(result);
                        ad.setPositiveButton("ok", null);
                        if (!getActivity().isFinishing()) {
                            ad.show();
                        }
                    } else {
                        try {
                            // Parse failures are only logged, so the screen keeps whatever it
                            // showed before.
                            parseDataJson(result);
                        } catch (JSONException e) {
                            Log.e(TAG, "json parse exception : " + e.toString());
                        }
                    }
                }
                if (progressDialog1 != null && progressDialog1.isShowing())
                    progressDialog1.dismiss();
            }
        };
        spNetworkTask.execute(requestURL);
    }

    // parseDataJson: processes JSON response from server and shows it on the screen
    private void parseDataJson(String str) throws JSONException {
        if (progressDialog1 != null)
            progressDialog1.dismiss();
        // An empty reply gets the generic connection dialog in the outer else branch.
        if (str.length() > 0) {
            AlertDialog.Builder ad;
            // A fresh task list is used before parsing, so a parse that fails later leaves only
            // the new adapterList partly filled, not the list behind the shown adapter.
            adapterList = new ArrayList<SparkPointItem>();

            // nextValue returns the top-level JSON value. Only an object is treated as a reply,
            // and anything else, such as an array, gets the server-error dialog.
            Object objResp = new JSONTokener(str).nextValue();

            if (objResp instanceof JSONObject) {
                JSONObject joResp = (JSONObject) objResp;
                // A reply with no success key, or with any value other than 1, goes to the error
                // branch below.
                if (joResp.has("success") && joResp.getInt("success") == 1) {
                    if (joResp.has("sparkpoints_userdata")) {
                        JSONObject objSparkPoints = joResp.getJSONObject("sparkpoints_userdata");
                        // All five strings are read before spd is touched. A missing key throws
                        // JSONException here and leaves spd unchanged.
                        strTotalPoints = objSparkPoints.getString("total_points");
                        strTodaysPoints = objSparkPoints.getString("daily_points");
                        strNextLevelPoints = objSparkPoints.getString("points_to_next_level");
                        strTrophyImage = objSparkPoints.getString("trophy_img");
                        strMonthlyPoints = objSparkPoints.getString("monthly_points");

                        // The string values are converted with Utilities.safeParseInt and stored
                        // in the shared spd.
                        spd.spPointsToday = Utilities.safeParseInt(strTodaysPoints);
                        spd.spPointsTotal = Utilities.safeParseInt(strTotalPoints);
                        spd.spPointsMonth = Utilities.safeParseInt(strMonthlyPoints);
                    }
                    if (joResp.has("sparkpoints_tasks")) {
                        JSONArray jsonTaskList = joResp.getJSONArray("sparkpoints_tasks");
                        // Every row needs all four keys. A missing key aborts the parse with
                        // adapterList partly filled and the shown adapter not replaced.
                        for (int idx = 0; idx < jsonTaskList.length(); idx++) {
                            JSONObject row = jsonTaskList.getJSONObject(idx);
                            // challenge_id is parsed as a long, and the click listener compares it
                            // with the int task constants.
                            SparkPointItem spi = new SparkPointItem(Utilities.safeParseLong(row.getString("challenge_id")),
                                    row.getString("task_text"), row.getString("point_description"), row.getString("todays_points"));
                            adapterList.add(spi);
                        }
                    }
                    if (joResp.has("todays_wheel_value")) {
                        strTodaysWheelValue = joResp.getString("todays_wheel_value");
                        // The click listener reads this wheel value: the login task spins the
                        // wheel only while it is 0.
                        spd.spWheelPoints = Utilities.safeParseInt(strTodaysWheelValue);
                    }
                    if (joResp.has("monthly_challenge")) {
                        JSONObject objMonthlyChallenge = joResp.getJSONObject("monthly_challenge");
                        isMonthlyChallenge = true;
                        strChallengeMonth = objMonthlyChallenge.getString("challenge_month");
                        strChallengeDesc = objMonthlyChallenge.getString("challenge_description");
                        strChallengeGoal = objMonthlyChallenge.getString("challenge_goal");
                        // The challenge goal becomes the progress bar's maximum when the wheel
                        // listener next refreshes the labels.
                        spd.spPointsGoal = Utilities.safeParseInt(strChallengeGoal);
                    }

                    // strTrophyImage is a field, so if a later reply lacks sparkpoints_userdata,
                    // the previous path, already prefixed, is downloaded again.
                    if (strTrophyImage != null) {
                        // relative image paths are prefixed with the asset host
                        if (!strTrophyImage.contains("http:") && !strTrophyImage.contains("https:")) {
                            strTrophyImage = "http://assets.tracker.example" + strTrophyImage;
                        }

                        //Async get trophy image after get SparkPoint json data
                        Handler imgHandler = new Handler() {
                            @Override
                            public void handleMessage(Message message) {
                                if (message.obj != null)
                                    ivTrophy.setImageDrawable((Drawable) message.obj);
                            }
                        };

                        // Download the image off the UI thread
                        Thread downloadImageTask = new Thread() {
                            public void run() {
                                ImageDownloader d = new ImageDownloader();
                                Drawable bmDrawable = d.fetchDrawable(strTrophyImage);
                                // The message's what value of 1 is not checked by the handler.
                                // Only obj is used.
                                Message message = imgHandler.obtainMessage(1, bmDrawable);
                                imgHandler.sendMessage(message);
                            }
                        };
                        downloadImageTask.start();
                    }

                    // A reply with no tasks restores the placeholder row.
                    if (adapterList.size() == 0) {
                        String[] tmp = new String[1];
                        tmp[0] = "No SparkPoints loaded yet!";
                        listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listview_single_textview, tmp));
                    } else {
                        SparkPointListAdapter adapter = new SparkPointListAdapter(getActivity(), R.layout.listview_sparkpoint_item, adapterList);
                        listView.setAdapter(adapter);
                    }
                    // Hands the updated shared data to the wheel widget.
                    widSparkPointsWheel.updateSparkPoints(spd);
                    //Show contest info
                    if (isMonthlyChallenge) {
                        rlContest.setVisibility(RelativeLayout.VISIBLE);
                        // The challenge description is rendered as HTML.
                        tvContesttLabel.setText(Html.fromHtml(strChallengeDesc));
                        // Once a challenge exists, the month label and the progress bar also open
                        // the learn-more screen.
                        tvSparkPointLabel.setOnClickListener(tvLearnMoreLink_OnClickListener);
                        pbSparkPoints.setOnClickListener(tvLearnMoreLink_OnClickListener);
                    }
                } else {
                    if (getActivity() != null) {
                        String errMsg = "An error occurred. Please make sure you are connected and try again.";
                        // A non-empty server msg replaces the generic text and gets an "Error:"
                        // prefix.
                        if (joResp.has("msg") && !joResp.getString("msg").isEmpty()) {
                            errMsg = "Error:  " + joResp.getString("msg");
                        }
                        ad = new AlertDialog.Builder(getActivity());
                        ad.setTitle("Oops");
                        ad.setMessage(errMsg);
                        ad.setPositiveButton("ok", null);
                        if (!getActivity().isFinishing()) {
                            ad.show();
                        }
                    }
                }
            } else {
                // Reached when the top-level JSON value is not an object.
                String errMsg = "A server error occurred. Please try again.";
                ad = new AlertDialog.Builder(getActivity());
                ad.setTitle("Oops");
                ad.setMessage(errMsg);
                ad.setPositiveButton("ok", null);
                if (!getActivity().isFinishing()) {
                    ad.show();
                }
            }
        } else {
            AlertDialog.Builder ad;
            ad = new AlertDialog.Builder(getActivity());
            ad.setTitle("Oops");
            ad.setMessage("An error occurred. Please make sure you are connected and try again.");
            ad.setPositiveButton("ok", null);
            if (!getActivity().isFinishing()) {
                ad.show();
            }
        }
    }

    private AdapterView.OnItemClickListener listView_OnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // Subtracting one skips the header row. A header tap gives index -1, and a footer
                // tap gives an index equal to the list size. Both throw and end in the catch
                // below.
                SparkPointItem spi = adapterList.get(position - 1);

                // The view's context is cast to MainActivity to reach its menuControl.
                MainActivity mainActivity = (MainActivity) view.getContext();
                MenuControl menuControl = mainActivity.menuControl;

                if (spi.id == constSPCTRACKFOOD) {
                    menuControl.gotoSreen(1, null, "LOGFRAG");
                } else if (spi.id == constSPCTRACKCARDIO) {
                    Bundle b = new Bundle();
                    b.putString("com.meldavel.androidtracker.scrollToSection", "fitness");
                    menuControl.gotoSreen(1, b, "LOGFRAG");
                } else if (spi.id == constSPCTRACKWATER) {
                    Bundle b = new Bundle();
                    b.putString("com.meldavel.androidtracker.scrollToSection", "water");
                    menuControl.gotoSreen(1, b, "LOGFRAG");
                } else if (spi.id == constSPCLOGIN) {

                    // The yyyyMMdd pattern compares calendar days only and ignores the time of
                    // day.
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");

                    // spin the wheel for the login task if it wasn't spun today
                    if (widSparkPointsWheel.spd.spWheelPoints == 0
                            && fmt.format(currentDate).equals(fmt.format(new Date()))) {

                        // callOnClick runs the spin control's click handler from code, as if the
                        // user had tapped it.
                        widSparkPointsWheel.tswSpinWheel.callOnClick();
                    }

                } else if (spi.id == constSPCREADARTICLE) {
                    menuControl.gotoSreen(19, null, "COACHINGFRAG");
                } else if (spi.id == constSPCAPPCOACHVIEW) {
                    menuControl.gotoSreen(18, null, "COACHINGFRAG");
                } else if (spi.id == constSPCBLOGPOST) {
                    // Blog posts and blog comments both lead to the same screen.
                    menuControl.gotoSreen(23, null, "BLOGFRAG");
                } else if (spi.id == constSPCBLOGCOMMENT) {
                    menuControl.gotoSreen(23, null, "BLOGFRAG");
                } else if (spi.id == constSPCMESSAGEBRD) {
                    menuControl.gotoSreen(20, null, "CHATFRAG");
                } else if (spi.id == constSPCUPDATESTATUS) {
                    menuControl.gotoSreen(25, null, null);
                } else if (spi.id == constSPCOACH_JOIN) {
                    // The analytics event is logged only for users who are not premium, but every
                    // user is then sent to screen 3.
                    if (!appState.isPremiumUser) {//if User only
                        if (appState.mFirebaseAnalytics != null) {
                            Bundle b = new Bundle();
                            appState.mFirebaseAnalytics.logEvent("Premium_Info_Sparkpoints", b);
                        }
                    }
                    menuControl.gotoSreen(3, null, "PREMIUM");
                }
            } catch (Exception e) {
                // Any failure here, including a position outside the list, is only logged.
                Log.e(TAG, e.getMessage() + e.getStackTrace());
            }
        }
    };

    private OnPointsUpdate widSparkPointsWheel_OnPointsUpdateListener = new OnPointsUpdate() {
        @Override
        public void onPointsUpdated(SparkPointData spd) {

            // The wheel can report after the fragment has left its activity, so the update is
            // dropped then.
            if (!isViewAttached || getActivity() == null)
                return;
            // Numbers use the device locale. For example, 1234 shows as "1,234" in an English
            // locale.
            tvTodaysPoints.setText(NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(spd.spPointsToday));
            String strTotPoints = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(spd.spPointsTotal);
            tvTotalPoints.setText(strTotPoints);
            pbSparkPoints.setMax(spd.spPointsGoal);
            pbSparkPoints.setProgress(spd.spPointsMonth);
            //Set spark point string
            SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
            String strPointsMonth = month_date.format(currentDate) + " Points";
            String strPoints = NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(spd.spPointsMonth) + " of " + NumberFormat.getNumberInstance(getResources().getConfiguration().locale).format(spd.spPointsGoal);
            tvSparkPointLabel.setText(strPointsMonth);
            tvSparkPoints.setText(strPoints);

            // After a spin the points are fetched again, so the totals come from the server's
            // reply.
            if (widSparkPointsWheel.bWheelWasSpun) {
                getThreadedHTTPDataSparkPoints();
            }

        }
    };

    /**
     * Shared by the contest label, the month label and the progress bar. All three open screen 27.
     */
    private View.OnClickListener tvLearnMoreLink_OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ((MainActivity) getActivity()).menuControl.gotoSreen(27, null, null);
        }
    };

    /**
     * The trophy image and the trophy button share this listener. It opens screen 24 with its own
     * webview index.
     */
    private View.OnClickListener trophyLevel_OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Bundle b = new Bundle();
            b.putInt("com.meldavel.androidtracker.webviewIndex", 6);
            b.putInt("com.meldavel.androidtracker.showBack", 1);
            ((MainActivity) getActivity()).menuControl.gotoSreen(24, b, "LEVELS");
        }
    };
}
