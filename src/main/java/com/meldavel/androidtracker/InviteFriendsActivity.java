/*
 * Offers ways to invite friends. Sends a pre-written email through any ACTION_SEND handler, opens
 * a tell-a-friend page in a browser, or starts a Google App Invite. The email subject and body
 * start as built-in defaults and are replaced when the web service reply arrives, split on
 * "^^^^^". The click handlers read these fields at click time, so a click before the reply arrives
 * sends the defaults. A successful App Invite logs one Firebase SHARE event per invitation ID.
 */
package com.meldavel.androidtracker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpActivity;

public class InviteFriendsActivity extends SpActivity {

    private static final String TAG = InviteFriendsActivity.class.getSimpleName();
    private ProgressDialog progressDialog1 = null;

    /**
     * Shared by the click handlers, the App Invite message and parseDataEmail; overwritten in
     * place when the service reply is parsed.
     */
    private String strInviteEmailSubject = "";
    private String strInviteEmailBody = "";


    @Override public void onCreate(Bundle savedInstanceState) {

        activityName = "Invite Friends";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Invite Friends");

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The body is HTML and is passed as styled text through Html.fromHtml. This
                // handler and the email button below build the same intent.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, strInviteEmailSubject);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(strInviteEmailBody));
                startActivity(emailIntent);
            }
        });

        Button btnEmailInvite = (Button) findViewById(R.id.btnEmailInvite);
        btnEmailInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, strInviteEmailSubject);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(strInviteEmailBody));
                startActivity(emailIntent);
            }
        });

        Button btnSpreadSpark = (Button) findViewById(R.id.btnSpreadSpark);
        btnSpreadSpark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent ();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse("http://www.meldavel.com/myspark/tell_a_friend.asp "));
                startActivity(intent);
            }
        });

        Button btnAppInvite = (Button) findViewById(R.id.btnAppInvite);
        btnAppInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the current subject as the invite message; REQUEST_INVITE routes the result
                // back to onActivityResult.
                Intent intent = new AppInviteInvitation.IntentBuilder("MeldaVel App Invite")
                        .setMessage(strInviteEmailSubject) //optional text
                        .setCallToActionText("Get Started Now!")
                        .build();
                startActivityForResult(intent, REQUEST_INVITE);
            }
        });

        //*** default email content, replaced by the web service response
        strInviteEmailSubject = "Use the MeldaVel App & Get Healthy with Me!";
        strInviteEmailBody = "Hi,<br/><br/>I've been using the MeldaVel Mobile app to help me get fit and stay happy and healthy. I wanted to invite you to join me so we can reach our goals together.<br /><br /> To start, all you have to do is download MeldaVel's free app and create an account. (It takes less than two minutes.)<br/><br/>"
                            +"<center><a href=\"http://ad.apps.fm/aUpY9yg7jswFEtGYHf5lmPE7og6fuV2oOMeOQdRqrE2XzcfOxgheYwTEZ47O1JK9ttEy39RJTsloO1ymXx6CCy2c5geL-qR1ylUeBHf3PTmwFyiB9HtZB6mB_5WGVaUrwNgLyZddPaiQVeYfvWBqPQ\">Get MeldaVel Mobile on the Apple App Store</a></center><br/><br/>"
                            +"<center><a href=\"http://ad.apps.fm/RdCY4fA6Wty0o_DhhjNLIF5KLoEjTszcQMJsV6-2VnHFDLXitVHB6BlL95nuoNYf8Pl8ERi7fQjTeTKeS4TSAu8qGysFdq9smMOMy53ak02MaHAjpWFIy4cIVKcs6PHw26TwDgdLkYZTGpRoJKDpJH4Gy-8kdy5jyw7t3C9wXsT3rjGaMAdWK3Rmp6QesFAq\">Get MeldaVel Mobile on Google Play</a></center><br/><br/>"
                            +"See you on MeldaVel!!<br/><br/>"+ appContext.getUserName();

        // The fetch runs asynchronously, so the defaults above stay in effect until its reply is
        // parsed.
        getThreadedHTTPInviteEmail();           //*** make a web service connection to retreive email content

    }//onCreate


    /**
     * Any value works as long as the same constant is used when starting the invite and when
     * checking the result.
     */
    private static final int REQUEST_INVITE = 987;

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_INVITE) {
            // One analytics event is logged per invitation ID, e.g. three recipients give three
            // SHARE events. Nothing is logged when mFirebaseAnalytics is null.
            if (resultCode == RESULT_OK) {
                // Get the invitation IDs of all sent messages
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                if (appContext.mFirebaseAnalytics != null) {
                    for (String id : ids) {
                        Bundle bundle = new Bundle();
                        bundle.putString("app_invitation_id", id);
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "MeldaVel App Invite");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "invitation");
                        appContext.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
                    }
                }
            } else {
                // Any result other than RESULT_OK, including the user cancelling, is logged as an
                // error.
                FirebaseCrash.logcat(Log.ERROR, TAG, "Sending invitations failed - result code: " + resultCode);
            }
        }
    }//method


    //*** Web Service Calls
    private void getThreadedHTTPInviteEmail() {
        // A relative path with the standard session query string appended by SPNetworkAsyncTask.
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=81&" + SPNetworkAsyncTask.getStandardQS(appContext, getActivity());
        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {

            protected void onPostExecute(String result) {

                super.onPostExecute(result);
                // The reply is handled only while isViewAttached is true; otherwise it is dropped
                // and the defaults stay.
                if (isViewAttached) {
                    //*** check for error
                    if (result.contains("Error:")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Oops");
                        builder.setMessage(result);
                        builder.setPositiveButton("ok", null);
                        if (!getActivity().isFinishing()) builder.show();
                    } else {
                        parseDataEmail(result);
                    }
                }
                if (progressDialog1 != null && progressDialog1.isShowing()) progressDialog1.dismiss();
            }

        };
        spNetworkTask.execute(requestURL);
    }

    /**
     * An empty reply keeps the defaults. "Hi^^^^^<b>Join</b>" sets subject "Hi" and body
     * "<b>Join</b>". A reply with no delimiter becomes only the subject, and any parts after the
     * second are ignored.
     */
    private void parseDataEmail(String result) {

        //*** remove progress dialog
        if (progressDialog1 != null && progressDialog1.isShowing()) progressDialog1.dismiss();

        if (result.length()>0) {
            // Each "^" is escaped because split takes a regular expression, where "^" is an
            // anchor.
            String[] mainArr = result.split("\\^\\^\\^\\^\\^");                                    //*** subject and body separated by ^^^^^
            if (mainArr.length >= 1) strInviteEmailSubject = mainArr[0].toString();
            if (mainArr.length >= 2) strInviteEmailBody = mainArr[1].toString();
        }

    }//parseData email

}
