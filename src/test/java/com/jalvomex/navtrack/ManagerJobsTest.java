/*
 * Exercises the manager side: password login, the trips and devices lists of the manager screen, a
 * trip's map, one device's page and the all-devices map. Before each test the organization
 * preference is set to 12345, and most tests also store managerPassword so the manager screens
 * open already logged in. Lists and maps fill asynchronously, so tests wait on an adapter count or
 * on camera, which reports null until the map has moved off 0,0. Two helpers reach private fields
 * by reflection: one fires a swipe refresh, and the other reads the shapes drawn on a map.
 */
package com.jalvomex.navtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.jalvomex.navtrack.controller.MainMenuActivity;
import com.jalvomex.navtrack.controller.ManagerDeviceActivity;
import com.jalvomex.navtrack.controller.ManagerLoginActivity;
import com.jalvomex.navtrack.controller.ManagerTripActivity;
import com.jalvomex.navtrack.controller.ManagerTripDeviceActivity;
import com.jalvomex.navtrack.controller.ManagerViewAllDevicesActivity;
import com.jalvomex.navtrack.fragment.ManagerDeviceLocationFragment;
import com.jalvomex.navtrack.fragment.ManagerTripsFragment;

/** The manager's jobs: login, the trips and devices tabs, a trip's map, a device, all devices. */
public class ManagerJobsTest extends AppTestBase {

	/**
	 * These two fields are reset by organization() before each test.
	 */
	private SharedPreferences prefs;
	private Application app;

	@Before
	public void organization() {
		app = (Application) context;
		prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		// commit writes synchronously, so the activities built next already see the organisation
		// PIN.
		prefs.edit().putString("organization", "12345").commit();
	}

	@Test
	public void passwordOpensManagerMenuAndIsKept() throws Exception {
		Activity login = Robolectric.buildActivity(ManagerLoginActivity.class, new Intent()).setup().get();
		((EditText) login.findViewById(R.id.manager_password)).setText("manager1");
		login.findViewById(R.id.login_button).performClick();
		waitFor(() -> login.isFinishing());

		assertEquals(ManagerTripDeviceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("manager1", prefs.getString("managerPassword", null));
		Activity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		assertEquals("Manager menu", ((TextView) menu.findViewById(R.id.login_manager)).getText().toString());
	}

	@Test
	public void wrongPasswordOrOfflineStaysOnLogin() throws Exception {
		Activity login = Robolectric.buildActivity(ManagerLoginActivity.class, new Intent()).setup().get();
		((EditText) login.findViewById(R.id.manager_password)).setText("guess");
		login.findViewById(R.id.login_button).performClick();
		// A wrong password is reported by a toast after the server answers. The button stays
		// usable and no password is stored.
		waitFor(() -> "Login failed".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertFalse(login.isFinishing());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
		assertNull(prefs.getString("managerPassword", null));

		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		((EditText) login.findViewById(R.id.manager_password)).setText("manager1");
		login.findViewById(R.id.login_button).performClick();
		// When offline, the dialog appears at once with no wait, and even the right password is
		// not stored.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(prefs.getString("managerPassword", null));
	}

	@Test
	public void tripsTabListsTripsAndSwipeRefreshesTheirProgress() throws Exception {
		prefs.edit().putString("managerPassword", "manager1").commit();
		FragmentActivity menu = Robolectric.buildActivity(ManagerTripDeviceActivity.class).setup().get();
		ListView trips = (ListView) menu.findViewById(R.id.listView2);
		// The list counts as loaded once its adapter holds the three trips of this organisation.
		waitFor(() -> trips.getAdapter() != null && trips.getAdapter().getCount() == 3);
		assertEquals("0% complete", rowText(trips, 0, R.id.trip_completed));
		assertEquals("TR200", rowText(trips, 0, R.id.trip_trailer));
		assertEquals("T102", rowText(trips, 2, R.id.trip_trip));

		// the driver of T100 reaches the middle of its path
		ServerUtil.savePoint("12345", "101", "43.72964", "-79.44901", String.valueOf(System.currentTimeMillis()), DeviceUtil.getDeviceInfo(context));
		// Calls the layout's refresh listener directly rather than simulating a swipe gesture.
		swipe((SwipeRefreshLayout) menu.findViewById(R.id.manager_trips_layout));
		waitFor(() -> !rowText(trips, 0, R.id.trip_completed).equals("0% complete"));
		// Only the leading number before "%" is parsed, and the test asks for more than 40, not an
		// exact figure.
		assertTrue(Integer.parseInt(rowText(trips, 0, R.id.trip_completed).split("%")[0]) > 40);
	}

	@Test
	public void tapOnTripOpensItsMapAtTheTrucksLastPoint() throws Exception {
		prefs.edit().putString("managerPassword", "manager1").commit();
		FragmentActivity menu = Robolectric.buildActivity(ManagerTripDeviceActivity.class).setup().get();
		ListView trips = (ListView) menu.findViewById(R.id.listView2);
		waitFor(() -> trips.getAdapter() != null && trips.getAdapter().getCount() == 3);
		// performItemClick(null, 2, 2) clicks position 2 with id 2. That row carries trip id 103.
		trips.performItemClick(null, 2, 2);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals("103", open.getStringExtra("com.titantech.navtrack.trip"));

		// The trip screen is built from the captured intent, so it receives the same trip extra.
		FragmentActivity trip = Robolectric.buildActivity(ManagerTripActivity.class, open).setup().get();
		waitFor(() -> camera(trip.getSupportFragmentManager().findFragmentById(R.id.fragment_container)) != null);
		assertAt(43.7064, -79.3072, camera(trip.getSupportFragmentManager().findFragmentById(R.id.fragment_container)));
	}

	@Test
	public void tripWithNoPointsYetShowsItsPlannedPathAndZones() throws Exception {
		FragmentActivity trip = Robolectric.buildActivity(ManagerTripActivity.class,
				new Intent().putExtra("com.titantech.navtrack.trip", "101")).setup().get();
		Fragment map = trip.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		waitFor(() -> camera(map) != null);
		// the start of trip T100's path, from the airport warehouse
		assertEquals(43.6894, camera(map).latitude, 0.01);
		assertEquals(-79.6117, camera(map).longitude, 0.01);
		// The drawn lists must hold at least one circle and one polygon, the zones drawn for this
		// trip.
		assertFalse(drawn(map, "circles").isEmpty());
		assertFalse(drawn(map, "polygons").isEmpty());
	}

	@Test
	public void tripsListLeftWhileLoadingStillLoads() throws Exception {
		prefs.edit().putString("managerPassword", "manager1").commit();
		List<Runnable> started = new ArrayList<>();
		// The AsyncTask executor only collects tasks, so the fragment's load is held until the
		// test runs it by hand.
		ShadowPausedAsyncTask.overrideExecutor(started::add);
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ManagerTripsFragment()).commitNow();
		// The host is destroyed before the held task runs. Exactly one load must have been queued.
		host.pause().stop().destroy();
		assertEquals(1, started.size());
		started.get(0).run();
		// Idling the main looper delivers the result that the task posted. Finishing after the
		// host is gone must show no toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void devicesTabOpensDeviceInfoAndMap() throws Exception {
		prefs.edit().putString("managerPassword", "manager1").commit();
		FragmentActivity menu = Robolectric.buildActivity(ManagerTripDeviceActivity.class).setup().get();
		ListView devices = (ListView) menu.findViewById(R.id.listView1);
		// The list counts as loaded once the adapter holds three or more devices.
		waitFor(() -> devices.getAdapter() != null && devices.getAdapter().getCount() >= 3);
		assertEquals("Truck 7", rowText(devices, 0, R.id.device_name));
		assertEquals("416-555-0107", rowText(devices, 0, R.id.device_phone));
		devices.performItemClick(null, 0, 0);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals("201", open.getStringExtra("com.titantech.navtrack.device"));

		FragmentActivity device = Robolectric.buildActivity(ManagerDeviceActivity.class, open).setup().get();
		// The device page fills device_id asynchronously, so it is the signal that the details
		// have arrived.
		waitFor(() -> "seed-os-201".equals(((TextView) device.findViewById(R.id.device_id)).getText().toString()));
		assertEquals("Truck 7", ((TextView) device.findViewById(R.id.device_tag)).getText().toString());
		assertEquals("416-555-0107", ((TextView) device.findViewById(R.id.device_phone_number)).getText().toString());
		Fragment map = null;
		// The location fragment is found by its type among the page's fragments, not by a
		// container id.
		for (Fragment f : device.getSupportFragmentManager().getFragments()) if (f instanceof ManagerDeviceLocationFragment) map = f;
		// map is reassigned in the loop, so it is copied into a final local that the lambda can
		// capture.
		Fragment location = map;
		waitFor(() -> camera(location) != null);
		assertAt(43.6488, -79.3816, camera(location));
	}

	@Test
	public void viewAllShowsEveryDeviceOnOneMap() throws Exception {
		prefs.edit().putString("managerPassword", "manager1").commit();
		FragmentActivity menu = Robolectric.buildActivity(ManagerTripDeviceActivity.class).setup().get();
		// view_all opens the all-devices screen, which is then built from the captured intent.
		menu.findViewById(R.id.view_all).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		FragmentActivity all = Robolectric.buildActivity(ManagerViewAllDevicesActivity.class, open).setup().get();
		Fragment location = all.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		waitFor(() -> camera(location) != null);
		assertAt(43.6487, -79.3816, camera(location));
	}

	private static String rowText(ListView list, int row, int id) {
		// Each call inflates a fresh row, so reading it again inside waitFor always shows the
		// adapter's current data.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	private static void swipe(SwipeRefreshLayout layout) throws Exception {
		// This reads the private mListener field, so it depends on that field's name. If no
		// listener has been set, the cast value is null and onRefresh throws.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
	}

	/** Where the map of a fragment looks, once it has been moved from its start. */
	private static LatLng camera(Fragment fragment) {
		LatLng target = ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMap().getCameraPosition().target;
		// A camera target of exactly 0,0 is taken to mean not moved yet, so a real target there
		// would also read as null.
		return target.latitude == 0 && target.longitude == 0 ? null : target;
	}

	/** What the map of a fragment holds, of one kind: markers, polylines, polygons or circles. */
	private static List<?> drawn(Fragment fragment, String kind) throws Exception {
		GoogleMap map = ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
		// kind must be a field name declared on the GoogleMap class in use; any other name throws
		// NoSuchFieldException.
		Field f = GoogleMap.class.getDeclaredField(kind);
		f.setAccessible(true);
		return (List<?>) f.get(map);
	}

	private static void assertAt(double latitude, double longitude, LatLng at) {
		// Both coordinates must match within 1e-6 degrees.
		assertEquals(latitude, at.latitude, 1e-6);
		assertEquals(longitude, at.longitude, 1e-6);
	}
}
