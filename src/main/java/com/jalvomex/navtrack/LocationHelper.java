/*
 * Records location fixes by saving each point to a local SQLite store and sending it to the
 * server, then acting on the server's JSON reply. Trip and live points are saved locally first and
 * sent by an AsyncTask; its onPostExecute confirms the stored point and may mark the trip
 * complete, play alert tones, post notifications or save reminders. Fleet points go to the server
 * first when the device is connected, and are stored locally only if there is no connection or the
 * send fails. The save methods store the DAO, point and context in fields that the tasks read when
 * their replies arrive.
 */
package com.jalvomex.navtrack;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;

import com.jalvomex.navtrack.sqlite.DatabaseConstants;
import com.jalvomex.navtrack.sqlite.FleetTripPointsDAO;
import com.jalvomex.navtrack.sqlite.LogonDAO;
import com.jalvomex.navtrack.sqlite.ReminderDAO;
import com.jalvomex.navtrack.sqlite.TripPointsDAO;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;
import com.jalvomex.navtrack.valueobject.NavTrackPoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationHelper {
	
	public static final String LOGTAG = "LocationHelper";
	// An alert tone's player is released once it has played.
	private static final MediaPlayer.OnCompletionListener RELEASE_WHEN_PLAYED = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer player) {
			player.release();
		}
	};
	/**
	 * Set by saveTripLocation and saveLiveLocation and read later in the tasks' onPostExecute, so
	 * a reply uses whatever the most recent call stored.
	 */
	private TripPointsDAO tripPointsDAO;
	private LogonDAO logonDAO;
	/**
	 * Wraps the fix being sent; a confirmed reply passes it to confirmTripPoint so the locally
	 * saved point can be updated.
	 */
	private NavTrackPoint location;
	private Context context;

	/**
	 * Saves a fix for the session's current trip: local insert now, server send on a background
	 * thread, and the reply handled by HttpSavePointTask.
	 */
	public void saveTripLocation(Context context, Location location) {
		
		Log.d(LOGTAG, "saveTripLocation()");
		
		Double lat 			= null;
		Double lon 			= null;
		Long 	 dateTime 	= null;
		
		tripPointsDAO = new TripPointsDAO().getInstance(context);
		logonDAO 		= new LogonDAO().getInstance(context);
		this.location = new NavTrackPoint(location);
		this.context = context;
		
		lat 			= location.getLatitude();
		lon 			= location.getLongitude();
		dateTime 	= location.getTime();
		
		// trip[0] holds the trip id; Long.valueOf needs it to be numeric and throws
		// NumberFormatException otherwise.
		String[] trip = SessionManager.getTrip(context);
		
		// save trip point to local database
		tripPointsDAO.saveTripPoint(Long.valueOf(trip[0]), location);
		
		// save trip point to server
		new HttpSavePointTask().execute(trip[0], lat.toString(), lon.toString(), dateTime.toString());
		
	}
	
	/**
	 * Sends one fleet point for refTripId, or for driver mode when refTripId is null, and falls
	 * back to the local fleet store when it can't be sent.
	 */
	public void saveFleetTripLocation(Context context, Location location, String refTripId) {
		
		Log.d(LOGTAG, "saveFleetTripLocation()");
		
		Double lat 			= null;
		Double lon 			= null;
		Long 	 dateTime 	= null;
		
		// A local DAO separate from the tripPointsDAO field, used only by this method and its
		// callback.
		FleetTripPointsDAO tripPointsDAO = new FleetTripPointsDAO().getInstance(context);
		this.context = context;
		
		lat 		= location.getLatitude();
		lon 		= location.getLongitude();
		dateTime 	= location.getTime();
		
		// Device info and the organization pin are read here on the calling thread and handed to
		// the task with a one-point list.
		NavTrackDevice navTrackDevice = DeviceUtil.getDeviceInfo(context);
		String orgPin = SessionManager.getOrganizationPin(context);
		NavTrackPoint point = new NavTrackPoint();
		point.setDate(dateTime);
		point.setLat(lat.toString());
		point.setLng(lon.toString());
		List<NavTrackPoint> points = new ArrayList<NavTrackPoint>();
		points.add(point);
		
		// Connected: send and decide on the reply. Not connected: store locally right away.
		if (ServerUtil.isConnected(context)) {
			HttpSaveFleetTripPointTask task = new HttpSaveFleetTripPointTask(context, navTrackDevice, orgPin, refTripId, points, new HttpSaveFleetTripPointTask.PostExecutor(){
				@Override
				public void execute(String json) {
					// A null or malformed reply makes the JSONObject constructor throw, and
					// success false is turned into a throw, so every failure reaches the same
					// local-save fallback.
					try {
						JSONObject reply = new JSONObject(json);
						boolean success = reply.getBoolean("success");
						if(!success) {
							throw new Exception();
						}
					} catch (Exception e) {
						Log.e(LOGTAG, "Failed to send trip points to server, saving it to local database...");
						// A null refTripId (driver mode) is stored as "0", here and offline below.
						if(refTripId != null) {
							tripPointsDAO.saveTripPoint(refTripId, location);
						} else {
							tripPointsDAO.saveTripPoint("0", location);
						}
					}
				}
			});
			
			task.execute(new Void[]{});
		} else {
			Log.e(LOGTAG, "No internet connection, saving point to local database...");
			tripPointsDAO.saveTripPoint(refTripId != null ? refTripId : "0", location);
		}

	}
	
	/**
	 * Saves a live fix under trip id 0 locally, then sends it with the given pin;
	 * HttpSaveLivePointTask handles the reply.
	 */
	public void saveLiveLocation(Context context, Location location, String pin) {
		
		Log.d(LOGTAG, "saveLiveLocation()");
		
		Double lat 			= null;
		Double lon 			= null;
		Long 	 dateTime 	= null;
		
		tripPointsDAO = new TripPointsDAO().getInstance(context);
		this.location = new NavTrackPoint(location);
		this.context = context;
		
		lat 			= location.getLatitude();
		lon 			= location.getLongitude();
		dateTime 	= location.getTime();
		
		// save trip point to local database
		tripPointsDAO.saveTripPoint(0l, location);
		
		// save trip point to server
		new HttpSaveLivePointTask().execute(pin, lat.toString(), lon.toString(), dateTime.toString());
		
	}
	
	/**
	 * Sends a trip point; params are trip id, latitude, longitude and time, in the order
	 * saveTripLocation passes them.
	 */
	private class HttpSavePointTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			
			NavTrackDevice navTrackDevice = DeviceUtil.getDeviceInfo(context);
			// MODE_MULTI_PROCESS makes these preferences re-read values written by another
			// process; "def" is used when no organization is stored.
			SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);
			String orgPin = prefs.getString("organization", "def");
			return ServerUtil.savePoint(orgPin, params[0], params[1], params[2], params[3], navTrackDevice);
		}
		
		@Override
		protected void onPostExecute(String json) {
			// Any exception, including a null or non-JSON reply, is caught and printed, which
			// stops the rest of the reply handling.
			try {
				JSONObject reply = new JSONObject(json);
				// if this point completes the trip
				if(reply.has("complete") && reply.getBoolean("complete")) {
					Log.d(LOGTAG, "HttpSavePointTask.onPostExecute: trip is complete");
					// A complete reply marks the trip complete and removes the messages
					// notification; none of the confirm, tone or checkpoint steps run for it.
					logonDAO.markTripAsComplete();
					NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					nMgr.cancel(NotificationHelper.MESSAGES_RECEIVED_NOTIFICATION_ID);
				}
				else {
					// if the trip point is confirmed
					if(reply.has("confirmed") && reply.getBoolean("confirmed")){
						if(reply.has("remainingDistance")) {
							// The server's remaining distance is set on the point before
							// confirmTripPoint receives it.
							location.setDistanceRemaining(reply.getDouble("remainingDistance"));
						}
						tripPointsDAO.confirmTripPoint(location);
					}
					else {
						if(reply.has("remainingDistance")) {
						}
					}
					
					// For status, "Exclusion Zone" plays the frenzy tone, any other status except
					// "path" plays the alert tone, and a reply without a status plays nothing.
					Log.d(LOGTAG, "HttpSavePointTask.onPostExecute: status");
					
					// if user enters the exclusion area, play sound alert
					if(reply.has("status") && reply.getString("status").equals("Exclusion Zone")) {
						// play sound alert
						MediaPlayer alertPlayer = MediaPlayer.create(context.getApplicationContext(), R.raw.frenzy);
						// MediaPlayer.create returns null when the player can't be prepared, and
						// the tone is then skipped.
						if(alertPlayer != null) {
							alertPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							alertPlayer.setOnCompletionListener(RELEASE_WHEN_PLAYED);
							alertPlayer.start();
						}
					}
					else if(reply.has("status") && !reply.getString("status").equals("path")) {
						// play sound alert
						MediaPlayer alertPlayer = MediaPlayer.create(context.getApplicationContext(), R.raw.alert);
						if(alertPlayer != null) {
							alertPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							alertPlayer.setOnCompletionListener(RELEASE_WHEN_PLAYED);
							alertPlayer.start();
						}
					}
					
					Log.d(LOGTAG, "HttpSavePointTask.onPostExecute: checkpoint message");
					
					// The notification is posted with R.string.track_ensure as its id, so a newer
					// checkpoint notification replaces an older one.
					if(reply.has("checkpointMessage") && reply.getBoolean("checkpointMessage")) {
						Notification messageNotification = NotificationHelper.messagesReceievedNotification(context);
						NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.notify(R.string.track_ensure, messageNotification);
					}
				}
				
				Log.d(LOGTAG, "HttpSavePointTask.onPostExecute: done");
				
			} catch (Exception e) { 
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Sends a live point; params are pin, latitude, longitude and time, and the current meeting id
	 * is added from the session.
	 */
	private class HttpSaveLivePointTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			
			NavTrackDevice navTrackDevice = DeviceUtil.getDeviceInfo(context);
			String meetingId = String.valueOf(SessionManager.getCurrentMeetingId(context));
			return ServerUtil.saveLivePoint(params[0], params[1], params[2], params[3], navTrackDevice, meetingId);
		}
		
		@Override
		protected void onPostExecute(String json) {
			try {
				JSONObject reply = new JSONObject(json);
				// if the trip point is confirmed
				if(reply.has("confirmed") && reply.getBoolean("confirmed")){
					// Unlike the trip task, no remaining distance is set before confirming.
					tripPointsDAO.confirmTripPoint(location);
				}
				
				// The boundary and exclusion flags are checked separately, so one reply can start
				// both tones.
				Log.d(LOGTAG, "HttpSaveLivePointTask.onPostExecute: boundary");
				
				// if user is outside the organization boundary, play sound alert
				if(reply.has("isOutOfBoundaryZone") && reply.getBoolean("isOutOfBoundaryZone")) {
					// play sound alert
					MediaPlayer alertPlayer = MediaPlayer.create(context.getApplicationContext(), R.raw.alert);
					if(alertPlayer != null) {
						alertPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						alertPlayer.setOnCompletionListener(RELEASE_WHEN_PLAYED);
						alertPlayer.start();
					}
				}
				
				Log.d(LOGTAG, "HttpSaveLivePointTask.onPostExecute: exclusion");
				
				// if user enters the exclusion area, play sound alert
				if(reply.has("isInExclusionZone") && reply.getBoolean("isInExclusionZone")) {
					// play sound alert
					MediaPlayer alertPlayer = MediaPlayer.create(context.getApplicationContext(), R.raw.frenzy);
					if(alertPlayer != null) {
						alertPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						alertPlayer.setOnCompletionListener(RELEASE_WHEN_PLAYED);
						alertPlayer.start();
					}
				}
				
				Log.d(LOGTAG, "HttpSaveLivePointTask.onPostExecute: messages");
				if(reply.has("messages")){
					JSONArray messages = reply.getJSONArray("messages");
					// One notification is posted per non-empty batch, under a fixed id, so a later
					// batch replaces it.
					if(messages.length() > 0) {
						Log.d(LOGTAG, "HttpSaveLivePointTask.onPostExecute: notification");
						NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						Notification notification = NotificationHelper.reminderReceievedNotification(context);
						notificationManager.notify(NotificationHelper.REMINDER_RECEIVED_NOTIFICATION_ID, notification);
					}
					for(int i=0; i < messages.length(); i++){
						JSONObject message = messages.getJSONObject(i);
						// Each entry needs "message" and "created"; if one is missing, an
						// exception ends handling, so later entries and the limit check are
						// skipped.
						new ReminderDAO().getInstance(context).saveReminder(message.getString("message"), message.getLong("created"));
						Log.d(LOGTAG, "HttpSaveLivePointTask.onPostExecute: message saved");
					}
				}
				
				Log.d(LOGTAG, "HttpSaveLivePointTask.onPostExecute: limit");
				// When the stored reminder count goes over MAX_REMINDERS, limitReminders is called
				// to cut the table back.
				if(new ReminderDAO().getInstance(context).reminderCount() > DatabaseConstants.MAX_REMINDERS){
					Log.d(LOGTAG, "HttpSaveLivePointTask.onPostExecute: limitting");
					new ReminderDAO().getInstance(context).limitReminders();
					Log.d(LOGTAG, "HttpSaveLivePointTask.onPostExecute: limited");
				}
				
				Log.d(LOGTAG, "HttpSaveLivePointTask.onPostExecute: done");
				
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

}
