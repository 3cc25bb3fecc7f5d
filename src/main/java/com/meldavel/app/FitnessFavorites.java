/*
 * Shows the user's saved favorite fitness activities in a list, downloaded over HTTP on a
 * background thread. onCreate shows a placeholder row, reads the date extra and starts the fetch.
 * The worker thread downloads the response and parseData refills adapterList. A Handler on the UI
 * thread then dismisses the progress dialog and either shows the real list, retries once or shows
 * an error alert. Tapping a row opens one of three screens, chosen by whether the item has an
 * equation and by its id, and passes the date along; adapterList and httpTryCount are shared
 * between the worker thread and the handler.
 */
package com.meldavel.app;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.meldavel.androidtracker.CreateFitness;
import com.meldavel.androidtracker.FitnessDetail;
import com.meldavel.androidtracker.FitnessStrengthDetail;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.misc.Constants;
import com.meldavel.utils.Utilities;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FitnessFavorites extends ListActivity {
    private static final String TAG = "FitnessFavorites";
    /**
     * Application object cast from the application context; it supplies the encrypted credentials
     * read once in onCreate.
     */
    UserData appState;
    /**
     * Started in onCreate and stopped in onDestroy, so every start is paired with a stop.
     */
    GoogleAnalyticsTracker tracker;
    /**
     * Written by parseData on the worker thread and read by the handler and getModel on the UI
     * thread; list positions match adapter positions only after the handler wraps this list.
     */
    List<FitnessSearchItem> adapterList = new ArrayList<FitnessSearchItem>();

    /**
     * Raw body of the last successful response, kept only so parseData can read it.
     */
    private String strResponse = "";
    /**
     * Stays empty when the intent has no extras and becomes null if extras exist without the date
     * key; it is forwarded unchanged to every detail screen.
     */
    private String strDate = "";
    private ProgressDialog progressDialog1 = null;
    /**
     * Attempts since the last success: the handler retries while it is below 2 and resets it to 0
     * on success.
     */
    private int httpTryCount = 0;
    /**
     * Set when the dialog is shown and cleared when it is dismissed, so onSaveInstanceState and
     * the handler never dismiss it twice.
     */
    private boolean progressOpen = false;
    private String eUsername = "";
    private String ePassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appState = ((UserData) getApplicationContext());
        eUsername = appState.getEncryptedUserName();
        ePassword = appState.getEncryptedPassword();
        setContentView(R.layout.fitnessfavorites);

        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start("UA-00000000-0", 20, this);
        tracker.trackPageView("/fitnessFavoritesScreen");

        TextView titlebar = (TextView) this.findViewById(R.id.titlebarlabel);
        titlebar.setText("Favorites");

        // Placeholder shown until a fetch succeeds with at least one parsed item.
        String[] tmp = { "No favorite activities saved yet!" };
        setListAdapter(new ArrayAdapter<String>(FitnessFavorites.this, R.layout.listview_single_textview, tmp));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            strDate = extras.getString("com.meldavel.app.currentDate");
        }
        // Execute http request to get favorites
        getThreadedHTTPDataFavorites();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Dismisses the dialog before the activity's state is saved so it is not left attached to
        // a window that may be torn down; clearing progressOpen stops the handler dismissing it
        // again.
        if (progressOpen) {
            progressDialog1.dismiss();
            progressOpen = false;
        }
        super.onSaveInstanceState(savedInstanceState);
        Log.d(TAG, "onSaveInstanceState");
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // go to the matching fitness detail screen
            FitnessSearchItem fsi = getModel(position);
            // A null equation marks items from the strength section of the response, the only
            // place parseData passes null; they open the strength detail screen for a result.
            if (fsi.equation == null) {
                Intent i = new Intent(FitnessFavorites.this, FitnessStrengthDetail.class);
                i.putExtra("com.meldavel.app.fitnessName", fsi.description);
                i.putExtra("com.meldavel.app.fitnessID", fsi.id);
                i.putExtra("com.meldavel.app.isEditMode", false);
                i.putExtra("com.meldavel.app.fitnessDate", strDate);
                i.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_FAVORITES_TO_FITNESS_STRENGTH_DETAIL);
                startActivityForResult(i, Constants.INTENT_FITNESS_FAVORITES_TO_FITNESS_STRENGTH_DETAIL);
            }
            else if (fsi.id != 150) {
                Intent i = new Intent(FitnessFavorites.this, FitnessDetail.class);
                i.putExtra("com.meldavel.app.fitnessName", fsi.description);
                i.putExtra("com.meldavel.app.fitnessID", fsi.id);
                i.putExtra("com.meldavel.app.fitnessEquation", fsi.equation);
                i.putExtra("com.meldavel.app.isEditMode", false);
                i.putExtra("com.meldavel.app.fitnessDate", strDate);
                i.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_FAVORITES_TO_FITNESS_DETAIL);
                startActivity(i);
            }
            else {
                Intent i = new Intent(FitnessFavorites.this, CreateFitness.class);
                i.putExtra("com.meldavel.app.fitnessName", fsi.description);
                i.putExtra("com.meldavel.app.fitnessID", fsi.id);
                i.putExtra("com.meldavel.app.isEditMode", false);
                i.putExtra("com.meldavel.app.fitnessDate", strDate);
                i.putExtra("com.meldavel.app.fromIntent", Constants.INTENT_FITNESS_FAVORITES_TO_CREATE_FITNESS);
                startActivity(i);

            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Row model for the list; toString returns the description, which is what ArrayAdapter shows
     * in each row.
     */
    class FitnessSearchItem {
        long id;
        String description;
        String equation;

        FitnessSearchItem() {

        }

        FitnessSearchItem(long recipeid, String desc, String equation) {
            id = recipeid;
            description = desc;
            this.equation = equation;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Position maps straight to an index because the adapter is built on this same list.
     */
    private FitnessSearchItem getModel(int position) {
        return (adapterList.get(position));
    }

    /**
     * Each call counts one attempt, shows a non-cancelable spinner unless one is already showing
     * or the activity is finishing, and then fetches on a new thread.
     */
    private void getThreadedHTTPDataFavorites() {
        // Show a spinning progress dialog but don't allow the user to cancel
        httpTryCount++;
        if (progressDialog1 == null || !progressDialog1.isShowing()) {
            if (!FitnessFavorites.this.isFinishing()) {
                progressDialog1 = ProgressDialog.show(FitnessFavorites.this, "", "Loading Favorites...", true, false);
                progressOpen = true;
            }
        }

        // Dismiss the dialog
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (progressOpen && progressDialog1 != null) {
                    progressDialog1.dismiss();
                    progressOpen = false;
                }
                // First failure: httpTryCount is 1, so one retry runs and raises it to 2; a second
                // failure falls to the alert branch.
                if (msg.what == -1 && httpTryCount < 2) {
                    // Try again
                    getThreadedHTTPDataFavorites();
                }
                else if (msg.what == -1 && httpTryCount >= 2) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(FitnessFavorites.this);
                    builder.setTitle("Oops");
                    builder.setMessage("An error occurred. Please make sure you are connected and try again.");
                    builder.setPositiveButton("ok", null);
                    if (!FitnessFavorites.this.isFinishing()) {
                        builder.show();
                    }

                }
                else if (msg.what == 0) {
                    httpTryCount = 0;
                    // A successful but empty response keeps the placeholder row.
                    if (adapterList.size() == 0) {

                        String[] tmp = { "No favorite activities saved yet!" };
                        setListAdapter(new ArrayAdapter<String>(FitnessFavorites.this, R.layout.listview_single_textview, tmp));
                    }
                    else {
                        // The adapter wraps adapterList itself, so getModel's indexes line up with
                        // the rows.
                        setListAdapter(new ArrayAdapter<FitnessSearchItem>(
                                FitnessFavorites.this,
                                R.layout.listview_single_textview, adapterList));

                    }
                }

            }
        };

        // Start lengthy operation in a background thread
        Thread t = new Thread() {
            @Override
            public void run() {
                HttpClient httpclient = null;
                try {
                    HttpParams httpParameters = new BasicHttpParams();
                    // Fails with an exception after 3 seconds without a connection or 5 seconds
                    // without data, which routes to the -1 message.
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
                    HttpConnectionParams.setSoTimeout(httpParameters, 5000);
                    httpclient = new DefaultHttpClient(httpParameters);
                    // The base address comes from the tracker.server system property when set;
                    // both credentials are URL-encoded as UTF-8 so reserved characters survive in
                    // the query.
                    String requestURL = System.getProperty("tracker.server", "http://www.fitness-app.example") + "/iphone/iphone_handler2.asp?a=58&u="
                            + URLEncoder.encode(eUsername, "UTF-8") + "&p=" + URLEncoder.encode(ePassword, "UTF-8") + "&did=android";
                    HttpGet httpget = new HttpGet(
                            requestURL);

                    // Create a response handler
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    // BasicResponseHandler throws for non-2xx statuses, so a server error is
                    // handled like a network failure.
                    strResponse = httpclient.execute(httpget, responseHandler);

                    // Parsing happens here, before the message is posted, so the list is complete
                    // when the handler reads it.
                    parseData(strResponse);

                    // Sends a message to the handler, and this sends us to the
                    // handler above to do something
                    handler.sendEmptyMessage(0);

                }
                catch (Exception e) {
                    // Any exception, including one raised while parsing, produces the failure
                    // message.
                    e.printStackTrace();
                    handler.sendEmptyMessage(-1);
                }
                finally {
                    // Releases the client's connections on both the success and failure paths.
                    if (httpclient != null) {
                        httpclient.getConnectionManager().shutdown();
                    }
                }
            }
        };

        t.start();
    }

    /**
     * Parses a response made of two sections split by five asterisks; records are split by "~~~"
     * and fields by "|". Activity records need id|description|equation and strength records need
     * id|description, and other field counts are skipped. For example
     * "5|Walk|a~~~9|Swim|b*****3|Bench" yields three items, the last with a null equation. An
     * empty string leaves the previous list untouched.
     */
    private void parseData(String str) {
        if (str.length() > 0) {
            adapterList.clear();

            String[] topLevelArr = str.split("\\*\\*\\*\\*\\*");
            String[] level1Arr = topLevelArr[0].split("\\~\\~\\~"); // Activities
            String[] level2Arr;

            int level1ArrLen = level1Arr.length;
            if (level1ArrLen > 0) {
                for (int i = 0; i < level1ArrLen; i++) {
                    // String.split drops trailing empty fields, so "12|Run|" gives only 2 fields
                    // and that record is skipped.
                    level2Arr = level1Arr[i].split("\\|");
                    if (level2Arr.length == 3) {
                        FitnessSearchItem fsi = new FitnessSearchItem(Utilities.safeParseLong(level2Arr[0]),
                                level2Arr[1],
                                level2Arr[2]);
                        adapterList.add(fsi);
                    }
                }
            }

            // The strength section is optional; without the separator only activities are loaded.
            if (topLevelArr.length > 1) {
                // Now grab the strength training
                String[] strengthArr = topLevelArr[1].split("\\~\\~\\~");

                int strengthArrLen = strengthArr.length;
                if (strengthArrLen > 0) {
                    for (int i = 0; i < strengthArrLen; i++) {
                        level2Arr = strengthArr[i].split("\\|");
                        if (level2Arr.length == 2) {
                            FitnessSearchItem fsi = new FitnessSearchItem(Utilities.safeParseLong(level2Arr[0]),
                                    level2Arr[1],
                                    null);
                            adapterList.add(fsi);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the tracker started in onCreate.
        tracker.stop();
    }

}
