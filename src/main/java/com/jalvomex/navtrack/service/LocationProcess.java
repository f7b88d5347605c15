/*
 * Foreground service that registers itself with the platform LocationManager and routes each fix
 * using the "MyPrefs" shared preferences. While a "tripId" is stored, fixes are saved as trip
 * points; otherwise they are saved as live points if "real_time" is on; nothing is saved while
 * "dumpingUncofirmedPoints" is true. Registration goes through getLocation, which drops the
 * earlier registration and picks a single provider in the order GPS, network, passive. It is rerun
 * on create, on each provider callback and when a trip starts or ends. The static trackingTrip
 * flag lets onLocationChanged notice a trip ending. On create, a stored trip trailer triggers a
 * server check that clears the local trip once the server reports it complete.
 */
package com.jalvomex.navtrack.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.LocationHelper;
import com.jalvomex.navtrack.NotificationHelper;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.SessionManager;
import com.jalvomex.navtrack.sqlite.LogonDAO;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;

import org.json.JSONObject;

public class LocationProcess extends Service implements LocationListener {

	public static final String LOGTAG = "LocationProcess";

	/**
	 * Passed to requestLocationUpdates as the minimum distance in meters and minimum time in
	 * milliseconds between fixes; 60000 ms is one minute.
	 */
	public static final int TRIP_ACCURACY_METERS = 50;
	public static final int TRIP_ACCURACY_MILLIS = 60000;
	public static final int LIVE_ACCURACY_METERS = 50;
	public static final int LIVE_ACCURACY_MILLIS = 60000;

	// flag for GPS status
	public static boolean isGPSEnabled = false;

	// flag for network status
	public static boolean isNetworkEnabled = false;

	// flag for passive status
	public static boolean isPassiveEnabled = false;

	// If true, the Location Process is tracking the current trip. This helps
	// limit the number of request
	// updates to the Location Providers.
	public static boolean trackingTrip = false;

	/**
	 * Static, so it is shared by every instance; getLocation assigns it and onDestroy assigns it
	 * again before removing updates.
	 */
	protected static LocationManager locationManager;

	public LocationProcess() {
	}

	@Override
	public void onCreate() {
		Log.d(LOGTAG, "onCreate()");
		super.onCreate();

		Notification n;

		//checking if there is a tripTrailer if there is sending a request to check the status
		String[] tripTrailer = new LogonDAO().getInstance(this).getTripTrailer();
		// Only the first element is sent, as the trip number; the request runs in the background
		// and its reply is handled in HttpAsyncGetTripTask.onPostExecute.
		if (tripTrailer != null) {
			new HttpAsyncGetTripTask().execute(tripTrailer[0]);
		}

		try {
			// MODE_MULTI_PROCESS makes the file be re-read, so values written by other processes
			// are seen.
			SharedPreferences settings = getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);

			//checking if there is a tripId if there is starting the request immediately
			String tripId = settings.getString("tripId", "def");
			// "def" is the default for a missing key, so it counts as no trip. Both branches
			// register with the same one-minute, 50-meter limits and differ only in the
			// notification text and in setting trackingTrip.
			if (!tripId.isEmpty() && !tripId.equals("def")) {
				trackingTrip = true;
				getLocation(TRIP_ACCURACY_MILLIS, TRIP_ACCURACY_METERS);
				n = NotificationHelper.standardNotification(this, this.getText(R.string.tracking_trip));
			} else {
				getLocation(TRIP_ACCURACY_MILLIS, TRIP_ACCURACY_METERS);
				n = NotificationHelper.standardNotification(this, this.getText(R.string.tracking_on));

			}
			// If getLocation throws, this call is skipped along with the notification.
			super.startForeground(NotificationHelper.STANDARD_NOTIFICATION_ID, n);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		Log.d(LOGTAG, "onDestroy()");
		// Removing updates before leaving the foreground stops callbacks to this instance.
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		locationManager.removeUpdates(this);
		super.stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		try {
			SharedPreferences settings = getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);
			String tripId = settings.getString("tripId", "def");
			Boolean isInDump = settings.getBoolean("dumpingUncofirmedPoints", false);
			Log.d(LOGTAG, "onLocationChanged: isInDump: " + isInDump.toString());
			// Routing example: tripId "T1", no dump and trackingTrip false re-registers, then
			// saves a trip point. This branch does not set trackingTrip; only onCreate and
			// resfreshProvider set it to true.
			if (!tripId.isEmpty() && !tripId.equals("def") && ! isInDump) {
				if(! trackingTrip) {
					// User Started Trip
					getLocation(TRIP_ACCURACY_MILLIS, TRIP_ACCURACY_METERS);
				}
				// Saving trip location
				Log.d(LOGTAG, "onLocationChanged: saveTripPoint");
				LocationHelper locationHelper = new LocationHelper();
				locationHelper.saveTripLocation(getApplicationContext(), location);
			} else if (trackingTrip && ! isInDump){
				// User Ended Trip
				getLocation(TRIP_ACCURACY_MILLIS, TRIP_ACCURACY_METERS);
				// Clearing the flag sends later fixes without a trip to the plain live branch
				// below.
				trackingTrip = false;
				Log.d(LOGTAG, "onLocationChanged: saveLive");
				saveLiveLocation(location, settings);
			} else if (!isInDump) {
				Log.d(LOGTAG, "onLocationChanged: saveLive");
				saveLiveLocation(location, settings);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Saves a live point only when the "real_time" preference is true, passing the stored
	 * "organization" value, or "def" if it is absent, as the pin.
	 */
	private void saveLiveLocation(Location location, SharedPreferences settings) {
		// Saving livetrack location
		Boolean liveTrack = settings.getBoolean("real_time", false);
		Log.d(LOGTAG, "saveLiveLocation: liveTrack=" + liveTrack.toString());

		if (liveTrack) {
			String pin = settings.getString("organization", "def");
			LocationHelper locationHelper = new LocationHelper();
			locationHelper.saveLiveLocation(this, location, pin);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d(LOGTAG, "onProviderDisabled()");
		// Every provider callback re-registers, so enabling or disabling GPS or network changes
		// which provider getLocation picks.
		resfreshProvider();
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d(LOGTAG, "onProviderEnabled()");
		resfreshProvider();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(LOGTAG, "onStatusChanged()");
		resfreshProvider();
	}

	/**
	 * Any exception is swallowed, so a failed re-registration leaves the current one in place.
	 */
	private void resfreshProvider() {
		try {
			SharedPreferences settings = getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);
			String tripId = settings.getString("tripId", "def");
			if (!tripId.isEmpty() && !tripId.equals("def")) {
				trackingTrip = true;
				getLocation(TRIP_ACCURACY_MILLIS, TRIP_ACCURACY_METERS);
			} else {
				getLocation(TRIP_ACCURACY_MILLIS, TRIP_ACCURACY_METERS);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Example: GPS off and network on registers only the network provider; passive is used only
	 * when both of the others are off. When all three are off, the earlier registration is not
	 * removed. The static flags are refreshed on each call, and exceptions are printed instead of
	 * thrown.
	 */
	public void getLocation(long minimumMillis, float minimumDistance) throws InterruptedException {
		try {
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			// getting GPS status
			isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// getting network status
			isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// getting passive status
			isPassiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);

			if (!isGPSEnabled && !isNetworkEnabled && !isPassiveEnabled) {
				// no location provider is enabled
				Log.d(LOGTAG, "getLocation: Providers Disabled");
			} else {
				// An earlier registration, possibly on another provider, is dropped first.
				locationManager.removeUpdates(this);

				if (isGPSEnabled) {
					// GPS is preferred when enabled
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minimumMillis,
							minimumDistance, this);
					Log.d(LOGTAG, "getLocation: GPS Provider");
				}
				// Fall back to the network provider, then the passive one
				if (isNetworkEnabled && !isGPSEnabled) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minimumMillis,
							minimumDistance, this);
					Log.d(LOGTAG, "getLocation: Network Provider");
				}
				if (isPassiveEnabled && !isNetworkEnabled && !isGPSEnabled) {
					locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minimumMillis,
							minimumDistance, this);
					Log.d(LOGTAG, "getLocation: Passive Provider");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the trip's status in the background and handles the reply on the main thread. Only
	 * "complete": true clears the trip tables and the session trip; a missing key, false or an
	 * unparsable reply leaves them as they are.
	 */
	private class HttpAsyncGetTripTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... tripno) {

			SharedPreferences settings =
					getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);

			String org = settings.getString("organization", "def");
			NavTrackDevice device = DeviceUtil.getDeviceInfo(LocationProcess.this);
			// The organization pin comes from the "organization" preference, or "def" if it is
			// absent.
			return ServerUtil.getTripFromServer(tripno[0], org, device);
		}

		@Override
		protected void onPostExecute(String resp) {
			try {
				JSONObject respObj = new JSONObject(resp);
				if (respObj.has("complete")) {
					if (respObj.getBoolean("complete")) {
						new LogonDAO().getInstance(LocationProcess.this).resetTripTables();
						SessionManager.removeTrip(LocationProcess.this);

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
