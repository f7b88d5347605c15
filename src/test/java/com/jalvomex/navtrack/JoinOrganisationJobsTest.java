/*
 * Drives the launch, PIN-joining, organisation-list and main-menu screens under Robolectric and
 * checks where each one sends the user. Most tests build an activity, fill its five PIN boxes
 * through type, click a button, wait until the screen reaches the expected state, and then read
 * the started activity or service from the application's shadow queues. The join helper runs the
 * whole PIN flow and drains started services, so a test can first join one or more organisations
 * and then check the list or the menu. Within a test, state carries from step to step through
 * SessionManager, the subscription DAO and the MyPrefs shared preferences.
 */
package com.jalvomex.navtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvomex.navtrack.controller.AppointmentMainMenuActivity;
import com.jalvomex.navtrack.controller.EnterPinActivity;
import com.jalvomex.navtrack.controller.MainMenuActivity;
import com.jalvomex.navtrack.controller.ManagePinsActivity;
import com.jalvomex.navtrack.controller.ProjectActivity;
import com.jalvomex.navtrack.controller.SplashActivity;
import com.jalvomex.navtrack.controller.fleet.EnterDriverIdActivity;
import com.jalvomex.navtrack.controller.fleet.StartTrackingTripActivity;
import com.jalvomex.navtrack.service.MessagesProcess;
import com.jalvomex.navtrack.service.TrackingScheduleProcess;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;

/** The launch, joining an organisation by its PIN, the organisations list and the main menu. */
public class JoinOrganisationJobsTest extends AppTestBase {

	@Test
	public void launchRoutesToTheSessionsHomeScreen() throws Exception {
		// Each launch sees the session left by the step before it, so the order matters: with no
		// session the main menu opens, a fleet session with "driver" opens driver-id entry, and
		// one with "trip" opens trip start.
		assertEquals(MainMenuActivity.class, launch(false));
		SessionManager.initFleetBusinessTypeSession(context, "fleet-management", "34567", "Metro Haulage", null, "driver");
		assertEquals(EnterDriverIdActivity.class, launch(false));
		SessionManager.initFleetBusinessTypeSession(context, "fleet-management", "23456", "Swift Couriers", null, "trip");
		assertEquals(StartTrackingTripActivity.class, launch(false));
		SessionManager.setProfessionalCredentials(context, "physio1");
		// Once professional credentials are set, the appointment menu opens even though the fleet
		// session with "trip" is still in place.
		assertEquals(AppointmentMainMenuActivity.class, launch(false));
		// with the exit extra the splash waits for its button
		assertEquals(AppointmentMainMenuActivity.class, launch(true));
	}

	@Test
	public void pinJoinsOrganisationAndOpensMainMenu() throws Exception {
		EnterPinActivity pin = Robolectric.buildActivity(EnterPinActivity.class, new Intent()).setup().get();
		type(pin, "12345");
		pin.findViewById(R.id.continue_but).performClick();
		// The lookup answers asynchronously, so the test waits for the login button to appear
		// instead of clicking at once.
		waitFor(() -> pin.findViewById(R.id.login_button).getVisibility() == View.VISIBLE);
		assertEquals("Northwind Freight", text(pin, R.id.confirm_org));
		pin.findViewById(R.id.login_button).performClick();
		waitFor(pin::isFinishing);

		// getNextStartedService and getNextStartedActivity each remove the entry they return, so
		// every check consumes one start from its queue.
		assertEquals(TrackingScheduleProcess.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertEquals(MainMenuActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Northwind Freight", new SubscriptionDAO().getInstance(context).getActiveName());
		// The joined PIN ends up in the organization preference, which the main menu and the
		// manager tests read.
		assertEquals("12345", prefs().getString("organization", null));
	}

	@Test
	public void anOrganisationsBannerShowsWithItsName() throws Exception {
		EnterPinActivity pin = Robolectric.buildActivity(EnterPinActivity.class, new Intent()).setup().get();
		type(pin, "23456");
		pin.findViewById(R.id.continue_but).performClick();
		waitFor(() -> pin.findViewById(R.id.org_banner_img).getVisibility() == View.VISIBLE);
		assertEquals("Swift Couriers", text(pin, R.id.confirm_org));
	}

	@Test
	public void confirmOpensTheScreenOfTheBusinessType() throws Exception {
		assertEquals(AppointmentMainMenuActivity.class.getName(), join("45678"));
		assertEquals(StartTrackingTripActivity.class.getName(), join("23456"));
		assertEquals(EnterDriverIdActivity.class.getName(), join("34567"));
		// Every join overwrites the session PIN, so only the last one, 34567, remains.
		assertEquals("34567", SessionManager.getOrganizationPin(context));
	}

	@Test
	public void wrongStoredOrDeclinedPinIsNotJoined() throws Exception {
		join("12345");
		EnterPinActivity pin = Robolectric.buildActivity(EnterPinActivity.class, new Intent()).setup().get();
		type(pin, "99999");
		pin.findViewById(R.id.continue_but).performClick();
		// An unknown PIN is reported by a toast once the lookup returns. The button then reads Try
		// again and the boxes stay shown for another attempt.
		waitFor(() -> context.getString(R.string.invalid_pin_try_again).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals(context.getString(R.string.try_again), text(pin, R.id.continue_but));
		assertEquals(View.VISIBLE, pin.findViewById(R.id.pin_numbers).getVisibility());

		type(pin, "12345");
		pin.findViewById(R.id.continue_but).performClick();
		// An already-joined PIN is refused with no wait, and the boxes are cleared for new input.
		assertEquals(context.getString(R.string.existing_pin), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(pin, R.id.pin_1));

		type(pin, "45678");
		pin.findViewById(R.id.continue_but).performClick();
		waitFor(() -> pin.findViewById(R.id.cancel_button).getVisibility() == View.VISIBLE);
		// Declining the found organisation hides its name and stores nothing, so the only
		// subscription is still the first join.
		pin.findViewById(R.id.cancel_button).performClick();
		assertEquals(View.GONE, pin.findViewById(R.id.confirm_org).getVisibility());
		assertEquals(1, new SubscriptionDAO().getInstance(context).getSubscriptions().size());
	}

	@Test
	public void backOnThePinScreenClosesItOnlyWhenOpenedFromTheList() {
		EnterPinActivity first = Robolectric.buildActivity(EnterPinActivity.class, new Intent()).setup().get();
		first.onBackPressed();
		assertFalse(first.isFinishing());

		EnterPinActivity added = Robolectric.buildActivity(EnterPinActivity.class, new Intent()
				.putExtra("com.titantech.navtrack.back", ManagePinsActivity.class.toString())).setup().get();
		added.onBackPressed();
		assertTrue(added.isFinishing());
	}

	@Test
	public void offlinePinEntryWaitsForTheNetwork() throws Exception {
		// The live network info is saved first so it can be restored later in this test.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		EnterPinActivity pin = Robolectric.buildActivity(EnterPinActivity.class, new Intent()).setup().get();
		// With no active network the PIN boxes are hidden, and Try again keeps them hidden until a
		// network is back.
		assertEquals(View.GONE, pin.findViewById(R.id.pin_numbers).getVisibility());
		pin.findViewById(R.id.try_again).performClick();
		assertEquals(View.GONE, pin.findViewById(R.id.pin_numbers).getVisibility());
		shadowOf(cm).setActiveNetworkInfo(online);
		pin.findViewById(R.id.try_again).performClick();
		// Once online, Try again shows the boxes and hides the network notice.
		assertEquals(View.VISIBLE, pin.findViewById(R.id.pin_numbers).getVisibility());
		assertEquals(View.GONE, pin.findViewById(R.id.network).getVisibility());
	}

	@Test
	public void organisationsListMakesTappedOneActive() throws Exception {
		// After these two joins, 12345 is the active organisation. Row 0 belongs to 45678, which
		// was joined first, and row 1 belongs to the active one.
		join("45678");
		join("12345");
		ManagePinsActivity list = Robolectric.buildActivity(ManagePinsActivity.class, new Intent()).setup().get();
		ListView rows = list.getListView();
		assertEquals(2, rows.getAdapter().getCount());
		// getView with a null convertView inflates a fresh row. The row for 45678 has no
		// background, and only the active row is tinted with the selected colour.
		View lakeside = rows.getAdapter().getView(0, null, rows);
		assertEquals("Lakeside Physiotherapy", ((TextView) lakeside.findViewById(R.id.pin_list_organization_name)).getText().toString());
		assertNull(lakeside.getBackground());
		assertEquals(context.getColor(R.color.track_ensure_pin_background_selected),
				((ColorDrawable) rows.getAdapter().getView(1, null, rows).getBackground()).getColor());

		// "add organisation" opens the PIN entry on top of the list, which Back returns to
		shadowOf(list).clickMenuItem(R.id.add_organization);
		Intent add = shadowOf(app()).getNextStartedActivity();
		assertEquals(EnterPinActivity.class.getName(), add.getComponent().getClassName());
		// The list stays open under the PIN entry, so the added organisation comes back to it.
		assertFalse(list.isFinishing());

		// Tapping the inactive row switches to it: a Success toast, then the main menu, and its
		// PIN is saved as the organization.
		lakeside.performClick();
		waitFor(list::isFinishing);
		assertEquals("Success", ShadowToast.getTextOfLatestToast());
		assertEquals(MainMenuActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Lakeside Physiotherapy", new SubscriptionDAO().getInstance(context).getActiveName());
		assertEquals("45678", prefs().getString("organization", null));
	}

	@Test
	public void mainMenuShowsOrganisationConnectsAndStartsBackgroundWork() throws Exception {
		join("12345");
		Activity menu = Robolectric.buildActivity(MainMenuActivity.class, new Intent()).setup().get();
		assertEquals(TrackingScheduleProcess.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertEquals(MessagesProcess.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertEquals("Northwind Freight", text(menu, R.id.organization));
		assertEquals("12345", text(menu, R.id.pin_number));
		assertEquals(context.getString(R.string.no_active_trip), text(menu, R.id.tracking));
		assertEquals(context.getString(R.string.device_authorization_status) + ": authorized", text(menu, R.id.authorization));
		// the device is connected, and on success the schedule is refreshed again
		waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
		assertEquals(TrackingScheduleProcess.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

		// the organisation can't be changed while a project is in progress
		SessionManager.setCurrentProjectId(context, "401");
		shadowOf(menu).clickMenuItem(R.id.change_pin);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(app()).getNextStartedActivity());
		shadowOf(menu).clickMenuItem(R.id.view_current_project);
		Intent project = shadowOf(app()).getNextStartedActivity();
		assertEquals(ProjectActivity.class.getName(), project.getComponent().getClassName());
		assertEquals("401", project.getStringExtra("com.titantech.navtrack.project"));
	}

	@Test
	public void mainMenuWithoutOrganisationAsksForPinAndOfflineSaysSo() throws Exception {
		Activity menu = Robolectric.buildActivity(MainMenuActivity.class, new Intent()).setup().get();
		assertTrue(menu.isFinishing());
		assertEquals(EnterPinActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		join("12345");
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(MainMenuActivity.class, new Intent()).setup();
		assertEquals(context.getString(R.string.not_connected_to_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Launches the splash and returns the screen it opens. */
	private Class<?> launch(boolean exit) throws Exception {
		// The exit extra is a boolean that the splash reads when it is set up.
		Activity splash = Robolectric.buildActivity(SplashActivity.class,
				new Intent().putExtra("com.titantech.navtrack.exit", exit)).setup().get();
		// Idling the main looper for 2000 ms lets posts delayed by up to two seconds run, so any
		// timed hand-off has happened before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		if (exit) {
			// With exit set, nothing may have started after the idle; the main_menu button has to
			// be clicked first.
			assertNull(shadowOf(app()).getNextStartedActivity());
			splash.findViewById(R.id.main_menu).performClick();
		}
		assertTrue(splash.isFinishing());
		// The started component's class name is turned back into a Class so callers compare
		// classes. An unknown name would throw ClassNotFoundException.
		return Class.forName(shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	/** Joins an organisation through the PIN screen and returns the screen it opens. */
	private String join(String number) throws Exception {
		// Runs the same steps as the PIN-join test, without the asserts, for any PIN the lookup
		// accepts.
		EnterPinActivity pin = Robolectric.buildActivity(EnterPinActivity.class, new Intent()).setup().get();
		type(pin, number);
		pin.findViewById(R.id.continue_but).performClick();
		waitFor(() -> pin.findViewById(R.id.login_button).getVisibility() == View.VISIBLE);
		pin.findViewById(R.id.login_button).performClick();
		waitFor(pin::isFinishing);
		// Started services are cleared so the tracking service from this join does not disturb
		// later service checks. Started activities are left in place, and the next line takes the
		// one this join opened.
		shadowOf(app()).clearStartedServices();
		return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
	}

	private static void type(Activity pin, String digits) {
		// Puts one character in each of the five boxes. digits must have at least five characters
		// or substring throws, and any extra characters are ignored.
		int[] boxes = { R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4, R.id.pin_5 };
		for (int i = 0; i < boxes.length; i++) {
			((EditText) pin.findViewById(boxes[i])).setText(digits.substring(i, i + 1));
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Application app() {
		// The cast holds only because the test base's context is the Application itself.
		return (Application) context;
	}

	private SharedPreferences prefs() {
		// This is the same private MyPrefs file the app writes its organization entry to.
		return context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
	}
}
