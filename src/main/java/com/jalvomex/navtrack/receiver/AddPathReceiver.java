package com.jalvomex.navtrack.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.jalvomex.navtrack.sqlite.TripPointsDAO;

/**
 * Fired every 10 s by the path screen's alarm while a path is recorded: stores the device's
 * current location as a path point in trip_points, which the path screen deletes when it closes.
 */
public class AddPathReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null) {
				new TripPointsDAO().getInstance(context).saveTripPoint(0L, location);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
}
