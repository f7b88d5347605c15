/*
 * Exercises an organisation device's zone map, the reminders raised from a saved live location,
 * the tracking-schedule service and its alarms, and the project time log, all through Robolectric.
 * Before each test, organisation 12345 is stored in the MyPrefs preferences. Map checks read the
 * GoogleMap's private circle list by reflection, and schedule checks find alarms by their
 * PendingIntent request code. Offline branches show a stored copy (the zone, the projects file),
 * so those tests run the online part first to fill it.
 */
package com.jalvomex.navtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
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
import com.google.android.gms.maps.model.Circle;
import com.jalvomex.navtrack.controller.ProjectActivity;
import com.jalvomex.navtrack.controller.ProjectsActivity;
import com.jalvomex.navtrack.controller.ReminderActivity;
import com.jalvomex.navtrack.controller.ViewDeviceZonesActivity;
import com.jalvomex.navtrack.controller.ViewTrackingScheduleActivity;
import com.jalvomex.navtrack.service.TrackingScheduleProcess;
import com.jalvomex.navtrack.sqlite.ReminderDAO;
import com.jalvomex.navtrack.sqlite.TrackingScheduleDAO;
import com.jalvomex.navtrack.valueobject.NavTrackTrackingSchedule;

/** The device's zones, reminders, tracking schedule and projects, for a device of organisation 12345. */
public class DeviceJobsTest extends AppTestBase {

	/**
	 * This is the preferences file where the app keeps the organisation and the current project
	 * id, which the project tests check.
	 */
	private SharedPreferences prefs;

	@Before
	public void organisation() {
		prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		// commit writes synchronously, so the value is stored before any activity or service is
		// built.
		prefs.edit().putString("organization", "12345").commit();
	}

	@Test
	public void zonesShowFromServerAndFromStoredCopyOffline() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(43.6487);
		here.setLongitude(-79.3816);
		// The simulated fix is where the camera should end up. The zone circle comes from the
		// server at a different latitude, 43.6426.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		Intent intent = new Intent(context, ViewDeviceZonesActivity.class).putExtra("com.titantech.navtrack.isDevice", true);

		GoogleMap map = map(Robolectric.buildActivity(ViewDeviceZonesActivity.class, intent).setup().get());
		waitFor(() -> circles(map).size() == 1);
		assertEquals(43.6426, circles(map).get(0).getCenter().latitude, 1e-9);
		// Idling one second lets the delayed camera move run before its target is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(43.6487, map.getCameraPosition().target.latitude, 1e-9);

		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The second activity runs offline, so the zone's longitude -79.3871 has to come from the
		// copy stored by the online run.
		GoogleMap offline = map(Robolectric.buildActivity(ViewDeviceZonesActivity.class, intent).setup().get());
		assertEquals(-79.3871, circles(offline).get(0).getCenter().longitude, 1e-9);
	}

	@Test
	public void zonesShowWhenTheDeviceHasNoPointNorLastKnownLocation() throws Exception {
		// Only the provider is enabled and no fix is simulated, so the screen has neither a device
		// point nor a last known location and must still draw the zone.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Intent intent = new Intent(context, ViewDeviceZonesActivity.class).putExtra("com.titantech.navtrack.isDevice", true);
		GoogleMap map = map(Robolectric.buildActivity(ViewDeviceZonesActivity.class, intent).setup().get());
		waitFor(() -> circles(map).size() == 1);
	}

	@Test
	public void remindersFromLivePointsNewestFirstAndClearAll() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(43.6487);
		here.setLongitude(-79.3816);
		here.setTime(new Date().getTime());
		// Saving this one live location is expected to produce two reminders and a single
		// notification.
		new LocationHelper().saveLiveLocation(context, here, "12345");
		waitFor(() -> new ReminderDAO().getInstance(context).reminderCount() == 2);
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());

		Activity reminders = Robolectric.buildActivity(ReminderActivity.class, new Intent()).setup().get();
		// Opening the reminder list cancels the posted notification.
		assertEquals(0, shadowOf(notifications).size());
		ListView list = (ListView) reminders.findViewById(R.id.listView1);
		// Rows are newest first, so the reminder stored last is at position 0.
		assertEquals("Hand in fuel receipts by Friday", row(list, 0, R.id.reminder_reminder));
		assertEquals("Check tyre pressure before leaving the yard", row(list, 1, R.id.reminder_reminder));
		assertEquals(View.GONE, reminders.findViewById(R.id.no_messages_receieved).getVisibility());

		reminders.findViewById(R.id.clear_all).performClick();
		// Clear all empties the reminder table and then starts the zones screen.
		assertEquals(0L, (long) new ReminderDAO().getInstance(context).reminderCount());
		assertEquals(ViewDeviceZonesActivity.class.getName(), shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void scheduleIsFetchedStoredListedAndArmsAlarms() throws Exception {
		// With both extras, the service fetches and stores the schedule and then arms the next
		// slot. The stop alarm (code 2) is awaited as the sign that arming has happened.
		runSchedule(new Intent().putExtra("com.titantech.navtrack.updateTrackingSchedule", true)
				.putExtra("com.titantech.navtrack.scheduleNextTrackingSlot", true));
		waitFor(() -> alarm(2) != null);
		assertEquals(6, new TrackingScheduleDAO().getInstance(context).getAllSchedules().size());
		// The update alarm (code 3) is more than 59 minutes ahead: 59 * 60000 ms.
		assertTrue(alarm(3).getTriggerAtMs() > new Date().getTime() + 59 * 60000);

		ListView windows = ((android.app.ListActivity) Robolectric.buildActivity(ViewTrackingScheduleActivity.class, new Intent()).setup().get()).getListView();
		assertEquals(6, windows.getAdapter().getCount());
		// Rows read as day name, two spaces, then start - end in 24-hour form, and six windows are
		// expected from Monday at 0 to Saturday at 5.
		assertEquals("Monday  07:00 - 19:00", windows.getAdapter().getItem(0));
		assertEquals("Saturday  09:00 - 13:00", windows.getAdapter().getItem(5));
	}

	@Test
	public void nextTrackingStartsAtTheFirstWindowOfTheDay() throws Exception {
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		int day = tomorrow.get(Calendar.DAY_OF_WEEK);
		// Two windows for tomorrow's weekday are stored in reverse order (14-18 before 8-12), so
		// the test shows the service picks the earliest start, not the first stored.
		new TrackingScheduleDAO().getInstance(context).updateSchedules(Arrays.asList(
				new NavTrackTrackingSchedule(day, 14, 18), new NavTrackTrackingSchedule(day, 8, 12)));
		runSchedule(new Intent().putExtra("com.titantech.navtrack.scheduleNextTrackingSlot", true));
		waitFor(() -> alarm(2) != null);

		Calendar start = (Calendar) tomorrow.clone();
		start.set(Calendar.HOUR_OF_DAY, 8);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		// The start alarm is at tomorrow 08:00 and the stop alarm four hours later, 4 * 3600000
		// ms, at 12:00. The window that starts earliest sets both times.
		assertEquals(start.getTimeInMillis(), alarm(1).getTriggerAtMs());
		assertEquals(start.getTimeInMillis() + 4 * 3600000, alarm(2).getTriggerAtMs());
	}

	@Test
	public void projectsListOpensProjectAndStartLogsTime() throws Exception {
		// a stored list from when there were no projects shows the message until the server's list comes
		java.io.FileOutputStream stored = context.openFileOutput("projectsFile", Context.MODE_PRIVATE);
		// An empty project list stands in the projects file before the screen opens.
		stored.write("{\"projects\":[]}".getBytes());
		stored.close();
		ProjectsActivity projects = Robolectric.buildActivity(ProjectsActivity.class, new Intent()).setup().get();
		ListView list = (ListView) projects.findViewById(R.id.projects_list);
		// The server's two projects replace it: the list is shown and the no-projects message is
		// hidden.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, projects.findViewById(R.id.message).getVisibility());
		assertEquals("Warehouse racking install", row(list, 0, R.id.project_name));
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf((Application) context).getNextStartedActivity();
		// Item 0 opens the project with id string "401".
		assertEquals("401", open.getStringExtra("com.titantech.navtrack.project"));

		Activity project = Robolectric.buildActivity(ProjectActivity.class, open).setup().get();
		waitFor(() -> project.findViewById(R.id.start_btn).getVisibility() == View.VISIBLE);
		// After loading, project 401 shows 2h 30m logged, with start visible and stop hidden.
		assertEquals("2h 30m", text(project, R.id.total_time_logged));
		assertEquals(View.GONE, project.findViewById(R.id.stop_btn).getVisibility());
		// Start swaps the buttons and stores 401 as the current project id.
		project.findViewById(R.id.start_btn).performClick();
		waitFor(() -> project.findViewById(R.id.stop_btn).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, project.findViewById(R.id.start_btn).getVisibility());
		assertEquals("401", prefs.getString("currentProjectId", null));
	}

	@Test
	public void stopAsksForWorkDescriptionAndAddsTheTime() throws Exception {
		// Starts project 402 on the server 90 minutes ago (90 * 60000 ms) and marks it current, so
		// the screen opens in the running state.
		ServerUtil.startProject("12345", DeviceUtil.getDeviceInfo(context), "402", String.valueOf(new Date().getTime() - 90 * 60000));
		SessionManager.setCurrentProjectId(context, "402");
		Activity project = Robolectric.buildActivity(ProjectActivity.class,
				new Intent().putExtra("com.titantech.navtrack.project", "402")).setup().get();
		waitFor(() -> project.findViewById(R.id.stop_btn).getVisibility() == View.VISIBLE);
		// While the project runs, the total shows 0h 0m.
		assertEquals("0h 0m", text(project, R.id.total_time_logged));

		project.findViewById(R.id.stop_btn).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("Checked trucks 1 to 7");
		// Stop asks for a work description. After confirming, the total shows the 90 running
		// minutes as 1h 30m and the current project id is removed.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Checked trucks 1 to 7".equals(text(project, R.id.work_description)));
		assertEquals("1h 30m", text(project, R.id.total_time_logged));
		assertEquals(View.VISIBLE, project.findViewById(R.id.start_btn).getVisibility());
		assertNull(prefs.getString("currentProjectId", null));
	}

	@Test
	public void projectsOfflineShowStoredListAndSayNotConnected() throws Exception {
		ProjectsActivity online = Robolectric.buildActivity(ProjectsActivity.class, new Intent()).setup().get();
		// Opening the list online fills the stored projects file that the offline screen reads
		// later.
		waitFor(() -> ((ListView) online.findViewById(R.id.projects_list)).getAdapter() != null);
		Activity project = Robolectric.buildActivity(ProjectActivity.class,
				new Intent().putExtra("com.titantech.navtrack.project", "401")).setup().get();
		waitFor(() -> project.findViewById(R.id.start_btn).getVisibility() == View.VISIBLE);

		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Offline, start raises a not-connected alert.
		project.findViewById(R.id.start_btn).performClick();
		AlertDialog notConnected = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notConnected.isShowing());
		notConnected.dismiss();

		// the stored list shows with no alert, and a swipe says it is not connected
		ProjectsActivity offline = Robolectric.buildActivity(ProjectsActivity.class, new Intent()).setup().get();
		assertEquals(2, ((ListView) offline.findViewById(R.id.projects_list)).getAdapter().getCount());
		// assertSame shows that opening the list offline raised no new alert.
		assertSame(notConnected, ShadowAlertDialog.getLatestAlertDialog());
		// SwipeRefreshLayout keeps its refresh listener private, so the listener is read by
		// reflection and called directly to stand for a swipe.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(offline.findViewById(R.id.swipe))).onRefresh();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	private void runSchedule(Intent intent) {
		// create then startCommand runs the service's start path with the intent's extras, as the
		// system would after startService.
		Robolectric.buildService(TrackingScheduleProcess.class, intent).create().startCommand(0, 1);
	}

	/** The alarm the tracking schedule set with this request code (1 start, 2 stop, 3 update). */
	private ScheduledAlarm alarm(int requestCode) {
		// Returns the first alarm whose PendingIntent has the given request code, or null while
		// none is armed, which is what the waits in the tests rely on.
		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		for (ScheduledAlarm alarm : alarms) {
			if (shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
		}
		return null;
	}

	private static GoogleMap map(FragmentActivity activity) {
		// The zones fragment hosts the map fragment as its child, so the map is found through the
		// child fragment manager.
		Fragment zones = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		return ((SupportMapFragment) zones.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@SuppressWarnings("unchecked")
	private static List<Circle> circles(GoogleMap map) throws Exception {
		// The circles are read from GoogleMap's private list named circles, by reflection.
		Field f = GoogleMap.class.getDeclaredField("circles");
		f.setAccessible(true);
		return (List<Circle>) f.get(map);
	}

	private static String row(ListView list, int position, int id) {
		// With a null convertView, getView builds a fresh row for the position.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
