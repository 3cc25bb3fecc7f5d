package com.meldavel.androidtracker.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;

import java.util.UUID;

/**
 * Registers this install for push messages: sends its key to the server (a=94), then broadcasts
 * "registrationComplete" locally, on which the waiting screens close their progress dialog. No GCM
 * token service is available (FirebaseInstanceId needs a FirebaseApp, which is not set up), so the
 * key is an id made once per install and kept in the PUSHINFO prefs.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getSimpleName();
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences prefs = getSharedPreferences("PUSHINFO", MODE_PRIVATE);
        String userKey = prefs.getString("USERKEY", "");
        if (userKey.isEmpty()) {
            userKey = UUID.randomUUID().toString();
            prefs.edit().putString("USERKEY", userKey).commit();
        }

        SpApplication appContext = (SpApplication) getApplicationContext();
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=94&rformat=json&userkey=" + userKey;
        requestURL += "&" + SPNetworkAsyncTask.getStandardQS(appContext, this);
        try {
            // This runs on the service's worker thread, so it can wait for the reply here.
            String result = new SPNetworkAsyncTask().execute(requestURL).get();
            Log.d(TAG, "push key registration: " + result);
        } catch (Exception e) {
            Log.e(TAG, "push key registration failed: " + e.toString());
        }

        // Sent whatever the reply, so no screen waits on a dialog that never closes.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(REGISTRATION_COMPLETE));
    }
}
