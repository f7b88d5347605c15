/*
 * Each start of this service reads the "MyPrefs" preferences and launches background tasks that
 * talk to the server. They fetch meeting invites and the device queue, and, when a trip is stored,
 * they fetch incoming messages and upload pending messages and notes. Each task's reply is handled
 * on the main thread in onPostExecute, which posts notifications, marks local rows as confirmed,
 * cancels alarms or starts follow-up confirm tasks. After launching, handleIntent makes sure a
 * repeating alarm will start this service again every millis milliseconds. The tasks share the
 * service's notificationManager, which must be set in onStart before any reply arrives.
 */
package com.jalvomex.navtrack.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.jalvomex.navtrack.AppConstants;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.FileUtil;
import com.jalvomex.navtrack.NotificationHelper;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.sqlite.MeetingDAO;
import com.jalvomex.navtrack.sqlite.MessageDAO;
import com.jalvomex.navtrack.sqlite.NoteDAO;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;
import com.jalvomex.navtrack.valueobject.NavTrackMeeting;
import com.jalvomex.navtrack.valueobject.NavTrackMessage;
import com.jalvomex.navtrack.valueobject.NavTrackNote;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesProcess extends Service {
	private static final String LOGTAG = "MessagesProcess";
	private NotificationManager notificationManager;
	private PowerManager.WakeLock mWakeLock;
	AlarmManager alarmManager;
	/**
	 * Alarm period in milliseconds: 300000 ms is five minutes between runs. A value of zero or
	 * below makes setRepeatingEvent cancel the alarm without setting a new one.
	 */
	long millis = 300000;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The alarm and notification managers are fetched on every start before handleIntent runs,
	 * because both setRepeatingEvent and the tasks' onPostExecute use these fields.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		alarmManager = (AlarmManager) this
				.getSystemService(Context.ALARM_SERVICE);
		Log.d(LOGTAG, "Start Check Messages");
		notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		handleIntent(intent);
	}

	/**
	 * The PendingIntent uses the same request code and target class that alarmActive looks up, so
	 * the two methods refer to the same alarm. The first run comes millis after now, then roughly
	 * every millis on the ELAPSED_REALTIME clock, which does not wake a sleeping device. With
	 * 300000, the first run is about five minutes away.
	 */
	private void setRepeatingEvent() {
		Intent alarmIntent = new Intent(this, MessagesProcess.class);
		PendingIntent pendingIntent = PendingIntent.getService(this, AppConstants.REQUEST_CODE_MESSAGES_PROCESS,
				alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Clears any alarm already registered for this PendingIntent before scheduling again.
		alarmManager.cancel(pendingIntent);
		if (millis > 0)
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + this.millis, millis,
					pendingIntent);
	}

	/**
	 * The wake lock is held only while the tasks are created and started. Their network work runs
	 * in the background after it is released below.
	 */
	private void handleIntent(Intent intent) {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeLock");
		mWakeLock.acquire();
		try {
			SharedPreferences prefs = getSharedPreferences(
					"MyPrefs", Context.MODE_MULTI_PROCESS);
			// While this flag is true, no server task is started at all, but the alarm check below
			// still runs.
			Boolean dump = prefs.getBoolean(
					"dumpingUncofirmedPoints", false);
			String pin = prefs.getString(
					"organization", null);

			// The "organization" value is later read again by each task as the organization id. A
			// null or empty value skips every network task.
			if (dump == false && pin != null && !pin.isEmpty()) {
				HttpGetMeetingInvitesTask meetingInvitesTask = new HttpGetMeetingInvitesTask();
				meetingInvitesTask.execute();	
				
				HttpGetDeviceQueueTask deviceQueueTask = new HttpGetDeviceQueueTask();
				deviceQueueTask.execute();	

				// "def" is the default returned when no trip is stored. Only a real, non-empty
				// trip id starts the three trip-bound tasks, each of which receives it as
				// params[0].
				String tripId = prefs.getString("tripId",
						"def");
				if (!tripId.isEmpty() && !tripId.equals("def")) {
					HttpGetMessagesTask getMessagesTask = new HttpGetMessagesTask();
					getMessagesTask.execute(tripId);
					HttpSendMessagesTask sendMessagesTask = new HttpSendMessagesTask();
					sendMessagesTask.execute(tripId);
					HttpSendNotesTask sendNotesTask = new HttpSendNotesTask();
					sendNotesTask.execute(tripId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This call is outside the try, so the lock is released even when an exception was caught
		// above.
		mWakeLock.release();

		// An alarm is scheduled only when no matching PendingIntent exists yet, so repeated starts
		// do not restart the five-minute countdown.
		if (alarmActive(intent) == false) {
			Log.d(LOGTAG, "Set Alarm");
			setRepeatingEvent();
		}
	}
	
	/**
	 * FLAG_NO_CREATE returns null instead of creating a PendingIntent, so a non-null result means
	 * one was already registered for this request code and a matching intent. Any exception counts
	 * as not active, which leads handleIntent to schedule the alarm.
	 */
	private Boolean alarmActive(Intent _intentToCheck) {
		Boolean isWorking;
		try {
			isWorking = (PendingIntent.getService(this, AppConstants.REQUEST_CODE_MESSAGES_PROCESS, _intentToCheck,
					PendingIntent.FLAG_NO_CREATE) != null) ? true : false;
			Log.d(LOGTAG, "alarmActive: " + isWorking);
		} catch (Exception e) {
			isWorking = false;
		}
		return isWorking;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The lock is normally already released at the end of handleIntent
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		Log.d(LOGTAG, "onDestroy: End Check Messages");
	}

	/**
	 * The reply is parsed as a JSON array, and any non-empty array posts one notification under a
	 * fixed ID. A later poll with messages therefore replaces that notification instead of adding
	 * another.
	 */
	private class HttpGetMessagesTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return ServerUtil.checkMessages(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// A reply that is not a JSON array throws JSONException, which is caught, so
				// nothing is posted.
				if(result!=null && !result.isEmpty()){
					JSONArray json = new JSONArray(result);
					boolean notify = false;
					if(json!=null && json.length()>0){
						notify = true;
					}
					if(notify){
						Notification notification = NotificationHelper.messagesReceievedNotification(MessagesProcess.this);
						notificationManager.notify(NotificationHelper.MESSAGES_RECEIVED_NOTIFICATION_ID,notification);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads pending messages from the local database and sends the tripId, sentTime, latitude,
	 * longitude and message of each as one JSON array. The server's reply lists the confirmed
	 * messages, and each one is completed locally by its sentTime.
	 */
	private class HttpSendMessagesTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try{
				List<NavTrackMessage> msgs = new MessageDAO().getInstance(MessagesProcess.this).getPendingMessages();
				JSONArray messages = new JSONArray();
				JSONObject messageJson = null;
				if(msgs!=null && !msgs.isEmpty()){
					for (NavTrackMessage msg : msgs) {
						messageJson = new JSONObject();
						messageJson.put("tripId", msg.getTripId());
						messageJson.put("sentTime", msg.getSentTime());
						messageJson.put("latitude", msg.getLatitude());
						messageJson.put("longitude", msg.getLongitude());
						messageJson.put("message", msg.getMessage());
						messages.put(messageJson);
					}
					// The request is only made when at least one pending message exists. Otherwise
					// result stays null and onPostExecute does nothing.
					result = ServerUtil.sendMessages(params[0],messages);
				}
			}catch(Exception mex){
				// Sending failed; result stays null
			}
			return result;			
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if(result!=null && !result.isEmpty()){
					JSONArray json = new JSONArray(result);
					if(json!=null && json.length()>0){
						for (int i=0; i<json.length();i++){
							JSONObject confirmedMessage = json.getJSONObject(i);
							// sentTime, read as a string, is the key that matches a reply entry to
							// a local message. Messages not listed in the reply are left untouched
							// here. For example, a reply of two entries calls completeMessage
							// twice.
							new MessageDAO().getInstance(MessagesProcess.this).completeMessage(confirmedMessage.getString("sentTime"));
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Works like HttpSendMessagesTask, but for notes. Each note sends its date and its image file
	 * encoded as Base64, and confirmed notes are matched back by their date string.
	 */
	private class HttpSendNotesTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			// Any exception while building the batch or sending it abandons this run's whole
			// upload and leaves result null.
			try{
				List<NavTrackNote> notes = new NoteDAO().getInstance(MessagesProcess.this).getPendingNotes();
				JSONArray notesList = new JSONArray();
				JSONObject noteJson = null;
				if(notes!=null && !notes.isEmpty()){
					for (NavTrackNote note : notes) {
						noteJson = new JSONObject();
						noteJson.put("date", note.getDate());
						noteJson.put("image", FileUtil.encodeFileToBase64Binary(note.getImage()));
						notesList.put(noteJson);
					}
					result = ServerUtil.sendNotes(params[0],notesList);
				}
			}catch(Exception mex){
				// Sending failed; result stays null
			}
			return result;			
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if(result!=null && !result.isEmpty()){
					JSONArray json = new JSONArray(result);
					if(json!=null && json.length()>0){
						for (int i=0; i<json.length();i++){
							JSONObject confirmedNote = json.getJSONObject(i);
							new NoteDAO().getInstance(MessagesProcess.this).confirmNote(confirmedNote.getString("date"));
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Organization id and device info are read on the background thread when the task runs. The
	 * reply must be a JSON object holding an "invites" array; if that key is missing, getJSONArray
	 * throws and the exception is caught.
	 */
	private class HttpGetMeetingInvitesTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			try {
				SharedPreferences prefs = getSharedPreferences("MyPrefs",Context.MODE_MULTI_PROCESS);
				String orgId = prefs.getString("organization", null);
				NavTrackDevice device = DeviceUtil.getDeviceInfo(MessagesProcess.this);
				result = ServerUtil.getMeetingInvites(orgId, device);
			} catch (Exception e) {
				Log.e(LOGTAG, "HttpGetMeetingInvitesTask doInBackground: "
						+ e.toString());
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
				if (result != null && !result.isEmpty()) {
					
					JSONObject invitesObj = new JSONObject(result);
					JSONArray invites = invitesObj.getJSONArray("invites");
					// With at least one invite, a single notification is posted. Every invite is
					// stamped with the same receive time, and the stamped array is sent back to
					// the server as confirmation. The invites are not stored locally here.
					if(invites.length()>0){
						Notification notification = NotificationHelper.meetingInviteNotification(MessagesProcess.this);
						notificationManager.notify(NotificationHelper.MEETING_INVITE_NOTIFICATION_ID,notification);
						// One timestamp is shared by all invites in this reply. Three invites, for
						// example, all get the same millisecond value.
						long receiveTime = new Date().getTime();
						for (int i =0; i< invites.length();i++){
							JSONObject invite = invites.getJSONObject(i);
							invite.put("receiveTime", receiveTime);
						}
						HttpConfirmMeetingInvitesTask confirmInvitesTask = new HttpConfirmMeetingInvitesTask(invites);
						confirmInvitesTask.execute();
						
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends the stamped invites array, serialized with toString, in the background. Errors are
	 * only logged, with no retry.
	 */
	private class HttpConfirmMeetingInvitesTask extends AsyncTask<Void, Void, Void> {
		
		private JSONArray invites;
		
		public HttpConfirmMeetingInvitesTask(JSONArray invites) {
			super();
			this.invites = invites;
		}



		@Override
		protected Void doInBackground(Void... params) {
			try {
				SharedPreferences prefs = getSharedPreferences("MyPrefs",Context.MODE_MULTI_PROCESS);
				String orgId = prefs.getString("organization", null);
				NavTrackDevice device = DeviceUtil.getDeviceInfo(MessagesProcess.this);
				ServerUtil.confirmMeetingInvites(orgId, device, invites.toString());
			} catch (Exception e) {
				Log.e(LOGTAG, "HttpConfirmMeetingInvitesTask doInBackground: "
						+ e.toString());
			}
			return null;
		}

		
	}
	
	/**
	 * The reply is a JSON array of queue entries. Only entries whose queueType is
	 * "meeting-cancelled" are acted on and confirmed; any other type is skipped. Because the try
	 * wraps the whole loop, one malformed entry stops processing of all entries after it.
	 */
	private class HttpGetDeviceQueueTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			try {
				SharedPreferences prefs = getSharedPreferences("MyPrefs",Context.MODE_MULTI_PROCESS);
				String orgId = prefs.getString("organization", null);
				NavTrackDevice device = DeviceUtil.getDeviceInfo(MessagesProcess.this);
				result = ServerUtil.getDeviceQueue(orgId, device);
			} catch (Exception e) {
				Log.e(LOGTAG, "HttpGetDeviceQueueTask doInBackground: "
						+ e.toString());
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
				if (result != null && !result.isEmpty()) {
					
					JSONArray queues = new JSONArray(result);
					for (int i =0; i< queues.length();i++){
						JSONObject queue = queues.getJSONObject(i);
						
						if(queue.getString("queueType").equals("meeting-cancelled")){
							
							// referenceId is the meeting id. Each request code is a base constant
							// plus this id. For meeting 7, the codes are
							// REQUEST_CODE_START_TRACKING_ALARM_FOR_MEETING+7,
							// REQUEST_CODE_STOP_TRACKING_ALARM_FOR_MEETING+7, and likewise for the
							// four reminder codes.
							int meetingId = queue.getInt("referenceId");
							
							// Meeting was cancelled, remove the start and stop tracking schedule tasks
							Log.d(LOGTAG,"HttpGetDeviceQueueTask onPostExecute: removing start/stop tracking alarms for the meeting");
							AlarmManager alarmManager = (AlarmManager) MessagesProcess.this.getSystemService(Context.ALARM_SERVICE);
					    	Intent trackingStartStopTask = new Intent(MessagesProcess.this, TrackingScheduleProcess.class);
					    	int requestCode = AppConstants.REQUEST_CODE_START_TRACKING_ALARM_FOR_MEETING+meetingId;
					    	// FLAG_UPDATE_CURRENT returns the registered PendingIntent, or creates
					    	// one when none exists. Cancelling both the alarm and the
					    	// PendingIntent removes it, so later FLAG_NO_CREATE lookups for it
					    	// return null.
					    	PendingIntent pendingTrackingStartStopIntent = PendingIntent.getService(MessagesProcess.this, requestCode, trackingStartStopTask, PendingIntent.FLAG_UPDATE_CURRENT);
					    	alarmManager.cancel(pendingTrackingStartStopIntent);
					    	pendingTrackingStartStopIntent.cancel();
					    	
					    	requestCode = AppConstants.REQUEST_CODE_STOP_TRACKING_ALARM_FOR_MEETING+meetingId;
					    	pendingTrackingStartStopIntent = PendingIntent.getService(MessagesProcess.this, requestCode, trackingStartStopTask, PendingIntent.FLAG_UPDATE_CURRENT);
					    	alarmManager.cancel(pendingTrackingStartStopIntent);
					    	pendingTrackingStartStopIntent.cancel();
					    	
					    	Log.d(LOGTAG,"HttpGetDeviceQueueTask onPostExecute: removing meeting reminders (notifications) alarms");
					    	// Remove all meeting reminders
					    	Intent notificationTask = new Intent(MessagesProcess.this, NotificationService.class);
					    	
					    	requestCode = AppConstants.REQUEST_CODE_HALF_HOUR_REMINDER_NOTIFICATION+meetingId;
					    	PendingIntent pendingNotificationIntent = PendingIntent.getService(MessagesProcess.this, requestCode, notificationTask, PendingIntent.FLAG_UPDATE_CURRENT);
					    	alarmManager.cancel(pendingNotificationIntent);
					    	pendingNotificationIntent.cancel();
					    	
					    	requestCode = AppConstants.REQUEST_CODE_ONE_HOUR_REMINDER_NOTIFICATION+meetingId;
					    	pendingNotificationIntent = PendingIntent.getService(MessagesProcess.this, requestCode, notificationTask, PendingIntent.FLAG_UPDATE_CURRENT);
					    	alarmManager.cancel(pendingNotificationIntent);
					    	pendingNotificationIntent.cancel();
					    	
					    	requestCode = AppConstants.REQUEST_CODE_TWO_HOURS_REMINDER_NOTIFICATION+meetingId;
					    	pendingNotificationIntent = PendingIntent.getService(MessagesProcess.this, requestCode, notificationTask, PendingIntent.FLAG_UPDATE_CURRENT);
					    	alarmManager.cancel(pendingNotificationIntent);
					    	pendingNotificationIntent.cancel();
					    	
					    	requestCode = AppConstants.REQUEST_CODE_PREVIOUS_DAY_REMINDER_NOTIFICATION+meetingId;
					    	pendingNotificationIntent = PendingIntent.getService(MessagesProcess.this, requestCode, notificationTask, PendingIntent.FLAG_UPDATE_CURRENT);
					    	alarmManager.cancel(pendingNotificationIntent);
					    	pendingNotificationIntent.cancel();
					    	
					    	MeetingDAO meetingDao = new MeetingDAO().getInstance(MessagesProcess.this);
					    	// When the meeting is not in the local database, no notification is
					    	// posted, but the queue entry is still confirmed below.
					    	NavTrackMeeting meeting = meetingDao.getMeeting((long)meetingId);
					    	if(meeting!=null){
					    		String notificationText = getText(R.string.meeting) + " \"" + meeting.getSubject() + "\" " + getText(R.string.meeting_has_been_cancelled);
					    		Notification notification = NotificationHelper.meetingReminderNotification(MessagesProcess.this,notificationText);
								// Adding meetingId to the base ID gives each cancelled meeting its
								// own notification slot. Meeting 7, for example, uses
								// MEETING_REMINDER_NOTIFICATION_ID+7.
								notificationManager.notify(meetingId+NotificationHelper.MEETING_REMINDER_NOTIFICATION_ID,notification);
					    	}
					    	
					    	// This runs after the local cleanup. If any step above threw, the
					    	// entry is not confirmed.
					    	new HttpConfirmQueueTask(queue.getLong("recordId")).execute();
					    	
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reports one handled queue record to the server, with its id sent as a string. Failures are
	 * only logged.
	 */
	private class HttpConfirmQueueTask extends AsyncTask<Void, Void, Void> {
		
		private Long queueId;
		
		public HttpConfirmQueueTask(Long queueId) {
			super();
			this.queueId = queueId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				SharedPreferences prefs = getSharedPreferences("MyPrefs",Context.MODE_MULTI_PROCESS);
				String orgId = prefs.getString("organization", null);
				NavTrackDevice device = DeviceUtil.getDeviceInfo(MessagesProcess.this);
				ServerUtil.confirmQueue(orgId, device, String.valueOf(queueId));
			} catch (Exception e) {
				Log.e(LOGTAG, "HttpConfirmQueueTask doInBackground: "
						+ e.toString());
			}
			return null;
		}
	}
}
