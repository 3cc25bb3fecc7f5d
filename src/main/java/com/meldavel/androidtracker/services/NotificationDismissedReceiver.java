/*
 * Reports a dismissed notification to the server. The receiver reads the prompt, detail and send
 * ids that SPGcmListenerService put on the notification's delete intent. It builds a handler
 * request with logtype=2, adds the standard query string from SPNetworkAsyncTask, and sends it in
 * the background.
 */
package com.meldavel.androidtracker.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.meldavel.androidtracker.extensions.SPNetworkAsyncTask;
import com.meldavel.androidtracker.extensions.SpApplication;

/**
 * NotificationDismissedReceiver is called when user dismiss the notification.
 * <p>
 * We are going to report the dismissal to the server
 * </p>
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The cast needs the application class to be SpApplication, or it throws
        // ClassCastException.
        SpApplication appContext = (SpApplication)context.getApplicationContext();

        Bundle extras = intent.getExtras();
        int notifiId = 0;
        int promptid = 0;
        long detailid = 0;
        long sendid = 0;

        // With no extras, every id stays 0 and the request is still sent with zeros.
        if (extras != null) {
            notifiId = extras.getInt("com.meldavel.androidtracker.Splash.notifiId", notifiId);
            promptid = extras.getInt("com.meldavel.androidtracker.Splash.promptid", promptid);
            detailid = extras.getLong("com.meldavel.androidtracker.Splash.detailid", detailid);
            sendid = extras.getLong("com.meldavel.androidtracker.Splash.sendid", sendid);
        }

        // For example, sendid 42, promptid 301 and detailid 7 give
        // "...&sendid=42&promptid=301&detailid=7&logtype=2&" followed by the standard query
        // string.
        String requestURL = "/iphone/iphone_handler2.asp?app_type=f&a=95&rformat=json&sendid=" + sendid +
                "&promptid=" + promptid + "&detailid=" + detailid + "&logtype=2&" +
                SPNetworkAsyncTask.getStandardQS(appContext, context);

        SPNetworkAsyncTask spNetworkTask = new SPNetworkAsyncTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // we don't need any response
            }
        };
        // send data to server in background
        spNetworkTask.execute(requestURL);
    }
}
