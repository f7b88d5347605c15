/*
 * Robolectric tests that drive the meeting screens and the meeting background services against the
 * test server and the local MeetingDAO. Setup stores the organisation pin "12345", and most tests
 * begin with listMeetings, which loads the server's three meetings into the list and into the
 * database. Meeting 601 is the invitation that gets accepted, declined or left, 602 is joined
 * without a decline button, and 603 is cancelled. The accept helper returns the alarms scheduled
 * on the AlarmManager; the alarm and saved helpers pick one by target service and boolean extra so
 * a service can be run with the same intent the alarm would deliver. The offline and online
 * helpers swap the active NetworkInfo, keeping the removed one in a field between the two calls.
 */
package com.jalvomex.navtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.jalvomex.navtrack.controller.JoinMeetingActivity;
import com.jalvomex.navtrack.controller.MeetingActivity;
import com.jalvomex.navtrack.controller.ViewMeetingsActivity;
import com.jalvomex.navtrack.fragment.MeetingChecklistFragment;
import com.jalvomex.navtrack.fragment.MeetingMapFragment;
import com.jalvomex.navtrack.service.LocationProcess;
import com.jalvomex.navtrack.service.MessagesProcess;
import com.jalvomex.navtrack.service.NotificationService;
import com.jalvomex.navtrack.service.TrackingScheduleProcess;
import com.jalvomex.navtrack.sqlite.MeetingDAO;
import com.jalvomex.navtrack.sqlite.TripPointsDAO;
import com.jalvomex.navtrack.valueobject.NavTrackMeeting;
import com.jalvomex.navtrack.valueobject.NavTrackMeetingChecklist;

/** The meetings list, the invitation, the meeting screen and the meeting work in the background. */
public class MeetingJobsTest extends AppTestBase {

	/**
	 * The shared context cast to Application, so shadowOf can read the queues of activities and
	 * services the app started.
	 */
	private Application app;
	private MeetingDAO meetings;
	/**
	 * The NetworkInfo that offline() removed, kept so online() can put it back; it stays null
	 * until offline() has run, and online() before that would also leave no network.
	 */
	private NetworkInfo network;

	@Before
	public void organization() {
		app = (Application) context;
		// The pin is committed synchronously before any screen is built, because the list, the DAO
		// queries and the server calls below are all keyed by "12345".
		context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("organization", "12345").commit();
		// Read by the tests to check what the screens stored locally, such as accept and decline
		// times.
		meetings = new MeetingDAO().getInstance(context);
	}

	@Test
	public void listStoresServerMeetingsShowsThemOfflineAndOpensInvitation() throws Exception {
		ListActivity list = listMeetings();
		assertEquals("Open day at the hub", rowText(list.getListView(), 0, R.id.meeting_subject));
		assertEquals("Weekly safety briefing", rowText(list.getListView(), 1, R.id.meeting_subject));
		assertEquals("cancelled", rowText(list.getListView(), 2, R.id.status));
		// The three server meetings were also written to the database under the pin; the offline
		// list at the end of this test depends on that copy.
		assertEquals(3, meetings.getMeetings("12345").size());

		// Position 1 is "Weekly safety briefing", meeting 601; not yet answered, it opens the
		// invitation screen with the meeting id as a long extra.
		list.getListView().performItemClick(null, 1, 0);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(JoinMeetingActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(601L, open.getLongExtra("com.titantech.navtrack.meeting", -1));

		offline();
		// A new list built with no active network still shows all three rows, so they come from
		// the database.
		ListActivity stored = Robolectric.buildActivity(ViewMeetingsActivity.class).setup().get();
		assertEquals(3, stored.getListView().getAdapter().getCount());
	}

	@Test
	public void acceptingInviteRecordsItSetsAlarmsAndOpensMeeting() throws Exception {
		listMeetings();
		Activity invitation = invitation(601);
		assertEquals("Weekly safety briefing", text(invitation, R.id.meeting_subject));
		assertEquals("scheduled", text(invitation, R.id.status));
		assertEquals("100 King St W\nToronto, ON M5X 1A9", text(invitation, R.id.location));
		assertEquals("Everyone sees everyone", text(invitation, R.id.location_sharing_mode));
		assertEquals("30 minutes before meeting start", text(invitation, R.id.start_sharing_location));

		// Clicking accept finishes the invitation, starts the meeting screen and leaves the alarms
		// the acceptance scheduled.
		List<ScheduledAlarm> alarms = accept(invitation);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(MeetingActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(601L, open.getLongExtra("com.titantech.navtrack.meeting", -1));
		assertNotNull(meetings.getMeeting(601L).getAcceptTime());
		// sharing from 30 minutes before the start to the end; reminders at 30 minutes and 1 hour, none
		// the day before, which has passed for a meeting 90 minutes away
		assertEquals(4, alarms.size());
		for (ScheduledAlarm a : alarms) {
			// No alarm is scheduled in the past, so none fires the moment it is set.
			assertTrue(a.triggerAtTime > System.currentTimeMillis());
		}
		NavTrackMeeting meeting = meetings.getMeeting(601L);
		// 30 * 60000 is 1,800,000 ms, so tracking starts exactly 30 minutes before the start,
		// matching the "30 minutes before meeting start" text on the invitation.
		assertEquals(meeting.getStartTime().getTime() - 30 * 60000, alarm(alarms, TrackingScheduleProcess.class, "startTracking").triggerAtTime);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm(alarms, TrackingScheduleProcess.class, "startTracking").type);
		// Tracking stops at the meeting's end time itself, with no offset.
		assertEquals(meeting.getEndTime().getTime(), alarm(alarms, TrackingScheduleProcess.class, "stopTracking").triggerAtTime);
		// The acceptance reached the server as well as the local database.
		assertTrue(server("getMeetings", "meetings").getJSONObject(0).has("acceptTime"));
		// from the list, the accepted meeting now opens the meeting itself
		listMeetings().getListView().performItemClick(null, 1, 0);
		assertEquals(MeetingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void declineReturnsToListAndJoinOpensMeetingWithoutInvite() throws Exception {
		listMeetings();
		Activity invitation = invitation(601);
		invitation.findViewById(R.id.decline_button).performClick();
		// Declining finishes the invitation and opens the meetings list.
		waitFor(() -> invitation.isFinishing());
		assertEquals(ViewMeetingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(meetings.getMeeting(601L).getDeclineTime());

		Activity open = invitation(602);
		// Meeting 602 gives no way to decline, and its accept button is labelled "Join meeting".
		assertEquals(View.GONE, open.findViewById(R.id.decline_button).getVisibility());
		assertEquals("Join meeting", text(open, R.id.accept_button));
		open.findViewById(R.id.accept_button).performClick();
		waitFor(() -> open.isFinishing());
		assertEquals(MeetingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Joining stores an accept time in the same way an accepted invitation does.
		assertNotNull(meetings.getMeeting(602L).getAcceptTime());
	}

	@Test
	public void cancelledMeetingOffersNoAnswerAndOfflineAnswerSaysSo() throws Exception {
		listMeetings();
		// For the cancelled meeting 603 the whole button bar is hidden, not only the buttons.
		assertEquals(View.GONE, invitation(603).findViewById(R.id.meeting_buttons).getVisibility());

		Activity invitation = invitation(601);
		// The network goes away after the screen is built, so only the click itself sees no
		// connection.
		offline();
		invitation.findViewById(R.id.accept_button).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// With no network the answer is shown as an alert, and no accept time is stored.
		assertNull(meetings.getMeeting(601L).getAcceptTime());
	}

	@Test
	public void meetingScreenShowsChecklistAndEtaAndLeaves() throws Exception {
		listMeetings();
		accept(invitation(601));
		Location here = new Location("gps");
		here.setLatitude(43.6677);
		here.setLongitude(-79.3533);
		here.setTime(new Date().getTime());
		// A trip point stamped with the current time is saved before the meeting screen opens, so
		// the device already has a stored position when the map page is shown.
		new TripPointsDAO().getInstance(context).saveTripPoint(0L, here);

		FragmentActivity screen = Robolectric.buildActivity(MeetingActivity.class, meetingIntent(601)).setup().get();
		// The meeting screen has three tabs; the checklist is read first, and the map is page
		// index 2.
		assertEquals(3, screen.getActionBar().getTabCount());
		ListView checklist = (ListView) screen.findViewById(R.id.checklist);
		// The checklist fills in after the screen is set up, so its three entries are waited for
		// before rows are built.
		waitFor(() -> checklist.getAdapter() != null && checklist.getAdapter().getCount() == 3);
		// Rows are built straight from the adapter with no view to reuse, so each row shows only
		// its own entry's data.
		View van = checklist.getAdapter().getView(0, null, checklist), sedan = checklist.getAdapter().getView(1, null, checklist);
		assertEquals("Van 3", ((TextView) van.findViewById(R.id.device_name)).getText().toString());
		// The time label depends on the entry: row 0 has left the meeting zone, and row 1 has
		// entered it.
		assertEquals("Left meeting zone at", ((TextView) van.findViewById(R.id.time_label)).getText().toString());
		assertEquals("Sedan 1", ((TextView) sedan.findViewById(R.id.device_name)).getText().toString());
		assertEquals("Entered meeting zone at", ((TextView) sedan.findViewById(R.id.time_label)).getText().toString());
		// The entered device has a join time, so its time view is visible.
		assertEquals(View.VISIBLE, sedan.findViewById(R.id.time).getVisibility());

		((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(2);
		// The duration view exists only once the map page is created, and it becomes visible once
		// an arrival estimate has been computed.
		waitFor(() -> screen.findViewById(R.id.duration) != null && screen.findViewById(R.id.duration).getVisibility() == View.VISIBLE);
		// The pattern accepts both "1 min" and counts such as "12 mins" after the fixed label.
		assertTrue(text(screen, R.id.duration).matches("Estimated time of arrival:\n\\d+ mins?"));

		offline();
		shadowOf(screen).clickMenuItem(R.id.action_leave_meeting);
		// Leaving with no network shows an alert instead of finishing the screen.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		online();
		shadowOf(screen).clickMenuItem(R.id.action_leave_meeting);
		// Back online, the same menu item finishes the screen.
		waitFor(() -> screen.isFinishing());
		assertEquals(ViewMeetingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(meetings.getMeeting(601L).getDeclineTime());
		// Leaving removes every alarm that accepting had set.
		assertTrue(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
		Intent stop = shadowOf(app).getNextStartedService();
		// The service started on leaving carries the stopTracking flag and the meeting id, so
		// tracking stops for meeting 601.
		assertTrue(stop.getBooleanExtra("com.titantech.navtrack.stopTracking", false));
		assertEquals(601L, stop.getLongExtra("com.titantech.navtrack.meeting", -1));
	}

	@Test
	public void meetingMapNamesUnnamedDevicesAndPollingStopsWhenLeft() throws Exception {
		listMeetings();
		accept(invitation(601));
		// this device has no tag and no stored trip point; it shares a location for the meeting
		ServerUtil.saveLivePoint("12345", "43.6490", "-79.3810", String.valueOf(new Date().getTime()), DeviceUtil.getDeviceInfo(context), "601");
		// Background tasks are queued in this list instead of running, so the test decides when
		// each one runs.
		List<Runnable> started = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(started::add);
		ActivityController<MeetingActivity> screen = Robolectric.buildActivity(MeetingActivity.class, meetingIntent(601)).setup();
		((ViewPager) screen.get().findViewById(R.id.pager)).setCurrentItem(2);
		// Each queued task runs and the main looper is then idled so its results reach the screen;
		// tasks queued during those runs are picked up too, and the loop ends only when none are
		// left.
		while (!started.isEmpty()) {
			started.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The map's "markers" field and each marker's "title" field are read by reflection, since
		// the test reads them as fields and not through an accessor.
		GoogleMap map = ((SupportMapFragment) fragment(screen.get(), MeetingMapFragment.class).getChildFragmentManager().findFragmentById(R.id.map)).getMap();
		List<String> titles = new ArrayList<>();
		for (Object marker : (List<?>) field(map, "markers")) titles.add((String) field(marker, "title"));
		assertTrue(titles.toString(), titles.contains("Sedan 1"));
		// The device with no tag is shown with a title starting "Unnamed device (ID: " instead of
		// a name.
		assertTrue(titles.toString(), titles.stream().anyMatch(title -> title.startsWith("Unnamed device (ID: ")));

		// a device marked present whose join time the server leaves out
		MeetingChecklistFragment checklist = fragment(screen.get(), MeetingChecklistFragment.class);
		// The JSON marks device 203 as present but has no join time.
		NavTrackMeetingChecklist present = checklist.parseJsonChecklist(new JSONObject("{checklistId: 1, meetingId: 601, deviceId: 203, isPresent: true}"));
		View row = checklist.new ChecklistsAdapter(screen.get(), Arrays.asList(present)).getView(0, null, (ListView) screen.get().findViewById(R.id.checklist));
		// The time view is INVISIBLE rather than GONE when there is no time, so the row keeps its
		// layout.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.time).getVisibility());

		screen.pause().stop().destroy();
		// Two minutes of looper time pass after the screen is destroyed; any poll still scheduled
		// would add a task to started, so an empty list shows that polling stopped with the
		// screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertTrue(started.isEmpty());
	}

	@Test
	public void messagesProcessNotifiesInvitesAndCancellationsAndConfirmsThem() throws Exception {
		listMeetings();
		// One start of the service is enough to fetch the invitation and the cancellation and to
		// post both.
		Robolectric.buildService(MessagesProcess.class, new Intent(context, MessagesProcess.class)).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// 103 is the invitation notification; a cancellation uses 104 plus the meeting id, so 603
		// gives 707.
		waitFor(() -> shadowOf(notifications).getNotification(103) != null && shadowOf(notifications).getNotification(104 + 603) != null);

		Intent tap = shadowOf(shadowOf(notifications).getNotification(103).contentIntent).getSavedIntent();
		assertEquals(ViewMeetingsActivity.class.getName(), tap.getComponent().getClassName());
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
		// Masking with the three flags checks that all of them are set, whatever other flags the
		// intent also has.
		assertEquals(flags, tap.getFlags() & flags);
		assertEquals("Meeting \"Quarterly review\" has been cancelled",
				shadowOf(notifications).getNotification(104 + 603).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// both were confirmed, so the server has nothing more for this device
		waitFor(() -> server("getMeetingInvites", "invites").length() == 0
				&& new JSONArray(ServerUtil.getDeviceQueue("12345", DeviceUtil.getDeviceInfo(context))).length() == 0);
	}

	@Test
	public void meetingAlarmsRemindAndShareLocationForTheMeeting() throws Exception {
		listMeetings();
		List<ScheduledAlarm> alarms = accept(invitation(601));
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		// Earlier services are cleared so the next started service read below is one started by
		// the tracking alarm.
		shadowOf(app).clearStartedServices();

		// A null flag matches the first alarm aimed at NotificationService, and the service runs
		// with that alarm's saved intent.
		Robolectric.buildService(NotificationService.class, saved(alarm(alarms, NotificationService.class, null))).create().startCommand(0, 1);
		waitFor(() -> shadowOf(notifications).getNotification(104) != null);
		assertTrue(shadowOf(notifications).getNotification(104).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
				.startsWith("Meeting \"Weekly safety briefing\" "));

		Robolectric.buildService(TrackingScheduleProcess.class, saved(alarm(alarms, TrackingScheduleProcess.class, "startTracking"))).create().startCommand(0, 1);
		// Starting tracking records meeting 601 as the current meeting and then starts
		// LocationProcess.
		waitFor(() -> prefs.getLong("currentMeetingId", -1) == 601);
		assertEquals(LocationProcess.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		Robolectric.buildService(TrackingScheduleProcess.class, saved(alarm(alarms, TrackingScheduleProcess.class, "stopTracking"))).create().startCommand(0, 1);
		// A one-element array, because the lambda passed to waitFor cannot assign a local
		// variable.
		Intent[] stopped = new Intent[1];
		waitFor(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
		assertEquals(LocationProcess.class.getName(), stopped[0].getComponent().getClassName());
		// Stopping tracking removes the current meeting key instead of writing -1.
		assertFalse(prefs.contains("currentMeetingId"));
	}

	@Test
	public void aMeetingEndingDuringATripLeavesTheTripTracked() throws Exception {
		// A trip is active in the session while meeting 601 is current.
		SessionManager.updateTrip(context, new String[] { "101", "T100", "TR200" });
		SessionManager.setCurrentMeetingId(context, 601);
		// Built by hand with the same two extras a stopTracking alarm carries.
		Intent end = new Intent(context, TrackingScheduleProcess.class).putExtra("com.titantech.navtrack.stopTracking", true)
				.putExtra("com.titantech.navtrack.meeting", 601L);
		ServiceController<TrackingScheduleProcess> process = Robolectric.buildService(TrackingScheduleProcess.class, end).create().startCommand(0, 1);
		waitFor(() -> shadowOf(process.get()).isStoppedBySelf());
		// The meeting is no longer current, and the getter reports -1 for that.
		assertEquals(-1, SessionManager.getCurrentMeetingId(context));
		// No service is stopped, so location tracking continues for the trip.
		assertNull(shadowOf(app).getNextStoppedService());
	}

	/**
	 * Builds the list and waits until all three server meetings are shown; this is what writes the
	 * meetings to MeetingDAO for the later steps.
	 */
	private ListActivity listMeetings() throws Exception {
		ListActivity list = Robolectric.buildActivity(ViewMeetingsActivity.class).setup().get();
		waitFor(() -> list.getListView().getAdapter().getCount() == 3);
		return list;
	}

	/**
	 * Carries only the meeting id; Robolectric fills in the activity class when the intent is
	 * passed to buildActivity.
	 */
	private static Intent meetingIntent(long id) {
		return new Intent().putExtra("com.titantech.navtrack.meeting", id);
	}

	private Activity invitation(long id) {
		return Robolectric.buildActivity(JoinMeetingActivity.class, meetingIntent(id)).setup().get();
	}

	/** Accepts on the invitation and gives the alarms that it set. */
	private List<ScheduledAlarm> accept(Activity invitation) throws Exception {
		invitation.findViewById(R.id.accept_button).performClick();
		waitFor(() -> invitation.isFinishing());
		// Returns every alarm on the AlarmManager at that moment, not only the ones this click
		// added.
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/**
	 * Returns the first alarm whose saved intent targets the service and, when a flag is given,
	 * has that boolean extra set to true; with a null flag any alarm for the service matches, and
	 * no match fails the test.
	 */
	private static ScheduledAlarm alarm(List<ScheduledAlarm> alarms, Class<?> service, String flag) {
		for (ScheduledAlarm a : alarms) {
			Intent i = saved(a);
			if (i.getComponent().getClassName().equals(service.getName()) && (flag == null || i.getBooleanExtra("com.titantech.navtrack." + flag, false))) return a;
		}
		throw new AssertionError("no alarm for " + service.getSimpleName() + " " + flag);
	}

	private static Intent saved(ScheduledAlarm alarm) {
		// The intent stored inside the alarm's PendingIntent, which is what the service receives
		// when the alarm fires.
		return shadowOf(alarm.operation).getSavedIntent();
	}

	private JSONArray server(String action, String list) throws Exception {
		// "getMeetings" selects the meetings call; any other action fetches the invites, and list
		// names the JSON array read from the reply.
		String reply = "getMeetings".equals(action) ? ServerUtil.getMeetings("12345", DeviceUtil.getDeviceInfo(context))
				: ServerUtil.getMeetingInvites("12345", DeviceUtil.getDeviceInfo(context));
		return new JSONObject(reply).getJSONArray(list);
	}

	private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
		// Returns the first fragment of the type attached to the support fragment manager, or
		// fails the test if there is none.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField searches only the object's own class, so a field declared in a
		// superclass is not found.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private void offline() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		network = manager.getActiveNetworkInfo();
		// A null active network is what the app's connectivity checks see as offline.
		shadowOf(manager).setActiveNetworkInfo(null);
	}

	private void online() {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String rowText(ListView list, int row, int id) {
		// Builds a fresh row view for that position and reads one TextView from it.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}
}
