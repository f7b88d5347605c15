/*
 * Tests the trip screens end to end under Robolectric, against the app's local test server. Before
 * each test, a subscription with PIN 12345 is joined and the device is given a GPS fix. Most tests
 * first search a trip and trailer number and tap the first row of the trips list, which yields the
 * intent for the live trip or the demo replay. They then drive that screen and check what the
 * session, the local DAOs and the server report. The private fields of the test server, the map
 * and the live fragment are read by reflection. noReply stands the server in for one that never
 * answers.
 */
package com.jalvomex.navtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.jalvomex.navtrack.controller.AddPathActivity;
import com.jalvomex.navtrack.controller.AddTripActivity;
import com.jalvomex.navtrack.controller.DriverLoginActivity;
import com.jalvomex.navtrack.controller.LiveTripActivity;
import com.jalvomex.navtrack.controller.MainMenuActivity;
import com.jalvomex.navtrack.controller.SearchTripActivity;
import com.jalvomex.navtrack.controller.ViewSchedulesActivity;
import com.jalvomex.navtrack.fragment.LiveTripFragment;
import com.jalvomex.navtrack.sqlite.LogonDAO;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;
import com.jalvomex.navtrack.sqlite.TripPointsDAO;
import com.jalvomex.navtrack.valueobject.NavTrackSubscription;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import navtrackserver.NavTrackServer;

/** Trips: start by trip and trailer number, the live trip, a driver's trips, the demo replay, recording a path. */
public class TripJobsTest extends AppTestBase {

	/**
	 * The test context as an Application, so that shadowOf can read the activities it started.
	 */
	private Application app;
	/**
	 * The location service, whose last GPS fix a test can clear or replace.
	 */
	private LocationManager locations;

	@Before
	public void joinOrganization() {
		app = (Application) context;
		// Each test starts joined and with a fix; tests that need no fix clear it themselves.
		locations = join(context);
	}

	/** Joins Northwind Freight as a confirmed PIN is stored, and gives the device a GPS fix at the airport warehouse. */
	static LocationManager join(Context context) {
		// Every feature flag is switched on, so that no trip, message or real-time screen is
		// withheld for lack of one.
		NavTrackSubscription sub = new NavTrackSubscription();
		sub.setPin("12345");
		sub.setName("Northwind Freight");
		sub.setActive(true);
		sub.setRealTime(true);
		sub.setMessages(true);
		sub.setTrips(true);
		sub.setTripMessages(true);
		sub.setAuthorizationStatus("authorized");
		sub.setBusinessType("fleet-management");
		// Stores the subscription before the session is created, since the session is instantiated
		// from what is stored.
		new SubscriptionDAO().getInstance(context).saveSubscriptionInfo(sub);
		SessionManager.instantiateSession(context);
		// Without the fine-location grant, the fix set next could not be read by the app.
		shadowOf((Application) context).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Shared by both test classes; callers such as the messages tests keep this fix unless
		// they replace it.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(43.68944, -79.61174));
		return locations;
	}

	/**
	 * Builds a GPS fix stamped with the current time, so it reads as fresh. Callers shift the time
	 * when several fixes must differ.
	 */
	static Location at(double latitude, double longitude) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		return here;
	}

	/** Trip 101 (T100 / TR200) in progress on this device, as the live trip's Start leaves it. */
	static void onTrip(Context context) {
		// Writes both the stored logon and the session. Trip 101 is the id, T100 the trip number
		// and TR200 the trailer number.
		new LogonDAO().getInstance(context).setTripTrailer("101", "T100", "TR200");
		SessionManager.updateTrip(context, new String[] { "101", "T100", "TR200" });
	}

	/**
	 * Fetches the trip from the server with the same PIN that join stores, and parses the reply as
	 * JSON. Tests read its tripPoints array.
	 */
	static JSONObject serverTrip(Context context, String tripId) throws Exception {
		return new JSONObject(ServerUtil.managerGetTripFromServer(tripId, "12345", DeviceUtil.getDeviceInfo(context)));
	}

	/**
	 * Takes the device offline by clearing the active network. It returns the network that was
	 * active, so the caller can restore it later.
	 */
	static NetworkInfo offline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		return online;
	}

	/** Runs the steps while the server takes each request but closes it unanswered, as when it can't be reached. */
	private static void noReply(Callable<?> steps) throws Exception {
		// A static field of TestServer holds the running server, which serves as both the root
		// HttpHandler and a NavTrackServer.
		HttpHandler server = (HttpHandler) field(null, TestServer.class, "server");
		HttpServer http = (HttpServer) field(server, NavTrackServer.class, "http");
		// A path's context must be removed before it can be created again, so the root context is
		// swapped in two steps.
		http.removeContext("/");
		// Each exchange is closed with no response sent, so the app's requests fail as if the
		// connection dropped.
		http.createContext("/", exchange -> exchange.close());
		try {
			steps.call();
		} finally {
			// Restoring in finally puts the real handler back even when a step throws, so later
			// tests reach a working server.
			http.removeContext("/");
			http.createContext("/", server);
		}
	}

	/**
	 * Opens a fresh trip search and submits the two numbers.
	 */
	private Activity search(String trip, String trailer) {
		return type(Robolectric.buildActivity(SearchTripActivity.class).setup().get(), trip, trailer);
	}

	/**
	 * Fills the trip and trailer fields of a search screen already set up and presses its login
	 * button. It returns the same activity, so callers can wait on it.
	 */
	private static Activity type(Activity search, String trip, String trailer) {
		((EditText) search.findViewById(R.id.trip_number)).setText(trip);
		((EditText) search.findViewById(R.id.trailer_number)).setText(trailer);
		search.findViewById(R.id.login_button).performClick();
		return search;
	}

	/** Opens the trips list with the intent its caller sent, and taps the first trip. */
	private Intent tapTrip(Intent list) throws Exception {
		// Fails early if the caller's intent does not target the trips list.
		assertEquals(ViewSchedulesActivity.class.getName(), list.getComponent().getClassName());
		FragmentActivity host = Robolectric.buildActivity(ViewSchedulesActivity.class, list).setup().get();
		// The list is hosted in the fragment container; its adapter is set only once the trips
		// arrive, hence the wait.
		ListFragment fragment = (ListFragment) host.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		waitFor(() -> fragment.getListAdapter() != null);
		ListView view = fragment.getListView();
		// Taps row 0, the first trip, which starts the next screen recorded by the application
		// shadow.
		view.performItemClick(view, 0, 0);
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * A successful search finishes its screen and starts the trips list. That intent is taken from
	 * the application and tapped through.
	 */
	private Intent searchAndTap(String trip, String trailer) throws Exception {
		Activity search = search(trip, trailer);
		waitFor(() -> search.isFinishing());
		return tapTrip(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Reads a declared field by reflection. The owner is null for a static field. Only fields
	 * declared on the given class are found, not inherited ones.
	 */
	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/**
	 * The Google map is held by a SupportMapFragment with id map inside the given fragment.
	 */
	private static GoogleMap mapOf(Fragment fragment) {
		return ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** What the map of a fragment holds, of one kind: markers, polylines, polygons or circles. */
	private static List<?> drawn(Fragment fragment, String kind) throws Exception {
		return (List<?>) field(mapOf(fragment), GoogleMap.class, kind);
	}

	/**
	 * Runs the main-looper tasks that are due now, such as the work posted by a dialog button.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tripAndTrailerNumberOpenTheTripLiveOrTheDemo() throws Exception {
		// The trailer is typed with spaces around it, yet the extras carry TR200, so the typed
		// numbers are trimmed before logon.
		Intent live = searchAndTap("T100", " TR200 ");
		assertEquals(LiveTripActivity.class.getName(), live.getComponent().getClassName());
		// The trip id is a long extra; a missing one would read as the default 0.
		assertEquals(101L, live.getLongExtra("com.titantech.navtrack.trip_id", 0));
		assertEquals("T100", live.getStringExtra("com.titantech.navtrack.logon_trip_id"));
		assertEquals("TR200", live.getStringExtra("com.titantech.navtrack.logon_trailer_id"));

		// The DEMO-1 trailer leads to the demo replay screen instead of the live trip, here for
		// trip id 102.
		Intent demo = searchAndTap("T101", "DEMO-1");
		assertEquals(AddTripActivity.class.getName(), demo.getComponent().getClassName());
		assertEquals(102L, demo.getLongExtra("com.titantech.navtrack.trip_id", 0));
	}

	@Test
	public void wrongOrMissingNumbersSaySoAndAStoredTripContinues() throws Exception {
		// A trailer of only a space counts as missing.
		Activity empty = search("T100", " ");
		assertEquals("Invalid trailer number", ((EditText) empty.findViewById(R.id.trailer_number)).getError().toString());
		// After a field error the login button stays visible, so the form can be sent again.
		assertEquals(View.VISIBLE, empty.findViewById(R.id.login_button).getVisibility());

		Activity wrong = search("T100", "TR999");
		// TR999 does not match trip T100. String.valueOf turns a missing toast into the text null,
		// so the check cannot throw.
		waitFor(() -> "Login failed".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// A failed logon leaves the search open, with its form still shown.
		assertFalse(wrong.isFinishing());
		assertEquals(View.VISIBLE, wrong.findViewById(R.id.trip_number).getVisibility());

		onTrip(context);
		Activity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		TextView start = (TextView) menu.findViewById(R.id.start_trip);
		// With a trip stored, the main menu's start item turns into Continue trip.
		assertEquals("Continue trip", start.getText().toString());
		start.performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		while (!LiveTripActivity.class.getName().equals(next.getComponent().getClassName())) next = shadowOf(app).getNextStartedActivity();
		assertTrue(next.getBooleanExtra("com.titantech.navtrack.isLiveTrip", false));

		// the trip search forwards to the trip it is on, once
		while (shadowOf(app).getNextStartedActivity() != null) ;
		Robolectric.buildActivity(SearchTripActivity.class).setup();
		assertEquals(LiveTripActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// After this wait, the null check confirms that the search started no second screen.
		waitFor(() -> true);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aStoredTripStaysWhenItCannotBeCheckedAndATypedTripGoesToTheTrips() throws Exception {
		new LogonDAO().getInstance(context).setTripTrailer("101", "T100", "TR200");
		// One point is kept unconfirmed for trip 101, to show that it outlives the failed check.
		new TripPointsDAO().getInstance(context).saveTripPoint(101L, at(43.69689, -79.60728));
		noReply(() -> {
			Activity search = Robolectric.buildActivity(SearchTripActivity.class).setup().get();
			// The form becomes visible again once the stored trip could not be checked.
			waitFor(() -> search.findViewById(R.id.login_button).getVisibility() == View.VISIBLE);
			return null;
		});
		// getTripTrailer returns id, trip number and trailer number in that order, so index 1 is
		// the trip number.
		assertEquals("T100", new LogonDAO().getInstance(context).getTripTrailer()[1]);
		// The false argument is passed as it stands; the kept point is still counted as
		// unconfirmed.
		assertEquals(1L, (long) new TripPointsDAO().getInstance(context).getNumberOfUnconfirmedTripPoints(false));

		// the stored trip is open but its logon fails; the trip typed next is chosen from the trips list
		new LogonDAO().getInstance(context).setTripTrailer("101", "T100", "TR999");
		Activity search = Robolectric.buildActivity(SearchTripActivity.class).setup().get();
		waitFor(() -> search.findViewById(R.id.login_button).getVisibility() == View.VISIBLE);
		// The trip is typed into the search that is still open, so it logs on with the right
		// trailer.
		type(search, "T100", "TR200");
		waitFor(() -> search.isFinishing());
		// The typed trip leads to the trips list, not straight to the live trip.
		assertEquals(ViewSchedulesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pointsTheServerDoesNotTakeStayAndTheTripIsNotEnded() throws Exception {
		Intent live = searchAndTap("T100", "TR200");
		// Marks trip 101 as in progress before the screen opens, as its Start would.
		onTrip(context);
		FragmentActivity trip = Robolectric.buildActivity(LiveTripActivity.class, live).setup().get();
		// The path name is shown once the trip's details have loaded from the server.
		waitFor(() -> "Airport to North York".equals(((TextView) trip.findViewById(R.id.path_name)).getText().toString()));
		for (int i = 0; i < 150; i++) {
			Location point = at(43.69689, -79.60728);
			// Each point is stamped i seconds after the first, so the 150 points run from 0 to 149
			// s.
			point.setTime(point.getTime() + i * 1000);
			new TripPointsDAO().getInstance(context).saveTripPoint(101L, point);
		}
		noReply(() -> {
			// Ending the trip sends its points while the server is closing each request
			// unanswered.
			shadowOf(trip).clickMenuItem(R.id.action_end_trip);
			// A progress dialog shows while sending, so the wait is for the dialog that follows
			// it.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
			return null;
		});
		assertEquals("Failed to connect to the server", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// None of the 150 points was confirmed, so all are kept.
		assertEquals(150L, (long) new TripPointsDAO().getInstance(context).getNumberOfUnconfirmedTripPoints(false));
		// The session still holds the trip, so it can be ended again later.
		assertEquals("[101, T100, TR200]", java.util.Arrays.toString(SessionManager.getTrip(context)));
	}

	@Test
	public void liveTripShowsInfoAndMapSavesPointsAndEnds() throws Exception {
		FragmentActivity trip = Robolectric.buildActivity(LiveTripActivity.class, searchAndTap("T100", "TR200")).setup().get();
		waitFor(() -> "Airport to North York".equals(((TextView) trip.findViewById(R.id.path_name)).getText().toString()));
		assertEquals("Yonge Sheppard Store", ((TextView) trip.findViewById(R.id.to_location)).getText().toString());
		// The live trip's second fragment is the map tab.
		Fragment map = trip.getSupportFragmentManager().getFragments().get(1);
		// The counts of two polygons, three circles and three markers come from trip 101's path as
		// the server sends it.
		waitFor(() -> drawn(map, "polygons").size() == 2);
		assertEquals(3, drawn(map, "circles").size());
		assertEquals(3, drawn(map, "markers").size());

		// Start puts the trip into the session and sends a first point, built from the fix that
		// join set.
		map.getView().findViewById(R.id.start).performClick();
		assertEquals("[101, T100, TR200]", java.util.Arrays.toString(SessionManager.getTrip(context)));
		waitFor(() -> serverTrip(context, "101").getJSONArray("tripPoints").length() == 1);
		// The navigate button shows only after Start has run.
		waitFor(() -> map.getView().findViewById(R.id.navigate).getVisibility() == View.VISIBLE);

		// a point kept while the server could not be reached goes up with the batch at the end
		Location later = at(43.69689, -79.60728);
		// The point is stamped 60 s after now, so it is a point separate from the first.
		later.setTime(later.getTime() + 60000);
		new TripPointsDAO().getInstance(context).saveTripPoint(101L, later);
		shadowOf(trip).clickMenuItem(R.id.action_end_trip);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// The one point sent at Start plus the one kept here make 2 on the server.
		assertEquals(2, serverTrip(context, "101").getJSONArray("tripPoints").length());
		// Confirming the dialog ends the trip; idle runs the work that the click posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(SessionManager.getTrip(context));
		assertEquals(MainMenuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The server marks the trip complete after the end.
		waitFor(() -> ServerUtil.getTripFromServer("101", "12345", DeviceUtil.getDeviceInfo(context)).contains("\"complete\":true"));
	}

	@Test
	public void withoutAnyFixTheLiveMapWaitsForOneToStartOrFollow() throws Exception {
		// With no GPS fix at all, Start cannot be used.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		Intent live = searchAndTap("T100", "TR200");
		Fragment map = Robolectric.buildActivity(LiveTripActivity.class, live).setup().get().getSupportFragmentManager().getFragments().get(1);
		View start = map.getView().findViewById(R.id.start);
		assertFalse(start.isEnabled());
		// The first fix delivered to the app enables Start.
		shadowOf(locations).simulateLocation(at(43.68944, -79.61174));
		waitFor(() -> start.isEnabled());
		start.performClick();
		waitFor(() -> serverTrip(context, "101").getJSONArray("tripPoints").length() == 1);

		// the trip in progress, with no point stored yet, follows once a fix arrives
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		// A second live screen from the same intent, with the fix cleared again and no point
		// stored before Start's.
		Fragment again = Robolectric.buildActivity(LiveTripActivity.class, live).setup().get().getSupportFragmentManager().getFragments().get(1);
		// Two markers show that the map has been drawn before any fix.
		waitFor(() -> drawn(again, "markers").size() == 2);
		shadowOf(locations).simulateLocation(at(43.69689, -79.60728));
		// The camera ends on this stored point, not on the simulated fix, so following goes by the
		// trip's stored points.
		new TripPointsDAO().getInstance(context).saveTripPoint(101L, at(43.7, -79.6));
		// Lets two seconds of posted map work run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		LatLng followed = mapOf(again).getCameraPosition().target;
		// Joining the two doubles gives 43.7,-79.6 only when the camera target is exactly the
		// stored point.
		assertEquals("43.7,-79.6", followed.latitude + "," + followed.longitude);
	}

	@Test
	public void panningAgainAfterStartEndsTheEarlierRedrawLoop() throws Exception {
		// a point kept while tracking without a trip
		new TripPointsDAO().getInstance(context).saveTripPoint(0L, at(43.68944, -79.61174));
		// The controller is kept so the screen can be torn down at the end of the test.
		ActivityController<LiveTripActivity> trip = Robolectric.buildActivity(LiveTripActivity.class, searchAndTap("T100", "TR200")).setup();
		Fragment map = trip.get().getSupportFragmentManager().getFragments().get(1);
		// Three markers show that the map is drawn, with the trackless point shown among them.
		waitFor(() -> drawn(map, "markers").size() == 3);
		mapOf(map).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(43.7, -79.5), 12));
		// Reads the redraw thread that the first pan started, before Start replaces it.
		Thread first = (Thread) field(map, LiveTripFragment.class, "thread");
		map.getView().findViewById(R.id.start).performClick();
		// A pan after Start starts a new loop; the earlier thread must then end.
		mapOf(map).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(43.7, -79.5), 12));
		// Waits up to one second for the first thread to end.
		first.join(1000);
		assertFalse(first.isAlive());
		// Tearing the screen down stops its own loop, so no thread outlives the test.
		trip.pause().stop().destroy();
	}

	@Test
	public void aBatchTheServerDoesNotConfirmEndsTheSendingAndItsPointsStay() throws Exception {
		// trip 999 is not known to the server, which confirms none of its points
		new LogonDAO().getInstance(context).setTripTrailer("999", "T100", "TR200");
		// Trip 999 is put into the session as well as the stored logon, as a trip in progress
		// would be.
		SessionManager.updateTrip(context, new String[] { "999", "T100", "TR200" });
		TripPointsDAO points = new TripPointsDAO().getInstance(context);
		// 150 points one second apart, as in the earlier test of points the server does not take.
		for (int i = 0; i < 150; i++) {
			Location point = at(43.68944, -79.61174);
			point.setTime(point.getTime() + i * 1000);
			points.saveTripPoint(999L, point);
		}
		// Marks the stored trip complete, so the next live screen sends the points in its batches.
		new LogonDAO().getInstance(context).markTripAsComplete();
		// Opened with no intent, the live screen works from the stored trip.
		Robolectric.buildActivity(LiveTripActivity.class).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// The batch is not confirmed, so the sending stops and all 150 points stay.
		assertEquals(150L, (long) points.getNumberOfUnconfirmedTripPoints(false));
	}

	@Test
	public void transferringTheTripLeavesNoTripOnTheDevice() throws Exception {
		Intent live = searchAndTap("T100", "TR200");
		onTrip(context);
		FragmentActivity trip = Robolectric.buildActivity(LiveTripActivity.class, live).setup().get();
		// The transfer item asks for confirmation in a dialog shown after the progress dialog.
		shadowOf(trip).clickMenuItem(R.id.action_transfer_trip);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(SessionManager.getTrip(context));
		// Both the session and the stored logon are cleared by the transfer.
		assertNull(new LogonDAO().getInstance(context).getTripTrailer());
		assertEquals(MainMenuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineTripScreensSaySo() throws Exception {
		// The intent is taken while online, so the live screen can then be opened while offline.
		Intent live = searchAndTap("T102", "TR300");
		NetworkInfo online = offline(context);
		Activity search = Robolectric.buildActivity(SearchTripActivity.class).setup().get();
		// Offline, the search hides its form and offers Try again.
		assertEquals(View.GONE, search.findViewById(R.id.trip_number).getVisibility());
		assertEquals(View.VISIBLE, search.findViewById(R.id.try_again).getVisibility());

		Robolectric.buildActivity(LiveTripActivity.class, live).setup();
		// the Info tab and the Map tab each say that the trip can't be fetched
		int shown = 0;
		// Counts only dialogs still showing, since closed ones remain in the shown list.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) shown++;
		assertEquals(2, shown);

		// back online, Try again shows the form, which logs on
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online);
		// Restoring the network first lets Try again show the form.
		search.findViewById(R.id.try_again).performClick();
		type(search, "T100", "TR200");
		waitFor(() -> search.isFinishing());
	}

	@Test
	public void driverPinOpensTheDriversTripsAndAWrongPinSaysSo() throws Exception {
		Activity login = Robolectric.buildActivity(DriverLoginActivity.class).setup().get();
		EditText pin = (EditText) login.findViewById(R.id.manager_password);
		// A wrong driver PIN is rejected by the server with a toast, and the login button stays
		// visible.
		pin.setText("99999");
		login.findViewById(R.id.login_button).performClick();
		waitFor(() -> "Login failed".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());

		// This PIN is accepted; the list that opens is flagged as a driver's login.
		pin.setText("24680");
		login.findViewById(R.id.login_button).performClick();
		waitFor(() -> login.isFinishing());
		Intent list = shadowOf(app).getNextStartedActivity();
		assertTrue(list.getBooleanExtra("com.titantech.navtrack.driverLogin", false));
		// The first row of the driver's trips opens trip T100 live.
		Intent live = tapTrip(list);
		assertEquals(LiveTripActivity.class.getName(), live.getComponent().getClassName());
		assertEquals("T100", live.getStringExtra("com.titantech.navtrack.logon_trip_id"));

		Activity again = Robolectric.buildActivity(DriverLoginActivity.class).setup().get();
		// The network is cleared after the screen is set up, so the check happens when the button
		// is pressed.
		offline(context);
		again.findViewById(R.id.login_button).performClick();
		// Offline, the press shows a dialog instead of sending the login.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(View.VISIBLE, again.findViewById(R.id.login_button).getVisibility());
	}

	@Test
	public void demoTripReplaysTheRouteAndSendsEachPoint() throws Exception {
		FragmentActivity demo = Robolectric.buildActivity(AddTripActivity.class, searchAndTap("T101", "DEMO-1")).setup().get();
		Fragment map = demo.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// One marker shows that the demo map is drawn and ready to start.
		waitFor(() -> drawn(map, "markers").size() == 1);
		map.getView().findViewById(R.id.start).performClick();
		// Start hides itself once the replay begins.
		assertEquals(View.GONE, map.getView().findViewById(R.id.start).getVisibility());
		// 1 s to the start, then 100 steps of 25 ms along each segment, whose end is sent
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Each 2500 ms, 100 steps of 25 ms, finishes one segment and sends its end. The count
		// starts at 2, so one point is already sent by then.
		for (int sent = 2; sent <= 4; sent++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
			// The lambda needs an effectively final copy of the loop counter.
			int points = sent;
			waitFor(() -> serverTrip(context, "102").getJSONArray("tripPoints").length() == points);
		}
		List<LatLng> line = ((com.google.android.gms.maps.model.Polyline) drawn(map, "polylines").get(0)).getPoints();
		// The drawn line holds every step, so more than 200 points after the segments.
		assertTrue(line.size() > 200);
		// The last drawn point lies within 0.01 of latitude 43.7070.
		assertEquals(43.7070, line.get(line.size() - 1).latitude, 0.01);
	}

	@Test
	public void demoOffersStartOnceItsMapIsDrawnAndStopsWhenLeft() throws Exception {
		Intent intent = searchAndTap("T101", "DEMO-1");
		ActivityController<AddTripActivity> demo = Robolectric.buildActivity(AddTripActivity.class, intent).setup();
		Fragment map = demo.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		waitFor(() -> drawn(map, "markers").size() == 1);
		assertEquals(View.VISIBLE, map.getView().findViewById(R.id.start).getVisibility());
		map.getView().findViewById(R.id.start).performClick();
		// After 1500 ms, the replay is under way when the screen is left.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		com.google.android.gms.maps.model.Polyline line = (com.google.android.gms.maps.model.Polyline) drawn(map, "polylines").get(0);
		demo.pause().stop().destroy();
		// The line's point count at teardown; replay steps after it would add more.
		int drawnWhenLeft = line.getPoints().size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		// Five more seconds add no point, so leaving stopped the replay.
		assertEquals(drawnWhenLeft, line.getPoints().size());

		offline(context);
		FragmentActivity offline = Robolectric.buildActivity(AddTripActivity.class, intent).setup().get();
		// Offline, the demo does not offer Start.
		assertEquals(View.GONE, offline.findViewById(R.id.start).getVisibility());
	}

	@Test
	public void aResumedDemoWithoutStoredPointsReplaysAndKeepsItsNumbers() throws Exception {
		// A stored demo trip with its trailer in lower case, and no stored points.
		new LogonDAO().getInstance(context).setTripTrailer("102", "T101", "demo-1");
		// Opened with no intent, the demo resumes from the stored trip.
		FragmentActivity demo = Robolectric.buildActivity(AddTripActivity.class).setup().get();
		Fragment map = demo.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		waitFor(() -> drawn(map, "markers").size() == 1);
		map.getView().findViewById(R.id.start).performClick();
		waitFor(() -> serverTrip(context, "102").getJSONArray("tripPoints").length() == 1);
		// Replaying left the stored numbers unchanged, lower-case trailer included.
		assertEquals("[102, T101, demo-1]", java.util.Arrays.toString(new LogonDAO().getInstance(context).getTripTrailer()));
	}

	@Test
	public void recordingAPathStoresAndDrawsPointsAndLeavingDiscardsThem() throws Exception {
		// Recording a path needs no trip or search first.
		ActivityController<AddPathActivity> controller = Robolectric.buildActivity(AddPathActivity.class).setup();
		Fragment map = controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		map.getView().findViewById(R.id.start).performClick();
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// Start schedules a repeating alarm of 10000 ms. The test fires it by hand instead of
		// waiting.
		assertEquals(10000, alarm.interval);
		alarm.operation.send();
		idle();
		// The second alarm reads this new fix, so the two stored points differ.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(43.69689, -79.60728));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		// Each alarm fire stores one point: two fires, two points.
		assertEquals(2, new TripPointsDAO().getInstance(context).getTripPoints().size());
		List<?> polygons = drawn(map, "polygons");
		assertEquals(1, polygons.size());
		// The drawn polygon's points are read by reflection and hold both stored points.
		assertEquals(2, ((List<?>) field(polygons.get(0), polygons.get(0).getClass(), "points")).size());

		// Leaving the screen deletes the recorded points and cancels the alarm.
		controller.pause().stop().destroy();
		assertTrue(new TripPointsDAO().getInstance(context).getTripPoints().isEmpty());
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void aTripWithoutItsTrailerIsNotTakenAsStoredAndTheNextOneIs() {
		LogonDAO logon = new LogonDAO().getInstance(context);
		try {
			// A null trailer is refused with an SQLException and stores nothing.
			logon.setTripTrailer("101", "T100", null);
			fail();
		} catch (SQLException expected) {
		}
		logon.setTripTrailer("101", "T100", "TR200");
		// Index 2 of the stored logon is the trailer number.
		assertEquals("TR200", logon.getTripTrailer()[2]);
	}
}
