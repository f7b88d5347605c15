/*
 * On boot completion, asks TrackingScheduleProcess to update the tracking schedule and schedule
 * the next tracking slot. It then starts LocationService only if the session still holds a trip, a
 * fleet trip reference or driver tracking mode. Broadcasts with any other action are ignored.
 */
package com.jalvomex.navtrack.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalvomex.navtrack.SessionManager;
import com.jalvomex.navtrack.service.LocationService;
import com.jalvomex.navtrack.service.TrackingScheduleProcess;

public class StartPostServiceReceiver extends BroadcastReceiver {
	public static final String LOGTAG = StartPostServiceReceiver.class.getSimpleName();

	public StartPostServiceReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Putting the constant first means a null action simply fails the test instead of
		// throwing.
		if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {

			Intent updateTrackingScheduleIntent = new Intent(context, TrackingScheduleProcess.class);
			updateTrackingScheduleIntent.putExtra("com.titantech.navtrack.updateTrackingSchedule", true);
			updateTrackingScheduleIntent.putExtra("com.titantech.navtrack.scheduleNextTrackingSlot", true);
			context.startService(updateTrackingScheduleIntent);

			// Start the LocationService if necessary
			String[] trip = SessionManager.getTrip(context);
			String refTripId = SessionManager.getFleetRefTripId(context);
			boolean driverTrackingOn = SessionManager.isDriverTrackingOn(context);
			// Any one of the three is enough; LocationService then reads the same session values
			// to pick its interval and notification.
			if (trip != null || refTripId != null || driverTrackingOn) {
				Log.d(LOGTAG, "onReceive: starting LocationService");
				Intent pushIntent = new Intent(context, LocationService.class);
				context.startService(pushIntent);
			}
		}
	}
}
