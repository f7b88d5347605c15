/*
 * Robolectric tests of location tracking: trip points saved by LocationService and by
 * LocationProcess, live points that bring reminders, alert tones released once played, restarts
 * after a reboot, and the fleet request rate. Setup joins an organisation through
 * TripJobsTest.join, which also returns the LocationManager that the tests feed with simulated
 * fixes. fused() starts LocationService and idles the main looper so its location requests are
 * registered before any fix arrives. TripJobsTest.onTrip puts the session on a trip, which
 * switches the services from live points to trip points.
 */
package com.jalvomex.navtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;

import com.jalvomex.navtrack.controller.ReminderActivity;
import com.jalvomex.navtrack.service.LocationProcess;
import com.jalvomex.navtrack.service.LocationService;
import com.jalvomex.navtrack.service.TrackingScheduleProcess;
import com.jalvomex.navtrack.sqlite.ReminderDAO;
import com.jalvomex.navtrack.sqlite.TripPointsDAO;

/** Location tracking: trip points from either service, live points with reminders, tracking again after a reboot. */
public class TrackingJobsTest extends AppTestBase {

	private LocationManager locations;
	private NotificationManager notifications;

	@Before
	public void joinOrganization() {
		// The LocationManager returned here is the one whose shadow delivers the simulated fixes.
		locations = TripJobsTest.join(context);
		notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private ServiceController<LocationService> fused() {
		// The main looper is idled after starting so the service's setup is done before the test
		// sends locations.
		ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	@Test
	public void withATripBothServicesSaveTripPoints() throws Exception {
		TripJobsTest.onTrip(context);
		ServiceController<LocationService> fused = fused();
		// With a trip active, the foreground notification reads "Tracking trip".
		assertEquals("Tracking trip", shadowOf(fused.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// halfway along the path, where the trip's second message is reached
		shadowOf(locations).simulateLocation(TripJobsTest.at(43.71898, -79.42909));
		TripPointsDAO points = new TripPointsDAO().getInstance(context);
		// The point must be stored locally and also confirmed by the server, leaving no
		// unconfirmed trip points.
		waitFor(() -> points.getTripPoints().size() == 1 && points.getNumberOfUnconfirmedTripPoints(true) == 0);
		waitFor(() -> shadowOf(notifications).getNotification(R.string.track_ensure) != null);
		fused.destroy();

		// The second service saves the next point on the same trip, so the server then holds two
		// points.
		Robolectric.buildService(LocationProcess.class).create();
		shadowOf(locations).simulateLocation(TripJobsTest.at(43.7537, -79.40849));
		waitFor(() -> TripJobsTest.serverTrip(context, "101").getJSONArray("tripPoints").length() == 2);
		assertEquals(2, points.getTripPoints().size());
	}

	@Test
	public void withoutATripLivePointsBringReminders() throws Exception {
		fused();
		shadowOf(locations).simulateLocation(TripJobsTest.at(43.7, -79.4));
		// Without a trip the fix is sent as a live point, and the reminders that come back are
		// stored and notified.
		waitFor(() -> shadowOf(notifications).getNotification(NotificationHelper.REMINDER_RECEIVED_NOTIFICATION_ID) != null);
		assertEquals(2, new ReminderDAO().getInstance(context).getReminders().size());
		Notification reminder = shadowOf(notifications).getNotification(NotificationHelper.REMINDER_RECEIVED_NOTIFICATION_ID);
		// Tapping the reminder notification opens ReminderActivity.
		assertEquals(ReminderActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void afterARebootTrackingResumesWithATrip() {
		Application app = (Application) context;
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TrackingScheduleProcess.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// With no trip, booting starts only TrackingScheduleProcess.
		assertNull(shadowOf(app).getNextStartedService());

		TripJobsTest.onTrip(context);
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The first started service is skipped so the next one, LocationService, is the one
		// checked.
		shadowOf(app).getNextStartedService();
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void alertTonesOfLiveAndTripPointsAreReleasedOncePlayed() throws Exception {
		// Every media source reports a 500 ms length, so each tone ends within the one-second idle
		// below, and the create listener collects every player made.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		fused();
		// in the organisation's exclusion zone
		shadowOf(locations).simulateLocation(TripJobsTest.at(43.6426, -79.3871));
		waitFor(() -> players.size() == 1);

		TripJobsTest.onTrip(context);
		// A minute of looper time passes before the second fix is sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		Location offThePath = TripJobsTest.at(43.6426, -79.3871);
		// The fix is stamped with the current elapsed realtime, taken after that minute.
		offThePath.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations).simulateLocation(offThePath);
		waitFor(() -> players.size() == 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (MediaPlayer player : players) {
			// END is reached only once a player has been released.
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		}
	}

	@Test
	public void aServiceStartedAgainInFleetModeTakesTheFleetRate() {
		ServiceController<LocationService> service = fused();
		SessionManager.setFleetRefTripId(context, "FT500");
		// The service is started again after the fleet trip id is set, so it rebuilds its
		// requests.
		service.startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		// 600000 ms is a ten-minute interval on the GPS request.
		assertEquals(600000, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
	}
}
