/*
 * Shows one stored meeting's details and lets the user accept or decline an invitation, or join
 * when there is no invite, then schedules the device alarms that follow from taking part. onCreate
 * loads the meeting from MeetingDAO by the id extra and wires the buttons, and onResume fills the
 * text views from that meeting. A button click hides the buttons and, if connected, starts one of
 * three AsyncTasks that call ServerUtil off the main thread and, on a JSON reply whose success is
 * true, record the outcome in MeetingDAO. Accepting or joining then sets tracking and reminder
 * alarms and opens MeetingActivity, while declining returns to ViewMeetingsActivity.
 */
package com.jalvomex.navtrack.controller;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvomex.navtrack.AlertHelper;
import com.jalvomex.navtrack.AppConstants;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.MenuFontCreator;
import com.jalvomex.navtrack.NotificationHelper;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.service.NotificationService;
import com.jalvomex.navtrack.service.TrackingScheduleProcess;
import com.jalvomex.navtrack.sqlite.MeetingDAO;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;
import com.jalvomex.navtrack.valueobject.NavTrackAddress;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;
import com.jalvomex.navtrack.valueobject.NavTrackMeeting;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class JoinMeetingActivity extends Activity{

	private static final String LOGTAG = JoinMeetingActivity.class.getSimpleName();
	private Button acceptButton;
	private Button declineButton;
	/**
	 * Id of the shown meeting, read once in onCreate; the tasks send it to the server, store the
	 * outcome under it and pass it on to MeetingActivity.
	 */
	private Long meetingId;
	/**
	 * Meeting loaded in onCreate and not reloaded afterwards, so onResume and the alarm setters
	 * all work from this same snapshot.
	 */
	NavTrackMeeting meeting;
	/**
	 * Opened with MODE_MULTI_PROCESS so the "organization" value read by the tasks reflects writes
	 * made by other processes of the app.
	 */
	private SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_join_meeting);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Title is the track_ensure text followed by the active subscription name in parentheses.
		String title = getText(R.string.track_ensure) + " ("+new SubscriptionDAO().getInstance(this).getActiveName() +")";
		setTitle(MenuFontCreator.createText(this, title));

		sharedPreferences = this.getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);

		Intent i = getIntent();
		// Uses the same extra key that the accept and join tasks put when they open
		// MeetingActivity.
		meetingId = i.getExtras().getLong("com.titantech.navtrack.meeting");
		meeting = new MeetingDAO().getInstance(this).getMeeting(meetingId);

		acceptButton = (Button)findViewById(R.id.accept_button);
		acceptButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both buttons are hidden before any request so a second tap cannot start a second
				// task; onPostExecute shows them again.
				acceptButton.setVisibility(View.GONE);
				declineButton.setVisibility(View.GONE);
				if (ServerUtil.isConnected(JoinMeetingActivity.this)){
					// A meeting with an invite id is answered through the accept call, which sends
					// a timestamp; without one the join call is used, which sends none.
					if (meeting.getInviteId() != null)
						new HttpAcceptMeetingTask().execute();
					else
						new HttpJoinMeetingTask().execute();
				}
				else
					AlertHelper.notConnectedAlert(JoinMeetingActivity.this).show();
			}
		});

		declineButton = (Button)findViewById(R.id.decline_button);
		declineButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				acceptButton.setVisibility(View.GONE);
				declineButton.setVisibility(View.GONE);

				if (ServerUtil.isConnected(JoinMeetingActivity.this))
					new HttpDeclineMeetingTask().execute();
				else
					AlertHelper.notConnectedAlert(JoinMeetingActivity.this).show();
			}
		});

		// Answering makes no sense once the meeting is over, so the button row is hidden when the
		// status is cancelled or finished or the end time is already past, e.g. a meeting that
		// ended at 09:00 viewed at 09:05.
		if (meeting.getStatus().equals("cancelled") || meeting.getStatus().equals("finished") || meeting.getEndTime().before(new Date()))
			findViewById(R.id.meeting_buttons).setVisibility(View.GONE);

		// Two typefaces are loaded from assets: bold for the subject, labels and buttons, regular
		// for the values.
		Typeface regularTF = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf");
		Typeface boldTF = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf");

		((TextView)findViewById(R.id.meeting_subject)).setTypeface(boldTF);
		((TextView)findViewById(R.id.status_label)).setTypeface(boldTF);
		((TextView)findViewById(R.id.status)).setTypeface(regularTF);
		((TextView)findViewById(R.id.start_time_label)).setTypeface(boldTF);
		((TextView)findViewById(R.id.start_time)).setTypeface(regularTF);
		((TextView)findViewById(R.id.end_time_label)).setTypeface(boldTF);
		((TextView)findViewById(R.id.end_time)).setTypeface(regularTF);
		((TextView)findViewById(R.id.location_label)).setTypeface(boldTF);
		((TextView)findViewById(R.id.location)).setTypeface(regularTF);
		((TextView)findViewById(R.id.location_sharing_mode_label)).setTypeface(boldTF);
		((TextView)findViewById(R.id.location_sharing_mode)).setTypeface(regularTF);
		((TextView)findViewById(R.id.start_sharing_location_label)).setTypeface(boldTF);
		((TextView)findViewById(R.id.start_sharing_location)).setTypeface(regularTF);

		acceptButton.setTypeface(boldTF);
		declineButton.setTypeface(boldTF);
	}

	@Override
	protected void onResume() {

		super.onResume();

		((TextView)findViewById(R.id.meeting_subject)).setText(meeting.getSubject());
		((TextView)findViewById(R.id.status)).setText(meeting.getStatus());
		((TextView)findViewById(R.id.start_time)).setText(AppConstants.MEETING_TIME_FORMAT.format(meeting.getStartTime()));
		((TextView)findViewById(R.id.end_time)).setText(AppConstants.MEETING_TIME_FORMAT.format(meeting.getEndTime()));

		String locationString;

		// A meeting with no location id or no address is shown as taking place at the device's
		// location.
		if (meeting.getLocationId() != null && meeting.getAddress() != null){
			NavTrackAddress address = meeting.getAddress();
			String postalCode = "";

			if (address.getPostalCode() != null)
				postalCode = " "+address.getPostalCode();

			// Builds two lines: the first address line, then "city, region" with the postal code
			// appended after a space only when one is set.
			locationString = address.getAddressLine1()+"\n"+address.getCity()+", "+address.getRegion()+postalCode;
		}
		else
			locationString = getText(R.string.location_device).toString();

		((TextView)findViewById(R.id.location)).setText(locationString);

		String locationSharingModeString;

		// Only "restricted" and "see-host" get their own text; any other mode value falls through
		// to the see-all text.
		if (meeting.getLocationSharingMode().equals("restricted"))
			locationSharingModeString = getText(R.string.location_sharing_mode_restricted).toString();
		else if (meeting.getLocationSharingMode().equals("see-host"))
			locationSharingModeString = getText(R.string.location_sharing_mode_see_host).toString();
		else
			locationSharingModeString = getText(R.string.location_sharing_mode_see_all).toString();

		((TextView)findViewById(R.id.location_sharing_mode)).setText(locationSharingModeString);

		// E.g. a value of 15 gives "15 " followed by the minutes_before_meeting_start text.
		String startSharingLocationString = meeting.getShareLocationMinutesBeforeStart() + " "+getText(R.string.minutes_before_meeting_start).toString();

		((TextView)findViewById(R.id.start_sharing_location)).setText(startSharingLocationString);

		// Without an invite there is nothing to decline, so only one button remains and it is
		// relabelled as join; its click handler picks the join task for the same reason.
		if (meeting.getInviteId() == null){
			declineButton.setVisibility(View.GONE);
			acceptButton.setText(getText(R.string.join_meeting));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is handled here; every other item is passed to the superclass, whose return value
		// is reported.
		boolean handled = true;
		switch (item.getItemId()) {

		case android.R.id.home:
			Intent i = new Intent(this, ViewMeetingsActivity.class);
			startActivity(i);
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);

		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		// Back, like the home button, always opens the meeting list and finishes this screen
		// instead of returning to whatever opened it.
		Intent i = new Intent(this, ViewMeetingsActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * Schedules two TrackingScheduleProcess service calls for this meeting: one carrying the
	 * startTracking flag before the start, one carrying the stopTracking flag at the end time.
	 */
	private void setStartAndStopSharingLocationAlarms(NavTrackMeeting meeting){
		// set an alarm to tell the app to send its location to the server x minutes before the start of the meeting
		Intent intent = new Intent(this, TrackingScheduleProcess.class);
		intent.putExtra("com.titantech.navtrack.startTracking", true);
		intent.putExtra("com.titantech.navtrack.meeting", meeting.getMeetingId());

		// must set a different request code for each pending intent in order to get a unique pending intent
		// the start tracking alarm uses meeting id + 10,000 and the stop tracking alarm uses meeting id + 20,000
		int requestCode = meeting.getMeetingId().intValue()+AppConstants.REQUEST_CODE_START_TRACKING_ALARM_FOR_MEETING;
		// With FLAG_UPDATE_CURRENT an existing pending intent for the same request code has its
		// extras replaced, and AlarmManager.set with an equal pending intent replaces the earlier
		// alarm, so accepting the same meeting again reschedules instead of adding alarms.
		PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar cal = Calendar.getInstance();
		cal.setTime(meeting.getStartTime());
		// Moves the start back by the lead time, e.g. a 14:00 start with 15 minutes before gives
		// an alarm at 13:45.
		cal.add(Calendar.MINUTE, -meeting.getShareLocationMinutesBeforeStart().intValue());

		// RTC_WAKEUP, so location sharing starts on time even while the device sleeps
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);

		Intent stopTrackingIntent = new Intent(this, TrackingScheduleProcess.class);
		stopTrackingIntent.putExtra("com.titantech.navtrack.stopTracking", true);
		stopTrackingIntent.putExtra("com.titantech.navtrack.meeting", meeting.getMeetingId());

		requestCode = meeting.getMeetingId().intValue()+AppConstants.REQUEST_CODE_STOP_TRACKING_ALARM_FOR_MEETING;
		pendingIntent = PendingIntent.getService(this, requestCode, stopTrackingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The calendar is reused, so it is reset to the end time before the stop alarm is read
		// from it.
		cal.setTime(meeting.getEndTime());
		alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);

	}


	/**
	 * Answers an invitation with accept; doInBackground runs on a worker thread and onPostExecute
	 * on the main thread, where the activity's views and DAO are used.
	 */
	private class HttpAcceptMeetingTask extends AsyncTask<Void, Void, String>
	{
		private Date time;
		@Override
		protected String doInBackground(Void... params) {
			Log.d(LOGTAG, "HttpAcceptMeetingTask");
			// The same timestamp is sent to the server and later stored locally by acceptMeeting,
			// so both sides record one moment.
			time = new Date();

			NavTrackDevice device = DeviceUtil.getDeviceInfo(JoinMeetingActivity.this);
			// The "organization" preference is sent as the pin; it is null when that preference
			// was never saved.
			String pin = sharedPreferences.getString("organization", null);

			return ServerUtil.acceptMeetingInvite(pin, device, String.valueOf(meetingId), String.valueOf(time.getTime()));
		}

		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			// A null reply shows no toast and only restores the buttons; a reply that is not valid
			// JSON reaches the catch and shows the error toast.
			if (result != null){
				try {
					JSONObject resultJson = new JSONObject(result);
					boolean success = resultJson.optBoolean("success", false);
					if (success){
						MeetingDAO meetingDAO = new MeetingDAO().getInstance(JoinMeetingActivity.this);
						meetingDAO.acceptMeeting(meetingId, time);

						Log.d(LOGTAG, "meeting accepted succesfully. meetingId="+String.valueOf(meetingId) + " @ "+time.toString());

						// Alarms are set only after the local record is updated, and only on
						// success, so a failed accept leaves no alarms behind.
						setStartAndStopSharingLocationAlarms(meeting);
						setReminderAlarms(meeting);

						Intent i = new Intent(JoinMeetingActivity.this, MeetingActivity.class);
						i.putExtra("com.titantech.navtrack.meeting", meetingId);
						startActivity(i);
						finish();
					}
					else
						Toast.makeText(JoinMeetingActivity.this, getText(R.string.error), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(JoinMeetingActivity.this, getText(R.string.error), Toast.LENGTH_LONG).show();
				}
			}

			// Reached on every path, including after finish(), so a failed or null reply leaves
			// the buttons usable for another try.
			acceptButton.setVisibility(View.VISIBLE);
			declineButton.setVisibility(View.VISIBLE);
		}	
	}

	/**
	 * Same flow as the accept task but calls declineMeetingInvite, stores the decline with its
	 * timestamp and returns to the meeting list; no alarms are set.
	 */
	private class HttpDeclineMeetingTask extends AsyncTask<Void, Void, String>
	{
		private Date time;
		@Override
		protected String doInBackground(Void... params) {
			Log.d(LOGTAG, "HttpDeclineMeetingTask");
			time = new Date();

			NavTrackDevice device = DeviceUtil.getDeviceInfo(JoinMeetingActivity.this);
			String pin = sharedPreferences.getString("organization", null);

			return ServerUtil.declineMeetingInvite(pin, device, String.valueOf(meetingId), String.valueOf(time.getTime()));
		}

		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			if (result != null){
				try {
					JSONObject resultJson = new JSONObject(result);
					boolean success = resultJson.optBoolean("success", false);
					if (success){
						MeetingDAO meetingDAO = new MeetingDAO().getInstance(JoinMeetingActivity.this);
						meetingDAO.declineMeeting(meetingId, time);

						Intent i = new Intent(JoinMeetingActivity.this, ViewMeetingsActivity.class);
						startActivity(i);
						finish();
					}
					else
						Toast.makeText(JoinMeetingActivity.this, getText(R.string.error), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(JoinMeetingActivity.this, getText(R.string.error), Toast.LENGTH_LONG).show();
				}
			}

			acceptButton.setVisibility(View.VISIBLE);
			declineButton.setVisibility(View.VISIBLE);
		}	
	}

	/**
	 * Joins a meeting without an invite; on success the meeting is stored as accepted with the
	 * local time taken here, then alarms are set as for an accepted invite.
	 */
	private class HttpJoinMeetingTask extends AsyncTask<Void, Void, String>
	{
		private Date time;
		@Override
		protected String doInBackground(Void... params) {
			Log.d(LOGTAG, "HttpDeclineMeetingTask");
			time = new Date();

			NavTrackDevice device = DeviceUtil.getDeviceInfo(JoinMeetingActivity.this);
			String pin = sharedPreferences.getString("organization", null);

			// Unlike accept and decline, no timestamp is sent to the server.
			return ServerUtil.joinMeeting(pin, device, String.valueOf(meetingId));
		}

		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			if (result != null){
				try {
					JSONObject resultJson = new JSONObject(result);
					boolean success = resultJson.optBoolean("success", false);
					if (success){
						new MeetingDAO().getInstance(JoinMeetingActivity.this).acceptMeeting(meetingId, time);

						setStartAndStopSharingLocationAlarms(meeting);
						setReminderAlarms(meeting);

						Intent i = new Intent(JoinMeetingActivity.this, MeetingActivity.class);
						i.putExtra("com.titantech.navtrack.meeting", meetingId);
						startActivity(i);
						finish();
					}
					else
						Toast.makeText(JoinMeetingActivity.this, getText(R.string.error), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(JoinMeetingActivity.this, getText(R.string.error), Toast.LENGTH_LONG).show();
				}
			}

			// Only the accept button is restored, since the decline button stays hidden for
			// meetings without an invite.
			acceptButton.setVisibility(View.VISIBLE);
		}	
	}

	/**
	 * Sets up to four NotificationService alarms, one per reminder option enabled on the meeting,
	 * each with its own request-code base plus the meeting id so the pending intents stay
	 * distinct.
	 */
	private void setReminderAlarms(NavTrackMeeting meeting) {

		// One intent is reused for all reminders; each pending intent is created right after its
		// notificationText is put, so each alarm keeps the text set for it.
		Intent intent = new Intent(this, NotificationService.class);
		intent.putExtra("com.titantech.navtrack.notification", NotificationHelper.MEETING_REMINDER_NOTIFICATION_ID);

		Calendar cal = Calendar.getInstance();
		// The calendar is shared by the reminder blocks, so each later block sets the start time
		// again before shifting it.
		cal.setTime(meeting.getStartTime());

		// 30 minute reminder
		if (meeting.getReminderHalfHour()){
			String time = AppConstants.TIME_FORMAT.format(meeting.getStartTime());
			String notificationText = getText(R.string.meeting) + " \"" +meeting.getSubject()+"\" "+ getText(R.string.starts_in_30_minutes).toString()+" ("+time+")";
			intent.putExtra("com.titantech.navtrack.notificationText", notificationText);

			// must set a different request code for each pending intent in order to get a unique pending intent
			// reminder half hour - request code = 30000 + meeting id   (e.g for meeting id 200 the request code is 30000 + 200 = 30200)
			int requestCode = AppConstants.REQUEST_CODE_HALF_HOUR_REMINDER_NOTIFICATION + meeting.getMeetingId().intValue();
			// The existing comment's example holds only if
			// REQUEST_CODE_HALF_HOUR_REMINDER_NOTIFICATION equals 30000; the code just adds the
			// constant and the id.
			PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			cal.add(Calendar.MINUTE, -30);

			// a reminder whose time has already passed is not set, as it would fire at once
			AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
			if (cal.getTimeInMillis() > System.currentTimeMillis())
				alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
		}

		// 1 hour reminder
		if (meeting.getReminderOneHour()){
			String time = AppConstants.TIME_FORMAT.format(meeting.getStartTime());
			String notificationText = getText(R.string.meeting) + " \"" +meeting.getSubject()+"\" "+ getText(R.string.starts_in_one_hour).toString()+" ("+time+")";
			intent.putExtra("com.titantech.navtrack.notificationText", notificationText);

			int requestCode = AppConstants.REQUEST_CODE_ONE_HOUR_REMINDER_NOTIFICATION + meeting.getMeetingId().intValue();
			PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Resets to the start because the half-hour block may already have moved the calendar
			// back 30 minutes.
			cal.setTime(meeting.getStartTime());
			cal.add(Calendar.HOUR_OF_DAY, -1);

			AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
			if (cal.getTimeInMillis() > System.currentTimeMillis())
				alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
		}

		// 2 hour reminder
		if (meeting.getReminderTwoHours()){
			String time = AppConstants.TIME_FORMAT.format(meeting.getStartTime());
			String notificationText = getText(R.string.meeting) + " \"" +meeting.getSubject()+"\" "+ getText(R.string.starts_in_two_hours).toString()+" ("+time+")";
			intent.putExtra("com.titantech.navtrack.notificationText", notificationText);

			int requestCode = AppConstants.REQUEST_CODE_TWO_HOURS_REMINDER_NOTIFICATION + meeting.getMeetingId().intValue();
			PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			cal.setTime(meeting.getStartTime());
			cal.add(Calendar.HOUR_OF_DAY, -2);

			AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
			if (cal.getTimeInMillis() > System.currentTimeMillis())
				alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
		}

		// previous day reminder at a certain hour
		if (meeting.getReminderPreviousDayAtHour() != null){
			String time = AppConstants.TIME_FORMAT.format(meeting.getStartTime());
			String notificationText = getText(R.string.meeting) + " \"" +meeting.getSubject()+"\" "+getText(R.string.starts_tomorrow_at).toString()+" "+time;
			intent.putExtra("com.titantech.navtrack.notificationText", notificationText);

			int requestCode = AppConstants.REQUEST_CODE_PREVIOUS_DAY_REMINDER_NOTIFICATION + meeting.getMeetingId().intValue();
			PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			cal.setTime(meeting.getStartTime());
			// Adding to DAY_OF_WEEK moves back one calendar day; the hour is then set with minutes
			// and seconds zeroed, e.g. a Tuesday 10:00 meeting with hour 18 gives Monday 18:00:00,
			// and it is skipped if that time has passed.
			cal.add(Calendar.DAY_OF_WEEK, -1);
			cal.set(Calendar.HOUR_OF_DAY, meeting.getReminderPreviousDayAtHour().intValue());
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);

			AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
			if (cal.getTimeInMillis() > System.currentTimeMillis())
				alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
		}
	}

}
