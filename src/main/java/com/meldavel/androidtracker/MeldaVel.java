/*
 * Captures a deep link's host and path, from the launching intent or from a pending App Invite,
 * into the shared appContext fields, then starts Splash. onCreate parses the intent data first. It
 * then builds an auto-managed GoogleApiClient and asks App Invite for an invitation without
 * auto-launching it. The result callback logs an analytics event when it can, may overwrite the
 * stored link, and calls launchSplash. A connection failure also calls launchSplash, and the
 * mSplashLaunched flag lets only the first of these paths start Splash and finish this activity.
 */
package com.meldavel.androidtracker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.meldavel.androidtracker.extensions.SpActivity;

/**
 * Entry activity that records incoming deep links and forwards to the splash screen
 */
public class MeldaVel extends SpActivity implements
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = MeldaVel.class.getSimpleName();
    /**
     * Registered with enableAutoManage on this activity, so its connect and disconnect follow the
     * activity lifecycle; failures arrive in onConnectionFailed.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Lifecycle event method called when activity is created. Method inits
     * activity
     *
     * @param savedInstanceState Bundle object containing activity's previous
     *                           state, if null then there's not previous state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        activityName = "Application Start";

        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        // Any exception while reading the intent is logged and reported to Firebase Crash but does
        // not stop startup; the invitation check below still runs.
        try {
            Intent fIntent = getIntent();
            String iAction = fIntent.getAction();
            Uri iUrlData = fIntent.getData();

            if (iUrlData != null) {
                appContext.deepLinkHost = iUrlData.getHost();

                if (iUrlData.getScheme() != null && iUrlData.getScheme().equalsIgnoreCase("sparkpeopletracker")) {
                    appContext.deepLinkPath = iUrlData.getPath().replace("/", "");
                } else {
                    appContext.deepLinkPath = iUrlData.toString();
                }
            }
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, TAG, e.toString());
            FirebaseCrash.report(e);
        }

        // Build GoogleApiClient with AppInvite API for receiving deep links
        mGoogleApiClient = new GoogleApiClient.Builder(MeldaVel.this)
                .addApi(AppInvite.API)
                .enableAutoManage(MeldaVel.this, this)
                .build();


        // Check for App Invite invitations and record any deep link they carry.
        boolean autoLaunchDeepLink = false;
        // With auto-launch off, the API does not open the link itself; the callback records it and
        // then continues to Splash.
        AppInvite.AppInviteApi.getInvitation(mGoogleApiClient, this, autoLaunchDeepLink)
                .setResultCallback(
                        new ResultCallback<AppInviteInvitationResult>() {
                            @Override
                            public void onResult(AppInviteInvitationResult result) {
                                Intent invIntent;
                                String deepLink, invitationId;
                                // Extract information from the intent
                                invIntent = result.getInvitationIntent();
                                // A result with no invitation intent skips straight to
                                // launchSplash, leaving any values taken from the launching intent
                                // in place.
                                if (invIntent != null) {
                                    deepLink = AppInviteReferral.getDeepLink(invIntent);
                                    invitationId = AppInviteReferral.getInvitationId(invIntent);

                                    // The event is logged only when the analytics instance exists;
                                    // the deep link is sent as the item id and the invitation id
                                    // under its own key.
                                    if (appContext.mFirebaseAnalytics != null) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("app_invitation_id", invitationId);
                                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, deepLink);
                                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "MeldaVel App Invite");
                                        appContext.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                                    }

                                    // Same host/path rule as the launching intent, so an
                                    // invitation link overwrites values stored earlier in
                                    // onCreate.
                                    Uri iUrlData = invIntent.getData();
                                    if (iUrlData != null) {
                                        appContext.deepLinkHost = iUrlData.getHost();

                                        if (iUrlData.getScheme().equalsIgnoreCase("sparkpeopletracker")) {
                                            appContext.deepLinkPath = iUrlData.getPath().replace("/", "");
                                        } else {
                                            appContext.deepLinkPath = iUrlData.toString();
                                        }
                                    }
                                }
                                // Reached whether or not an invitation was found, so startup never
                                // waits on a second event.
                                launchSplash();
                            }
                        });
    }

    /**
     * Guards against starting Splash twice, because both the invitation callback and
     * onConnectionFailed call launchSplash.
     */
    private boolean mSplashLaunched = false;

    private void launchSplash() {
        if (mSplashLaunched) {
            return;
        }
        mSplashLaunched = true;
        Intent intent = new Intent(MeldaVel.this, Splash.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Logs the failure and continues without invitation data, so the user is not left on this
        // screen.
        FirebaseCrash.logcat(Log.ERROR, TAG, "GoogleApiClient.OnConnectionFailedListener onConnectionFailed: " + connectionResult);
        launchSplash();
    }
}
