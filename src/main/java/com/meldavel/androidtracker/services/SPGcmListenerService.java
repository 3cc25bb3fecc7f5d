/*
 * Turns each GCM push into a status-bar notification. onMessageReceived hands the data bundle to
 * sendNotification. That method reads ids from the optional JSON payload and maps promptid to a
 * group id, an action label and a summary format. It then builds three pending intents: one opens
 * the message in Splash, one opens the notice list, and one reports dismissal through
 * NotificationDismissedReceiver. Each push is posted under its sendid. On API 23 and up, when more
 * than one active notification shares the group key, an inbox-style summary is also posted under
 * the group id.
 */
package com.meldavel.androidtracker.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.Splash;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SPGcmListenerService extends GcmListenerService {

    private static final String TAG = SPGcmListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");


        // Both branches are empty, so topic and direct messages take the same path.
        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.
        }

        sendNotification(data);
    }

    private void sendNotification(Bundle data) {
        String message = data.getString("message");
        String title = data.getString("title");
        String jsonPayload = data.getString("json_payload");

        int promptid = 0;
        long detailid = 0;
        long sendid = 0;

        String pageUserName = "";

        // If the payload is missing or empty, every id stays 0 and pageUserName stays empty.
        if (jsonPayload != null && !jsonPayload.isEmpty()) {
            try {
                JSONObject joResp = new JSONObject(jsonPayload);
                // Keys are read in order: promptid, detailid, username_page, sendid. A
                // JSONException, such as a non-numeric detailid, keeps the values read before it
                // and leaves the rest at their defaults, so sendid would stay 0.
                if (joResp.has("promptid"))
                    promptid = joResp.getInt("promptid");

                if (joResp.has("detailid"))
                    detailid = joResp.getInt("detailid");

                if (joResp.has("username_page")) {
                    pageUserName = joResp.getString("username_page");
                }

                if (joResp.has("sendid"))
                    sendid = joResp.getInt("sendid");

            } catch (JSONException e) {
            }
        }

        // notifiId names the group and its summary: all other prompts share 300, food prompts
        // 304 to 306 share 304, and 309 keeps its own id. Each push is posted under its sendid.
        int notifiId = 300;
        // food item notices share one notification id
        if (promptid == 304
                || promptid == 305
                || promptid == 306) {
            notifiId = 304;
        }

        if (promptid == 309)
            notifiId = promptid;

        // Only food prompts 304 to 306 set this to false. Any prompt not listed below keeps the
        // label "View", both action buttons and an empty summary format.
        boolean bActionViewAll = true;
        String actionTitle = "View";

        // A format whose %d is later filled with the number of grouped notifications. It stays
        // empty for 302, the food prompts and unlisted prompts, and those summaries then get no
        // summary line.
        String summaryText = "";
        if (promptid == 300) {
            actionTitle = "View Profile";
            bActionViewAll = true;
            summaryText = "%d comments on profile";
        }
        else if (promptid == 301) {
            actionTitle = "View Blog";
            bActionViewAll = true;
            summaryText = "%d comments on blog";
        }
        else if (promptid == 302) {
            actionTitle = "View Friend";
            bActionViewAll = true;
        }
        else if (promptid == 303) {
            actionTitle = "View Chat";
            bActionViewAll = true;
            summaryText = "%d comments on chat";
        }
        else if (promptid == 307) {
            actionTitle = "View Photo";
            bActionViewAll = true;
            summaryText = "%d comments on photo";
        }
        else if (promptid == 308) {
            actionTitle = "View Activity Feed";
            bActionViewAll = true;
            summaryText = "%d comments on feed";
        }
        else if (promptid == 304
                || promptid == 305
                || promptid == 306) {
            actionTitle = "View Food Log";
            bActionViewAll = false;
        }
        else if (promptid == 309) {
            actionTitle = "View Response";
            bActionViewAll = true;
            summaryText = "%d coach responses";
        }

        // build up notification key
        String notifiKey = "com.meldavel.notification." + notifiId;

        // Splash gets promptid both as notifyType and as promptid. CLEAR_TOP reuses a Splash
        // instance already on the back stack.
        Intent intent = new Intent(this, Splash.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.meldavel.androidtracker.Splash.notifyType", promptid);
        intent.putExtra("com.meldavel.androidtracker.Splash.promptid", promptid);
        intent.putExtra("com.meldavel.androidtracker.Splash.detailid", detailid);
        intent.putExtra("com.meldavel.androidtracker.Splash.sendid", sendid);
        intent.putExtra("com.meldavel.androidtracker.Splash.notifiId", notifiId);
        // The page username is passed only for prompt 302.
        if (promptid == 302) {
            intent.putExtra("com.meldavel.androidtracker.Splash.username_page", pageUserName);
        }

        // intent that opens the notification listing
        Intent intentNotifyList = new Intent(this, Splash.class);
        intentNotifyList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // notifyType 2 marks this intent as the notice list, as opposed to the message intent,
        // which uses the promptid.
        intentNotifyList.putExtra("com.meldavel.androidtracker.Splash.notifyType", 2);
        intentNotifyList.putExtra("com.meldavel.androidtracker.Splash.promptid", promptid);
        intentNotifyList.putExtra("com.meldavel.androidtracker.Splash.notifiId", notifiId);
        intentNotifyList.putExtra("com.meldavel.androidtracker.Splash.detailid", detailid);
        intentNotifyList.putExtra("com.meldavel.androidtracker.Splash.sendid", sendid);

        // if user dismisses the notification, report it to the server
        Intent intentDismiss = new Intent(this, NotificationDismissedReceiver.class);
        // These keys match the ones NotificationDismissedReceiver reads back. That receiver does
        // not use notifiId in its request.
        intentDismiss.putExtra("com.meldavel.androidtracker.Splash.promptid", promptid);
        intentDismiss.putExtra("com.meldavel.androidtracker.Splash.notifiId", notifiId);
        intentDismiss.putExtra("com.meldavel.androidtracker.Splash.detailid", detailid);
        intentDismiss.putExtra("com.meldavel.androidtracker.Splash.sendid", sendid);

        // Using sendid as the request code keeps one PendingIntent per push, so each opens its own
        // message; the summary takes the newest one's.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) sendid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The fixed request code 2 gives every push one shared list PendingIntent.
        // FLAG_UPDATE_CURRENT overwrites its extras with the latest push's ids.
        PendingIntent piNotifyList = PendingIntent.getActivity(this, 2, intentNotifyList, PendingIntent.FLAG_UPDATE_CURRENT);
        // One per push as well, so a=95 logs the push that was dismissed.
        PendingIntent piDismiss = PendingIntent.getBroadcast(this, (int) sendid, intentDismiss, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // this is the detail message of the notification
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        // The expanded view shows the full message, and the collapsed view shows the same text as
        // content text.
        bigText.bigText(message);

        // this is compat library
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setStyle(bigText)
                .setContentIntent(pendingIntent)
                .setGroup(notifiKey)
                .setDeleteIntent(piDismiss);

        // Food prompts get no action buttons, but tapping the body still opens the message through
        // the content intent.
        if (bActionViewAll) {
            notificationBuilder
                    .addAction(0, actionTitle, pendingIntent)
                    .addAction(0, "View all notices", piNotifyList);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // The long sendid is cast to int for the id. Pushes without a sendid all post under id 0,
        // so each one replaces the previous one.
        notificationManager.notify((int) sendid, notificationBuilder.build());

    /*
    Will need to make sure there are more than one active notification with the same group key in order to group
    the message.
     */
        if (Build.VERSION.SDK_INT >= 23) {
            // we only need this group notification if the OS supports it.
            NotificationManager notificationManagerSys = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // getActiveNotifications exists from API 23, which is why the version check is there.
            // If the manager or the list is null, only the single notification posted above
            // remains.
            if (notificationManagerSys == null || notificationManagerSys.getActiveNotifications() == null)
                return;

            ArrayList<StatusBarNotification> groupedNotifications = new ArrayList<StatusBarNotification>();

            // find the proper group
            if (notificationManagerSys.getActiveNotifications().length > 0) {
                StatusBarNotification[] activeNotificationList = notificationManagerSys.getActiveNotifications();
                if (activeNotificationList != null) {
                    for (StatusBarNotification notification : activeNotificationList) {
                        // Only notifications carrying this push's group key are considered, so
                        // notifications of other prompt groups are never summarised together.
                        if (notifiKey != null && notifiKey.equals(notification.getNotification().getGroup())) {
                            // Only notifications in this group with an id other than notifiId are
                            // collected, so the summary is left out.
                            if (notification.getId() != notifiId)
                                groupedNotifications.add(notification);
                        }
                    }
                }
            }

            // A summary needs at least two children. The first push of prompt 301 shows alone. A
            // second one gives two children and a summary reading "2 comments on blog".
            if (groupedNotifications != null && groupedNotifications.size() > 1) {
                // add main group notification as well
                NotificationCompat.Builder groupNotifiBuilder = new NotificationCompat.Builder(this);
                // add group notification
                groupNotifiBuilder.setContentTitle(title)
                        .setContentText(message);

                // The summary shares the newest push's delete intent, so dismissing the summary
                // reports that push's sendid.
                groupNotifiBuilder.setSmallIcon(R.mipmap.ic_launcher)
                        .setSound(defaultSoundUri)
                        .setDeleteIntent(piDismiss);

                if (bActionViewAll) {
                    groupNotifiBuilder
                            .addAction(0, actionTitle, pendingIntent)
                            .addAction(0, "View all notices", piNotifyList);
                }

                groupNotifiBuilder.setGroup(notifiKey)
                        .setGroupSummary(true);

                // Only the summary gets high priority. The single notifications keep the builder
                // default.
                groupNotifiBuilder.setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH);

                NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();

                String stackNotificationLine;
                for (StatusBarNotification notification : groupedNotifications) {
                    // "android.text" is the extra that setContentText fills, so each inbox line is
                    // one push's message. Children without it add no line but still count toward
                    // the summary number.
                    stackNotificationLine = (String) notification.getNotification().extras.get("android.text");
                    if (stackNotificationLine != null)
                        inbox.addLine(stackNotificationLine);
                }

                if (!summaryText.isEmpty()) {
                    inbox.setSummaryText(String.format(summaryText, groupedNotifications.size()));
                }

                groupNotifiBuilder.setStyle(inbox);
                groupNotifiBuilder.setContentIntent(pendingIntent);

                Notification notifi = groupNotifiBuilder.build();
                // DEFAULT_ALL applies the default sound, vibration and lights to the summary in
                // addition to the sound set on the builder.
                notifi.defaults = Notification.DEFAULT_ALL;
                // Posting with notifiId replaces the group's last summary.
                notificationManager.notify(notifiId, notifi);
            }
        }
    }
}
