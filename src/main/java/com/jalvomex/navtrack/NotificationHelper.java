/*
 * Builds Notification objects for the app's events: a standard message, new messages, reminders,
 * meeting invites, meeting reminders and appointment cancellations. Most of them use the app name
 * as title and the default notification sound, and open a given screen through a PendingIntent
 * that clears the existing task. The fixed id constants let callers post and cancel these
 * notifications by id. getNotificationId hands out increasing ids from a shared counter. The
 * cancellation notification uses one as its PendingIntent request code.
 */
package com.jalvomex.navtrack;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.jalvomex.navtrack.controller.AppointmentCancelledDetailsActivity;
import com.jalvomex.navtrack.controller.MainMenuActivity;
import com.jalvomex.navtrack.controller.MessagesActivity;
import com.jalvomex.navtrack.controller.ReminderActivity;
import com.jalvomex.navtrack.controller.ViewMeetingsActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NotificationHelper {
	
	/**
	 * Counter behind getNotificationId; the first call returns 201.
	 */
	private static int notificationId = 200;
	
	public static final int STANDARD_NOTIFICATION_ID = 100;
	public static final int MESSAGES_RECEIVED_NOTIFICATION_ID = 101;
	public static final int REMINDER_RECEIVED_NOTIFICATION_ID = 102;
	public static final int MEETING_INVITE_NOTIFICATION_ID = 103;
	public static final int MEETING_REMINDER_NOTIFICATION_ID = 104;
	
	/**
	 * Increments the shared counter and returns it, stepping over 100, which the counter can reach
	 * only after it wraps past Integer.MAX_VALUE.
	 */
	public static int getNotificationId() {
		notificationId++;
		if(notificationId == 100) {
			notificationId++;
		}
		return notificationId;
	}
	
	public static Notification standardNotification(final Context context, final CharSequence text) {
		return standardNotification(context, text, MainMenuActivity.class);
	}
	
	/**
	 * CLEAR_TASK together with NEW_TASK opens the activity as the root of a fresh task;
	 * FLAG_CANCEL_CURRENT with request code 0 replaces an earlier pending intent for the same
	 * activity.
	 */
	public static Notification standardNotification(final Context context, final CharSequence text, Class activity) {
		final CharSequence contentTitle 	= context.getText(R.string.app_name);
		
		final Intent notificationIntent = new Intent(context.getApplicationContext(), activity);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		return new Notification.Builder(context.getApplicationContext())
        .setContentTitle(contentTitle)
        .setContentText(text)
        .setSmallIcon(R.drawable.notification_logo)
        .setContentIntent(contentIntent)
        .getNotification();
	}
	
	public static Notification messagesReceievedNotification(final Context context) {
		final CharSequence contentTitle 	= context.getText(R.string.app_name);
		final CharSequence text         	= context.getText(R.string.new_messages_received);
		// The default notification sound is attached to each notification except the standard one.
		final Uri notificationSound 			= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		// Intent opening the messages screen
		final Intent notificationIntent = new Intent(context.getApplicationContext(), MessagesActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		return new Notification.Builder(context.getApplicationContext())
        .setContentTitle(contentTitle)
        .setContentText(text)
        .setSmallIcon(R.drawable.ic_chat_white_48dp)
        .setContentIntent(contentIntent)
        .setSound(notificationSound)
        .getNotification();
	}
	
	public static Notification reminderReceievedNotification(final Context context) {
		final CharSequence contentTitle 	= context.getText(R.string.app_name);
		final CharSequence text         	= context.getText(R.string.reminder_received);
		final Uri notificationSound 			= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		// Intent opening the reminders screen
		final Intent notificationIntent = new Intent(context.getApplicationContext(), ReminderActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		return new Notification.Builder(context.getApplicationContext())
        .setContentTitle(contentTitle)
        .setContentText(text)
        .setSmallIcon(R.drawable.ic_chat_white_48dp)
        .setContentIntent(contentIntent)
        .setSound(notificationSound)
        .getNotification();
	}
	
	public static Notification meetingInviteNotification(final Context context) {
		final CharSequence contentTitle 	= context.getText(R.string.app_name);
		final CharSequence text         	= context.getText(R.string.new_meeting_invite);
		final Uri notificationSound 			= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		// Intent opening the meetings screen
		final Intent notificationIntent = new Intent(context.getApplicationContext(), ViewMeetingsActivity.class);
		// Unlike the other builders, this intent also carries FLAG_ACTIVITY_CLEAR_TOP.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		return new Notification.Builder(context.getApplicationContext())
        .setContentTitle(contentTitle)
        .setContentText(text)
        .setSmallIcon(R.drawable.ic_people_white_48dp)
        .setContentIntent(contentIntent)
        .setSound(notificationSound)
        .getNotification();
	}
	
	/**
	 * No content intent is set here, so tapping a meeting reminder opens no screen.
	 */
	public static Notification meetingReminderNotification(final Context context, final CharSequence text) {
		final CharSequence contentTitle 	= context.getText(R.string.app_name);
		final Uri notificationSound 			= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		return new Notification.Builder(context.getApplicationContext())
        .setContentTitle(contentTitle)
        .setContentText(text)
        .setSmallIcon(R.drawable.ic_people_white_48dp)
        .setSound(notificationSound)
        .getNotification();
	}
	
	
	/**
	 * Builds the cancellation notification and packs the appointment details into the intent
	 * extras read by the cancelled-details screen.
	 */
	@SuppressLint("SimpleDateFormat")
	public static Notification appointmentCancellationNotification(final Context context,
			Long apptSetupHistoryId, boolean isRepeating, String proFirstName, String proLastName,
			String comment, String timeFrom, String timeTo, Date date) {
		
		String message = getDisplayStringForAppointmentCancellation(isRepeating, proFirstName, proLastName, timeFrom, date);
		
		// Create intent
		final Intent notificationIntent = new Intent(context, AppointmentCancelledDetailsActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		notificationIntent.putExtra("appointmentSetupHistoryId", apptSetupHistoryId);
		notificationIntent.putExtra("clientFirstName", proFirstName);
		notificationIntent.putExtra("clientLastName", proLastName);
		notificationIntent.putExtra("comment", comment);
		notificationIntent.putExtra("isRepeating", isRepeating);
		// Times and date are added only for a one-off appointment; date must be non-null then,
		// because date.getTime() is called.
		if(!isRepeating) {
			notificationIntent.putExtra("timeFrom", timeFrom);
			notificationIntent.putExtra("timeTo", timeTo);
			notificationIntent.putExtra("date", date.getTime());
		}
		
		// Set up intent
		PendingIntent contentIntent = PendingIntent.getActivity(context, getNotificationId(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// Set up notification
		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// The pending intent gets a fresh request code from getNotificationId, so
		// FLAG_CANCEL_CURRENT does not cancel earlier cancellation notifications or their extras;
		// auto-cancel removes the notification when tapped.
		NotificationCompat.Builder notificationBuilder =
        new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.ic_stat_flatnotification96_2_01)
        .setContentTitle(context.getText(R.string.appointment_cancelled_exclamation_mark))
        .setContentText(message)
        .setSound(defaultSoundUri)
        .setContentIntent(contentIntent)
        .setAutoCancel(true);
		
		// Return notification
		return notificationBuilder.build();
	}
	
	/**
	 * A repeating appointment shows only "First Last"; a one-off appointment adds " @ " and the
	 * start time set on the given day.
	 */
	@SuppressLint("SimpleDateFormat")
	private static String getDisplayStringForAppointmentCancellation(boolean isRepeating,
			String proFirstName, String proLastName, String timeFrom, Date date) {
		
		// Get display string
		String displayStr = null;
		if(isRepeating) {
			displayStr = proFirstName + " " + proLastName;
		}
		else {
			// timeFrom must be in "H:mm" form, for example "14:30", which gives hours 14 and
			// minutes 30; other forms throw.
			String[] parts = timeFrom.split(":");
			int hours = Integer.parseInt(parts[0]);
			int mins = Integer.parseInt(parts[1]);
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.set(Calendar.HOUR_OF_DAY, hours);
			cal.set(Calendar.MINUTE, mins);
			// The pattern uses the default locale and a 12-hour clock, so 14:30 is shown as "02:30
			// PM" followed by the month, day and year of date.
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a MMM dd, yyyy");
			displayStr = proFirstName + " " + proLastName + " @ " + sdf.format(cal.getTime());
		}
		
		// Return
		return displayStr;
	}
	
	
}
