/*
 * Handles incoming push messages by dispatching on their "type" value. Driver-mode-tracking
 * messages stop or restart LocationService, in driver fleet mode only, broadcast the new state and
 * confirm receipt. Location-service-params messages save new request settings and restart the
 * service when credentials are stored. Other types go to displayNotification, which builds
 * notifications only for three cancellation types. Receipts are confirmed to the server through
 * HttpConfirmQueueTask so the network call leaves the receiving thread.
 */
package com.jalvomex.navtrack.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.location.LocationRequest;
import com.jalvomex.navtrack.NotificationHelper;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.SessionManager;
import com.jalvomex.navtrack.service.LocationService;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;

public class MyGcmListenerService extends GcmListenerService {
	private static final String LOGTAG = MyGcmListenerService.class.getSimpleName();

	/**
	 * Called when message is received.
	 *
	 * @param from SenderID of the sender.
	 * @param data Data bundle containing message data as key/value pairs. For
	 *             Set of keys use data.keySet().
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {
		// A message without "type" leaves type null, so the first equals throws and the catch
		// below takes it.
		String type = data.getString("type");

		Log.d(LOGTAG, "From: " + from);
		Log.d(LOGTAG, "Type: " + type);
		try {

			if (type.equals(GCMConstants.TYPE_DRIVER_MODE_TRACKING)) {
				startOrStopLocationService(data);
			} else if (type.equals(GCMConstants.TYPE_LOCATION_SERVICE_PARAMS)) {
				updateLocationRequestParams(data);
			} else {
				displayNotification(type, data);
			}
		} catch (Exception e) {
			// Any parsing failure, such as a missing or non-numeric id, ends handling of that
			// message here.
			Log.d(LOGTAG, e.getMessage());
		}
	}

	private void startOrStopLocationService(Bundle data) {

		// parseBoolean yields true only for "true", in any letter case; a missing or other value
		// means false.
		boolean active = Boolean.parseBoolean(data.getString("active"));
		Log.d(LOGTAG, "startOrStopLocationService: " + active);

		String mode = SessionManager.getOrganizationFleetMode(this);

		// Outside driver mode the service and broadcast are skipped, but receipt is still
		// confirmed below.
		if ("driver".equals(mode)) {
			Intent locationServiceIntent = new Intent(this, LocationService.class);
			// The service is always stopped and the flag cleared first, then both are turned on
			// again only when active, so a true message restarts a running service.
			SessionManager.setDriverTrackingOn(this, false);
			stopService(locationServiceIntent);
			if (active) {
				SessionManager.setDriverTrackingOn(this, true);
				startService(locationServiceIntent);
			}

			// Tells listeners registered for this action whether tracking is now active.
			Intent intent = new Intent("com.jalvomex.navtrack.Tracking");
			intent.putExtra("active", active);
			sendBroadcast(intent);
		}

		//Confirm GetNextQueueItem was received
		Calendar cal = Calendar.getInstance(); //get the current date
		// A missing or non-numeric recordId throws here, after the service state has already
		// changed, so no confirmation is sent.
		long recordId = Long.parseLong(data.getString("recordId")); 	//get recordId for GetNextQueueItem

		// The task reads params[0] as the record id and params[1] as the current time in
		// milliseconds.
		new HttpConfirmQueueTask().execute(new Long[]{recordId, cal.getTimeInMillis()});
	}

	/**
	 * referenceId is parsed for every type, even types no branch handles. Those types produce no
	 * notification and no confirmation.
	 */
	private void displayNotification(String type, Bundle data) throws JSONException {
		Long referenceId = Long.valueOf(data.getString("referenceId"));
		Log.d(LOGTAG, "ReferenceId: " + referenceId);

		// One timestamp is shared by the confirmation in whichever branch runs.
		long nowMillis = new Date().getTime();
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if(type.equals(GCMConstants.TYPE_APPOINTMENT_SETUP_CANCELLED)) {

			long recordId = Long.parseLong(data.getString("recordId"));
			// Confirmation is queued before the other fields are parsed, so a later parse failure
			// still leaves the message confirmed.
			new HttpConfirmQueueTask().execute(new Long[]{recordId, nowMillis});
			String proFirstName = data.getString("proFirstName");
			String proLastName = data.getString("proLastName");
			String comment = data.getString("comment");
			boolean isRepeating = Boolean.parseBoolean(data.getString("isRepeating"));
			String timeFrom = null;
			String timeTo = null;
			Date date = null;
			// Repeating appointments carry no single time range or date, so those three stay null
			// for the notification.
			if (isRepeating == false) {
				timeFrom = data.getString("timeFrom");
				timeTo = data.getString("timeTo");
				// The "date" field is a millisecond count since the epoch.
				date = new Date(Long.valueOf(data.getString("date")));
			}
			Notification notification = NotificationHelper.appointmentCancellationNotification(this,
																											referenceId, isRepeating, proFirstName,
																											proLastName, comment, timeFrom, timeTo, date);
			// Each notification is posted under the id NotificationHelper supplies.
			mNotificationManager.notify(NotificationHelper.getNotificationId(), notification);

		} else if(type.equals(GCMConstants.TYPE_APPOINTMENT_CANCELLED)) {

			// Same as the branch above, but isRepeating is fixed to false and the time fields are
			// read directly.
			long recordId = Long.parseLong(data.getString("recordId"));
			new HttpConfirmQueueTask().execute(new Long[]{recordId, nowMillis});
			String proFirstName = data.getString("proFirstName");
			String proLastName = data.getString("proLastName");
			String comment = data.getString("comment");
			String timeFrom = data.getString("timeFrom");
			String timeTo = data.getString("timeTo");
			Date date = new Date(Long.valueOf(data.getString("date")));
			Notification notification = NotificationHelper.appointmentCancellationNotification(this,
																											referenceId, false, proFirstName,
																											proLastName, comment, timeFrom,
																											timeTo, date);
			mNotificationManager.notify(NotificationHelper.getNotificationId(), notification);

		} else if(type.equals(GCMConstants.TYPE_APPOINTMENT_CANCELLED_CLIENT)) {

			long recordId = Long.parseLong(data.getString("recordId"));
			new HttpConfirmQueueTask().execute(new Long[]{recordId, nowMillis});
			String clientFirstName = data.getString("clientFirstName");
			String clientLastName = data.getString("clientLastName");
			String comment = data.getString("comment");
			String timeFrom = data.getString("timeFrom");
			String timeTo = data.getString("timeTo");
			Date date = new Date(Long.valueOf(data.getString("date")));
			// The client's names fill the name slots that the other branches use for the
			// professional's names.
			Notification notification = NotificationHelper.appointmentCancellationNotification(this,
																											referenceId, false, clientFirstName,
																											clientLastName, comment, timeFrom, timeTo,
																											date);
			mNotificationManager.notify(NotificationHelper.getNotificationId(), notification);
		}
	}

	/**
	 * Saves the location request settings from the message. A numeric priority maps to a
	 * LocationRequest constant: for example "3" gives PRIORITY_LOW_POWER, and any value outside 1
	 * to 4, such as "7", gives balanced power accuracy.
	 */
	private void updateLocationRequestParams(Bundle data) {

		Log.d(LOGTAG, "updateLocationRequestParams");

		boolean active = Boolean.parseBoolean(data.getString("active"));
		long interval = Long.parseLong(data.getString("interval"));
		long fastestInterval = Long.parseLong(data.getString("fastestInterval"));
		int priorityNum = Integer.parseInt(data.getString("priority"));
		int priority;
		switch (priorityNum) {
			case 1:
				priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
				break;
			case 2:
				priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
				break;
			case 3:
				priority = LocationRequest.PRIORITY_LOW_POWER;
				break;
			case 4:
				priority = LocationRequest.PRIORITY_NO_POWER;
				break;
			default:
				priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
				break;
		}

		// The settings are saved before the restart below and are kept even when no restart
		// happens.
		SessionManager.setLocationRequestParmas(this, interval, fastestInterval, priority, active);

		// The service is restarted only when professional credentials are stored; otherwise the
		// new settings are just saved.
		String professionalCredentials = SessionManager.getProfessionalCredentials(this);
		if (professionalCredentials != null && !professionalCredentials.isEmpty()) {
			//Stop and start the service
			Intent locationServiceIntent = new Intent(this, LocationService.class);
			// startService on a running service does not recreate it, so stopping first makes the
			// restart begin from scratch.
			stopService(locationServiceIntent);

			if (active) {
				startService(locationServiceIntent);
			}
		}
	}

	/**
	 * Runs the queue confirmation off the main thread; it expects exactly two Longs: record id,
	 * then time in milliseconds.
	 */
	private class HttpConfirmQueueTask extends AsyncTask<Long, Void, Void> {

		@Override
		protected Void doInBackground(Long... params) {
			ServerUtil.confirmDeviceQueue(params[0], params[1]);

			return null;
		}

	}
}
