/*
 * Shows the user's previous notifications fetched from the server and opens the matching screen
 * when one is tapped. Each onResume starts a network request. Its onPostExecute either shows an
 * "Error:" response in a dialog or hands the body to parseDataJson, which builds NotifiItem rows
 * and installs them in the ListView. adapterList is the state shared between parsing and the click
 * listener: a tapped position is looked up in it, and the item's promptid picks the destination,
 * with detailid or pageUserName completing the payload. Until a parse succeeds, a single
 * placeholder row is shown.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.meldavel.androidtracker.adapters.NotifiListAdapter;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.misc.MenuControl;
import com.meldavel.androidtracker.models.NotifiItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NotificationListActivity extends SpActivity {
    private static final String TAG = NotificationListActivity.class.getSimpleName();
    private ProgressDialog progressDialog1 = null;
    ListView listView;
    /**
     * Rows behind the current adapter. Each successful parse replaces the whole list rather than
     * appending to it, and the click listener reads it by position.
     */
    ArrayList<NotifiItem> adapterList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate, so it already holds this screen's name while the base
        // class runs its creation step.
        activityName = "Notification List";

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_list);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Previous Notifications");

        listView = (ListView)findViewById(R.id.lvList);

        // A placeholder adapter is installed first so the list is never blank while the request
        // runs. Its single row has no matching entry in adapterList.
        String[] tmp = {"There are no current notifications!"};
        listView.setAdapter(new ArrayAdapter(getActivity(), R.layout.listview_single_textview, tmp));

        listView.setOnItemClickListener(listView_OnItemClickListener);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Fetching here instead of in onCreate refreshes the list every time the screen returns to
        // the foreground.
        getThreadedHTTPData();
    }


    private void getThreadedHTTPData() {

        // The query asks the handler for action 96 in JSON format, and getStandardQS appends the
        // common parameters built from appContext and this activity.
        String StrWeb = "/iphone/iphone_handler2.asp?" +
                "app_type=f&a=96&rformat=json&" +
                SPNetworkAsyncTask.getStandardQS(appContext, getActivity());

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // UI work is skipped when isViewAttached is false, but the progress dialog below
                // is still dismissed either way.
                if (isViewAttached == true) {

                    String StrResults = "";

                    // A response containing "Error:", other than a JSON object, is shown as-is
                    // in a dialog and is never parsed.
                    if (result.contains("Error:") && !result.trim().startsWith("{")) {

                        StrResults = result;
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(StrResults);
                        builder.setPositiveButton("ok", null);

                        if (getActivity().isFinishing() == false) {
                            builder.show();
                        }
                    } else {
                        // A parse failure is only logged, so the list keeps whatever it showed
                        // before. This includes a top-level value that is not a JSON object, which
                        // raises a ClassCastException from the cast in parseDataJson.
                        try {
                            parseDataJson(result);
                        } catch (JSONException | ClassCastException e) {
                            Log.e(TAG, "json parse exception : " + e.toString());
                        }
                    }
                }

                if (progressDialog1 != null && progressDialog1.isShowing()) {
                    progressDialog1.dismiss();
                }
            }
        };
        spNetworkTask.execute(StrWeb);
    }


    /**
     * Expects a JSON object such as {"success":1,"notifications":[...]}. An empty string, a
     * success other than 1, or a missing success key each ends in an "Oops" dialog. The dialog for
     * a non-1 or missing success is skipped when getActivity() returns null.
     */
    private void parseDataJson(String sJson) throws JSONException {

        if (sJson.length() > 0) {

            // Rows are parsed into a fresh list so a refresh replaces rows instead of appending
            // to them. Click positions index into adapterList once this list is swapped in.
            ArrayList<NotifiItem> rows = new ArrayList<>();
            JSONObject joResp = (JSONObject) new JSONTokener(sJson).nextValue();

            // With success 1 but no notifications key, rows stays empty and the placeholder row is
            // shown.
            if (joResp.has("success") && joResp.getInt("success") == 1) {

                if (joResp.has("notifications")) {

                    JSONArray jsonList = joResp.getJSONArray("notifications");

                    for (int idx = 0; idx < jsonList.length(); idx++) {
                        JSONObject row = jsonList.getJSONObject(idx);

                        // title, message, idate and jsonExtra are required. A row missing any of
                        // them throws, which ends the parse and leaves the previous list in place.
                        String title = row.getString("title");
                        String message = row.getString("message");
                        String idate = row.getString("idate");
                        JSONObject jsonExtra = row.getJSONObject("jsonExtra");
                        // Optional jsonExtra fields default to 0, 0 and an empty string. A
                        // promptid of 0 matches no branch in the click listener, so such rows do
                        // nothing when tapped.
                        int promptid = 0;
                        long detailid = 0;
                        String pageUserName = "";

                        if (jsonExtra.has("promptid")){
                            promptid = jsonExtra.getInt("promptid");
                        }

                        if (jsonExtra.has("detailid")){
                            detailid = jsonExtra.getInt("detailid");
                        }

                        if (jsonExtra.has("username_page")) {
                            pageUserName = jsonExtra.getString("username_page");
                        }

                        NotifiItem ntfi = new NotifiItem(promptid, detailid, title, message, pageUserName, idate);
                        rows.add(ntfi);
                    }
                }

                // Assigned before the adapter is set, so the click listener's positions line up
                // with the rows NotifiListAdapter displays.
                adapterList = rows;

                if (adapterList.size() == 0) {
                    String[] tmp = {"There are no current notifications!"};
                    listView.setAdapter(new ArrayAdapter(getActivity(), R.layout.listview_single_textview, tmp));
                }
                else {
                    listView.setAdapter(new NotifiListAdapter(getActivity(), R.layout.listview_multi_item, adapterList));
                }

            } else if (getActivity() != null) {
                String errMsg = "An error occurred. Please make sure you are connected and try again.";

                // A non-empty msg replaces the generic text. For example, msg "Session expired"
                // gives "Error:  Session expired", with two spaces after the colon.
                if (joResp.has("msg")) {
                    if (!joResp.getString("msg").isEmpty()) {
                        errMsg = "Error:  " + joResp.getString("msg");
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Oops");
                builder.setMessage(errMsg);
                builder.setPositiveButton("ok", null);

                if (getActivity().isFinishing() == false) {
                    builder.show();
                }
            }

        } else {
            // A zero-length body gets the same generic message as a response whose success is not
            // 1.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Oops");
            builder.setMessage("An error occurred. Please make sure you are connected and try again.");
            builder.setPositiveButton("ok", null);

            if (getActivity().isFinishing() == false) {
                builder.show();
            }
        }
    }


    /**
     * Maps the tapped row's promptid to a destination screen through MenuControl.gotoSreen. For
     * example, promptid 307 with detailid 55 opens screen 24 with viewurl
     * "/mobile-chat/picture-detail.asp?id=55" and webviewIndex 0. Any exception is swallowed, so
     * tapping the placeholder row while adapterList is empty (get throws
     * IndexOutOfBoundsException) does nothing.
     */
    private AdapterView.OnItemClickListener listView_OnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

            try{

                NotifiItem notifi = adapterList.get(position);
                MenuControl menuControl = new MenuControl(getActivity(), null);

                // 303 passes detailid as a long thread id to screen 21, with no URL.
                if (notifi.promptid == 303){
                        Bundle bundle = new Bundle();
                        bundle.putLong("com.meldavel.androidtracker.threadid", notifi.detailid);
                        menuControl.gotoSreen(21, bundle, null);
                }

                else if (notifi.promptid == 301) {

                        // 301 builds the detail URL from detailid and also selects webviewIndex 14
                        // and tabIndex 1 on screen 23.
                        long blogid = notifi.detailid;
                        String viewUrl = "/mobile-chat/blog-detail.asp?id=" + blogid;
                        Bundle bundle = new Bundle();
                        bundle.putString("com.meldavel.androidtracker.viewurl", viewUrl);
                        bundle.putInt("com.meldavel.androidtracker.webviewIndex", 14);
                        bundle.putInt("com.meldavel.androidtracker.tabIndex", 1);
                        menuControl.gotoSreen(23, bundle, null);

                }

                else if (notifi.promptid == 300){
                        String viewUrl = "/mobile-chat/profile-comments.asp";
                        Bundle bundle = new Bundle();
                        bundle.putInt("com.meldavel.androidtracker.webviewIndex", 19);
                        bundle.putString("com.meldavel.androidtracker.viewurl", viewUrl);
                        menuControl.gotoSreen(24, bundle, null);
                }

                else if (notifi.promptid == 302){
                        // 302 is the only branch keyed on pageUserName rather than detailid. The
                        // name is appended as-is, so an empty name gives "?id=".
                        String viewUrl = "/mobile-chat/profile.asp";
                        viewUrl += "?id=" + notifi.pageUserName;
                        Bundle bundle = new Bundle();
                        bundle.putInt("com.meldavel.androidtracker.webviewIndex", 0);
                        bundle.putString("com.meldavel.androidtracker.viewurl", viewUrl);
                        menuControl.gotoSreen(24, bundle, null);
                }

                else if (notifi.promptid == 307){
                        String viewUrl = "/mobile-chat/picture-detail.asp";
                        viewUrl += "?id=" + notifi.detailid;
                        Bundle bundle = new Bundle();
                        bundle.putInt("com.meldavel.androidtracker.webviewIndex", 0);
                        bundle.putString("com.meldavel.androidtracker.viewurl", viewUrl);
                        menuControl.gotoSreen(24, bundle, null);
                }

                else if (notifi.promptid == 308){
                        String viewUrl = "/mobile-chat/friendfeed-main.asp?feedType=activity";
                        viewUrl += "&ffId=" + notifi.detailid;
                        Bundle bundle = new Bundle();
                        bundle.putInt("com.meldavel.androidtracker.webviewIndex", 20);
                        bundle.putString("com.meldavel.androidtracker.viewurl", viewUrl);
                        menuControl.gotoSreen(24, bundle, null);
                }

                else if (notifi.promptid == 304 || notifi.promptid == 305 || notifi.promptid == 306){
                        // 304, 305 and 306 all go to screen 1 with no bundle and the string "LOG".
                        menuControl.gotoSreen(1, null, "LOG");
                }

                else if (notifi.promptid == 309){
                        // 309 passes detailid as emailid to screen 16.
                        Bundle bundle = new Bundle();
                        bundle.putLong("com.meldavel.androidtracker.emailid", notifi.detailid);
                        menuControl.gotoSreen(16, bundle, null);
                }


            } catch (Exception ex){

            }
        }
    };

}
