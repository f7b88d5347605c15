/*
 * Runs the fleet features against a test server started before each test. These are trip mode,
 * driver mode, points taken offline and sent later, and what the push listener does for each
 * message type. Before each test fine location is granted, so location updates can be requested.
 * fix advances the main looper ten minutes, then simulates a platform fix, and server-side points
 * are read from the server's private JSON store while holding its monitor. Connectivity changes
 * are made by setting the shadow network and then broadcasting CONNECTIVITY_ACTION, so the app is
 * told of each change.
 */
package com.jalvomex.navtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.LocationRequest;
import com.jalvomex.navtrack.controller.AppointmentCancelledDetailsActivity;
import com.jalvomex.navtrack.controller.fleet.DriverTrackingModeActivity;
import com.jalvomex.navtrack.controller.fleet.EnterDriverIdActivity;
import com.jalvomex.navtrack.controller.fleet.StartTrackingTripActivity;
import com.jalvomex.navtrack.controller.fleet.TrackingTripActivity;
import com.jalvomex.navtrack.gcm.MyGcmListenerService;
import com.jalvomex.navtrack.gcm.RegistrationIntentService;
import com.jalvomex.navtrack.service.LocationService;
import com.jalvomex.navtrack.sqlite.FleetTripPointsDAO;
import com.jalvomex.navtrack.valueobject.NavTrackPoint;

import navtrackserver.NavTrackServer;

/** Fleet trip mode (Swift Couriers, 23456), driver mode (Metro Haulage, 34567) and push messages. */
public class FleetJobsTest extends AppTestBase {

	private NavTrackServer server;
	private Application app;

	@Before
	public void grantLocation() throws Exception {
		server = TestServer.start();
		app = (Application) context;
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** What the server holds for the seed's fleet trip FT500. */
	private JSONArray serverPointsOfFT500() throws Exception {
		// The server's data is a private JSONObject reached by reflection.
		Field db = NavTrackServer.class.getDeclaredField("db");
		db.setAccessible(true);
		// The read is made while holding the server's monitor.
		synchronized (server) {
			JSONArray trips = ((JSONObject) db.get(server)).getJSONArray("trips");
			for (int i = 0; i < trips.length(); i++) {
				if (trips.getJSONObject(i).getString("number").equals("FT500")) {
					// The points are copied through toString, so later server writes do not change
					// the returned array. The method returns null when no trip FT500 exists.
					return new JSONArray(trips.getJSONObject(i).getJSONArray("points").toString());
				}
			}
		}
		return null;
	}

	private void fix(double lat, double lng, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(time);
		// The fused stand-in asks the platform for one fix per fleet interval (10 minutes).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		// The elapsed-realtime stamp is taken after the idle, so the fix is current on the
		// advanced clock.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		// Idling lets the location callbacks run before the caller checks stored or sent points.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void setConnected(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connected means a Wi-Fi network in CONNECTED state; disconnected clears the active
		// network.
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	private String toastText(int id) {
		// Assertions use the app's string resources, so they follow its wording.
		return context.getString(id);
	}

	@Test
	public void tripModeTracksATripNumberUntilStopped() throws Exception {
		SessionManager.initFleetBusinessTypeSession(context, "fleet-management", "23456", "Swift Couriers", null, "trip");
		final StartTrackingTripActivity start = Robolectric.buildActivity(StartTrackingTripActivity.class).setup().get();
		assertEquals("Swift Couriers", ((TextView) start.findViewById(R.id.org_name_txt)).getText().toString());
		start.findViewById(R.id.start_button).performClick();
		// An empty trip number is refused with a toast before any request.
		assertEquals(toastText(R.string.please_enter_a_trip_number), ShadowToast.getTextOfLatestToast());
		((EditText) start.findViewById(R.id.trip_number_edit_txt)).setText("FT999");
		start.findViewById(R.id.start_button).performClick();
		// FT999 is unknown to the server and gets the trip-not-found toast.
		waitFor(() -> toastText(R.string.trip_not_found).equals(ShadowToast.getTextOfLatestToast()));

		((EditText) start.findViewById(R.id.trip_number_edit_txt)).setText("FT500");
		start.findViewById(R.id.start_button).performClick();
		// FT500 is found. The start screen finishes, stores the trip id, starts the location
		// service and then opens the tracking screen, in that queue order.
		waitFor(start::isFinishing);
		assertEquals("FT500", SessionManager.getFleetRefTripId(context));
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
		Intent tracking = shadowOf(app).getNextStartedActivity();
		TrackingTripActivity screen = Robolectric.buildActivity(TrackingTripActivity.class, tracking).setup().get();
		assertEquals("Tracking trip FT500", ((TextView) screen.findViewById(R.id.tracking_trip_txt)).getText().toString());

		// The service is run by hand from the intent the start screen sent. A fix taken while
		// connected reaches FT500 on the server and leaves nothing stored locally.
		Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
		fix(43.7064, -79.3072, new Date().getTime());
		waitFor(() -> serverPointsOfFT500().length() == 1);
		assertEquals(43.7064, serverPointsOfFT500().getJSONObject(0).getDouble("latitude"), 1e-9);
		assertTrue(new FleetTripPointsDAO().getInstance(context).getTripPoints().isEmpty());

		screen.findViewById(R.id.stop_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(SessionManager.getFleetRefTripId(context));
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(StartTrackingTripActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void driverModeConnectsRegistersAndFollowsTrackingPushes() throws Exception {
		SessionManager.initFleetBusinessTypeSession(context, "fleet-management", "34567", "Metro Haulage", null, "driver");
		final EnterDriverIdActivity enter = Robolectric.buildActivity(EnterDriverIdActivity.class).setup().get();
		enter.findViewById(R.id.submit_button).performClick();
		// An empty driver id is refused with a toast.
		assertEquals(toastText(R.string.please_enter_a_driver_id), ShadowToast.getTextOfLatestToast());
		((EditText) enter.findViewById(R.id.driver_id_edit_txt)).setText("87");
		enter.findViewById(R.id.submit_button).performClick();
		// Driver id 87 is refused by the server and no driver id is stored.
		waitFor(() -> toastText(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(SessionManager.getFleetDriverId(context));

		((EditText) enter.findViewById(R.id.driver_id_edit_txt)).setText("88");
		enter.findViewById(R.id.submit_button).performClick();
		waitFor(enter::isFinishing);
		// Driver id 88 is accepted, stored and leads to the driver screen, which starts with
		// tracking off.
		assertEquals("88", SessionManager.getFleetDriverId(context));
		Intent driverScreen = shadowOf(app).getNextStartedActivity();
		DriverTrackingModeActivity screen = Robolectric.buildActivity(DriverTrackingModeActivity.class, driverScreen).setup().get();
		final TextView status = (TextView) screen.findViewById(R.id.tracking_trip_txt);
		assertEquals(toastText(R.string.location_tracking_is_off), status.getText().toString());

		// The registration service started next is run by hand. The sentTokenToServer flag in the
		// default preferences marks it as done.
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
		Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
		final SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
		waitFor(() -> defaults.getBoolean("sentTokenToServer", false));

		push("type", "driver-mode-tracking", "active", "true", "recordId", "7");
		// A tracking push with active "true" turns tracking on and starts the location service.
		waitFor(() -> toastText(R.string.location_tracking_is_on).equals(status.getText().toString()));
		assertTrue(SessionManager.isDriverTrackingOn(context));
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		push("type", "driver-mode-tracking", "active", "false", "recordId", "8");
		waitFor(() -> toastText(R.string.location_tracking_is_off).equals(status.getText().toString()));
		assertFalse(SessionManager.isDriverTrackingOn(context));
		// With active "false", tracking goes off and no service is started.
		assertNull(shadowOf(app).getNextStartedService());
	}

	private void push(String... data) {
		Intent intent = new Intent(context, MyGcmListenerService.class).putExtra("from", "sender");
		// The arguments are key/value pairs: ("type", "x", "active", "true") puts two extras, and
		// an odd count throws on the last key.
		for (int i = 0; i < data.length; i += 2) {
			intent.putExtra(data[i], data[i + 1]);
		}
		Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
		// Idling runs the main-thread work the listener posts before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pointsTakenOfflineAreSentWhenTheConnectionReturns() throws Exception {
		SessionManager.initFleetBusinessTypeSession(context, "fleet-management", "23456", "Swift Couriers", null, "trip");
		SessionManager.setFleetRefTripId(context, "FT500");
		// The trip id is set directly and the service started by hand, so no start screen is
		// needed.
		Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		setConnected(false);
		// The broadcast is what tells the running service that the connection dropped.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		long now = new Date().getTime();
		fix(43.6677, -79.3533, now);
		fix(43.7064, -79.3072, now + 1000);
		List<NavTrackPoint> stored = new FleetTripPointsDAO().getInstance(context).getTripPoints();
		// Two fixes a second apart are stored locally in the order taken, with coordinates kept as
		// strings.
		assertEquals(2, stored.size());
		assertEquals("43.6677", stored.get(0).getLat());
		assertEquals("-79.3533", stored.get(0).getLng());

		setConnected(true);
		// Reconnecting is announced the same way. The stored points are then sent and the local
		// store empties.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> new FleetTripPointsDAO().getInstance(context).getTripPoints().isEmpty());
		JSONArray got = serverPointsOfFT500();
		assertEquals(2, got.length());
		// The server holds both points in the order they were taken.
		assertEquals(43.6677, got.getJSONObject(0).getDouble("latitude"), 1e-9);
		assertEquals(-79.3533, got.getJSONObject(0).getDouble("longitude"), 1e-9);
	}

	@Test
	public void driverModePointsTakenOfflineAreKeptAndSent() throws Exception {
		SessionManager.initFleetBusinessTypeSession(context, "fleet-management", "34567", "Metro Haulage", null, "driver");
		// The driver is connected on the server and tracking turned on directly, so driver-mode
		// points have somewhere to go.
		ServerUtil.connectDriver("88", "34567", DeviceUtil.getDeviceInfo(context));
		SessionManager.setDriverTrackingOn(context, true);
		Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		setConnected(false);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		fix(43.6677, -79.3533, new Date().getTime());
		// The offline fix is kept locally, and it is sent once the connection returns.
		assertEquals(1, new FleetTripPointsDAO().getInstance(context).getTripPoints().size());

		setConnected(true);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> new FleetTripPointsDAO().getInstance(context).getTripPoints().isEmpty());
	}

	@Test
	public void pushMessagesDoWhatTheirTypeSays() throws Exception {
		SessionManager.setProfessionalCredentials(context, "physio1");
		push("type", "location-service-params", "active", "false", "interval", "60000", "fastestInterval", "30000", "priority", "3");
		SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		// Interval 60000 is stored, and priority "3" is stored as PRIORITY_LOW_POWER.
		assertEquals(60000L, prefs.getLong("locationRequestInterval", 0));
		assertEquals(LocationRequest.PRIORITY_LOW_POWER, prefs.getInt("locationRequestPriority", 0));
		// With active "false", the location service is stopped and not started again.
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
		push("type", "location-service-params", "active", "true", "interval", "60000", "fastestInterval", "30000", "priority", "1");
		// With active "true", the service starts again.
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Outside driver mode a tracking push changes nothing.
		push("type", "driver-mode-tracking", "active", "true", "recordId", "9");
		assertFalse(SessionManager.isDriverTrackingOn(context));
		assertNull(shadowOf(app).getNextStartedService());

		// The two cancellation pushes post notifications, while contact-invite adds none, so two
		// are posted in all.
		long date = new Date().getTime();
		push("type", "appointment-cancelled", "referenceId", "801", "recordId", "10", "proFirstName", "Dana",
				"proLastName", "Wells", "comment", "Sick day", "timeFrom", "9:00", "timeTo", "10:00", "date", String.valueOf(date));
		push("type", "appointment-cancelled-client", "referenceId", "802", "recordId", "11", "clientFirstName", "Mark",
				"clientLastName", "Lee", "comment", "Away", "timeFrom", "11:00", "timeTo", "11:45", "date", String.valueOf(date));
		push("type", "contact-invite", "referenceId", "803");
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(2, posted.size());

		// The second notification opens the client-cancelled screen with the client's name and
		// time range.
		Intent open = shadowOf(posted.get(1).contentIntent).getSavedIntent();
		AppointmentCancelledDetailsActivity a = Robolectric.buildActivity(AppointmentCancelledDetailsActivity.class, open).setup().get();
		assertEquals("Mark Lee", ((TextView) a.findViewById(R.id.client_name)).getText().toString());
		assertTrue(((TextView) a.findViewById(R.id.time)).getText().toString().startsWith("11:00 - 11:45 "));
		// A single cancellation has no list of dates, so that list is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.dates_list_view).getVisibility());
	}
}
