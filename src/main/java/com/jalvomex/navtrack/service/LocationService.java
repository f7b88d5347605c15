/*
 * Foreground, sticky service that takes fixes from the Google Play services fused location client.
 * Each start command picks an interval pair and a notification from session state, in the order
 * personal trip, meeting, fleet trip reference, driver tracking mode, and live otherwise.
 * onLocationChanged routes each fix in a similar order, saves nothing while a dump is in progress,
 * and has no meeting case. The request is registered in onConnected on the first connection and
 * directly in onStartCommand when the client is already connected. onDestroy removes updates and
 * disconnects.
 */
package com.jalvomex.navtrack.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.jalvomex.navtrack.LocationHelper;
import com.jalvomex.navtrack.NotificationHelper;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.SessionManager;
import com.jalvomex.navtrack.controller.fleet.DriverTrackingModeActivity;
import com.jalvomex.navtrack.controller.fleet.StartTrackingTripActivity;

import java.util.concurrent.TimeUnit;

public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {

	private static final String LOGTAG = "LocationService";

	/**
	 * Preferred interval of 60000 ms, with fixes accepted no faster than every 30000 ms.
	 */
	private static final long TRIP_INTERVAL = TimeUnit.MINUTES.toMillis(1);
	private static final long TRIP_FASTEST_INTERVAL = TimeUnit.SECONDS.toMillis(30);

	/**
	 * Both values are 600000 ms, so fleet and driver modes take roughly one fix every ten minutes.
	 */
	private static final long FLEET_TRIP_INTERVAL = TimeUnit.MINUTES.toMillis(10);
	private static final long FLEET_TRIP_FASTEST_INTERVAL = TimeUnit.MINUTES.toMillis(10);

	private static final long LIVE_INTERVAL = TimeUnit.MINUTES.toMillis(1);
	private static final long LIVE_FASTEST_INTERVAL = TimeUnit.SECONDS.toMillis(30);

	private static final long MEETING_INTERVAL = TimeUnit.MINUTES.toMillis(1);
	private static final long MEETING_FASTEST_INTERVAL = TimeUnit.SECONDS.toMillis(30);

	/**
	 * Built in onCreate, so it exists before any onStartCommand runs.
	 */
	GoogleApiClient mGoogleApiClient;
	LocationRequest locationRequest;

	@Override
	public void onCreate() {
		Log.d(LOGTAG, "onCreate()");
		super.onCreate();
		buildGoogleApiClient();
	}

	protected synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (!mGoogleApiClient.isConnected() || !mGoogleApiClient.isConnecting()) {
			mGoogleApiClient.connect();
		}

		String[] trip = SessionManager.getTrip(this);
		// -1 means no current meeting.
		long currentMeetingId = SessionManager.getCurrentMeetingId(this);
		String fleetRefTripId = SessionManager.getFleetRefTripId(this);
		boolean driverTrackingMode = SessionManager.isDriverTrackingOn(this);

		Notification n;
		// Example: with both a trip and a fleet reference set, the trip wins and uses 60000/30000
		// ms with the trip notification.
		if (trip != null) {
			locationRequest = createLocationRequest(TRIP_INTERVAL, TRIP_FASTEST_INTERVAL);
			n = NotificationHelper.standardNotification(this, this.getText(R.string.tracking_trip));

		} else if (currentMeetingId != -1) {
			locationRequest = createLocationRequest(MEETING_INTERVAL, MEETING_FASTEST_INTERVAL);
			n = NotificationHelper.standardNotification(this, this.getText(R.string.tracking_meeting));

		} else if (fleetRefTripId != null) {
			locationRequest = createLocationRequest(FLEET_TRIP_INTERVAL, FLEET_TRIP_FASTEST_INTERVAL);
			// The fleet reference id is formatted into the text, and StartTrackingTripActivity is
			// passed to the helper with it.
			n = NotificationHelper.standardNotification(this, String.format(getString(R.string.tracking_trip_s), fleetRefTripId), StartTrackingTripActivity.class);

		} else if (driverTrackingMode) {
			locationRequest = createLocationRequest(FLEET_TRIP_INTERVAL, FLEET_TRIP_FASTEST_INTERVAL);
			n = NotificationHelper.standardNotification(this, getString(R.string.tracking_on), DriverTrackingModeActivity.class);

		} else {
			locationRequest = createLocationRequest(LIVE_INTERVAL, LIVE_FASTEST_INTERVAL);
			n = NotificationHelper.standardNotification(this, this.getText(R.string.tracking_on));
		}
		// Once connected, onConnected does not run again, so the new request replaces the old one
		// here.
		if (mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
		}

		// The same notification id is used each time, so each start command replaces the text of
		// the existing notification.
		super.startForeground(NotificationHelper.STANDARD_NOTIFICATION_ID, n);
		// START_STICKY asks the system to recreate the service after it is killed; the intent is
		// never read here, so a null intent on restart is handled the same way.
		return Service.START_STICKY;
	}

	/**
	 * Every mode uses high-accuracy priority; only the two intervals vary.
	 */
	protected LocationRequest createLocationRequest(long interval, long fastestInterval) {
		LocationRequest mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(interval);
		mLocationRequest.setFastestInterval(fastestInterval);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		return mLocationRequest;
	}

	@Override
	public void onDestroy() {
		Log.d(LOGTAG, "onDestroy()");
		super.onDestroy();
		// Exceptions are only printed, so stopForeground still runs.
		try {
			// Updates are registered only while connected; a client still connecting is only
			// disconnected.
			if (mGoogleApiClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
			}
			mGoogleApiClient.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.stopForeground(true);
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(LOGTAG, "onLocationChanged");

		String tripId = SessionManager.getTripId(this);
		boolean isInDump = SessionManager.isInDump(this);
		String fleetRefTripId = SessionManager.getFleetRefTripId(this);
		boolean driverTrackingMode = SessionManager.isDriverTrackingOn(this);

		// The dump check comes first, so no mode saves a point while trip points are being sent.
		if (isInDump) {
			Log.d(LOGTAG, "onLocationChanged: dump of trip points to server in in process... not saving location.");
		} else if (tripId != null) {
			Log.d(LOGTAG, "onLocationChanged: Saving TRIP (tripId=" + tripId + ") location point\n" + location.toString());
			LocationHelper locationHelper = new LocationHelper();
			locationHelper.saveTripLocation(this, location);
		} else if (fleetRefTripId != null) {
			Log.d(LOGTAG, "onLocationChanged: Saving FLEET TRIP (refTripId=" + fleetRefTripId + ") location point\n" + location.toString());
			LocationHelper locationHelper = new LocationHelper();
			locationHelper.saveFleetTripLocation(this, location, fleetRefTripId);
		} else if (driverTrackingMode) {
			Log.d(LOGTAG, "onLocationChanged: Saving FLEET TRIP (DRIVER-MODE) location point\n" + location.toString());
			LocationHelper locationHelper = new LocationHelper();
			// Driver mode saves fleet points with a null reference id.
			locationHelper.saveFleetTripLocation(this, location, null);
		} else {
			Log.d(LOGTAG, "onLocationChanged: Saving LIVE location point\n" + location.toString());
			String pin = SessionManager.getOrganizationPin(this);
			LocationHelper locationHelper = new LocationHelper();
			locationHelper.saveLiveLocation(this, location, pin);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Failure is only logged; updates begin only once a later start command connects
		// successfully.
		Log.e(LOGTAG, "onConnectionFailed: failed to connect to GoogleApiClient");
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.d(LOGTAG, "onConnected: starting location updates");
		// Later onStartCommand calls register their own request while the client stays connected.
		Log.d(LOGTAG, "onConnected: locationRequest = " + locationRequest.toString());
		// Uses the request chosen by the latest onStartCommand. Callbacks arrive on the main
		// thread, so this cannot run before the onStartCommand that called connect has assigned
		// locationRequest.
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(LOGTAG, "onConnectionSuspended()");
	}

	/**
	 * Reports whether a service whose class name matches LocationService appears in the
	 * running-services list; Integer.MAX_VALUE asks for the whole list.
	 */
	public static boolean isRunning(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service :
				manager.getRunningServices(Integer.MAX_VALUE)) {
			if (LocationService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
