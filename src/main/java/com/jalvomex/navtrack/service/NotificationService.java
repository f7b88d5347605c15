/*
 * Handles each queued intent on the IntentService worker thread. When the intent's notification-id
 * extra equals MEETING_REMINDER_NOTIFICATION_ID, it posts a meeting reminder whose text comes from
 * the notificationText extra; any other id does nothing.
 */
package com.jalvomex.navtrack.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalvomex.navtrack.NotificationHelper;

public class NotificationService extends IntentService {
    private static final String LOGTAG = NotificationService.class.getSimpleName();

    public NotificationService() {
        super(NotificationService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(LOGTAG, "onHandleIntent");

        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // A missing extra yields -1, which falls to the default branch, so nothing is posted.
        int notificationId = intent.getIntExtra("com.titantech.navtrack.notification", -1);
        String notificationText = intent.getStringExtra("com.titantech.navtrack.notificationText");
        switch (notificationId) {
            case NotificationHelper.MEETING_REMINDER_NOTIFICATION_ID:
                // Reminders use the fixed base ID, so each new reminder replaces the previous one.
                notificationManager.notify(NotificationHelper.MEETING_REMINDER_NOTIFICATION_ID, NotificationHelper.meetingReminderNotification(getApplicationContext(), notificationText));
                break;
            default:
                break;
        }
    }
}
