/*
 * Drives the appointment screens of a signed-in professional through Robolectric against the test
 * server. Those screens are the main menu, login, month calendar, appointment details and
 * reschedule form, plus the cancelled-series push and the offline paths. joinLakeside stores an
 * authorized appointment-management subscription and starts the session, and signIn adds
 * credentials and professional id 901 on top of it. detailsIntent asks the server for today's list
 * and builds the same extras a calendar row sends. Started activities are popped from the shadow
 * Application's queue, and dialogs and toasts are read as the latest shown, so each assertion must
 * follow the click that causes it, in the order the code under test acts.
 */
package com.jalvomex.navtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalvomex.navtrack.controller.AppointmentCalendarActivity;
import com.jalvomex.navtrack.controller.AppointmentCancelledDetailsActivity;
import com.jalvomex.navtrack.controller.AppointmentDetailsActivity;
import com.jalvomex.navtrack.controller.AppointmentMainMenuActivity;
import com.jalvomex.navtrack.controller.AppointmentRescheduleActivity;
import com.jalvomex.navtrack.controller.ProfessionalLoginActivity;
import com.jalvomex.navtrack.controller.SplashActivity;
import com.jalvomex.navtrack.gcm.MyGcmListenerService;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;
import com.jalvomex.navtrack.valueobject.NavTrackAppointment;
import com.jalvomex.navtrack.valueobject.NavTrackSubscription;
import com.mustafaferhan.MFCalendarView;
import com.sun.net.httpserver.HttpServer;

import navtrackserver.NavTrackServer;

/** The appointment screens of a professional of Lakeside Physiotherapy (PIN 45678). */
public class AppointmentJobsTest extends AppTestBase {

	/** What EnterPinActivity stores for an appointment-management organisation. */
	private void joinLakeside() {
		NavTrackSubscription sub = new NavTrackSubscription();
		sub.setPin("45678");
		sub.setName("Lakeside Physiotherapy");
		sub.setActive(true);
		sub.setRealTime(false);
		sub.setMessages(false);
		sub.setTrips(false);
		sub.setTripMessages(false);
		sub.setAuthorizationStatus("authorized");
		sub.setBusinessType("appointment-management");
		// The subscription is saved before the session is instantiated, so the session starts with
		// this organisation already stored.
		new SubscriptionDAO().getInstance(context).saveSubscriptionInfo(sub);
		SessionManager.instantiateSession(context);
	}

	private void signIn() {
		joinLakeside();
		// The credential string and id 901 are what the calendar and details screens send when
		// they query the server for this professional.
		SessionManager.setProfessionalCredentials(context, "physio1");
		SessionManager.setProfessionalId(context, 901L);
	}

	private Intent nextActivity() {
		// getNextStartedActivity removes the intent it returns, and it returns null when nothing
		// more was started. A missing navigation therefore fails as a NullPointerException at the
		// caller's getComponent.
		return shadowOf((Application) context).getNextStartedActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Calendar today() {
		// Gives midnight of the current day in the default time zone. Calendar taps, details
		// extras and server queries all use this value.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private static String key(Calendar c) {
		// %tF gives the zero-padded year-month-day form, with Locale.US keeping the digits ASCII;
		// these strings are the tags the calendar puts on its day cells.
		return String.format(Locale.US, "%tF", c);
	}

	private static boolean marked(MFCalendarView calendar, String day) {
		// A day counts as marked when its cell text contains a bullet. findViewWithTag returns
		// null for a day the view is not showing, so this throws instead of returning false.
		return ((TextView) calendar.findViewWithTag(day)).getText().toString().contains("\u2022");
	}

	private void goOffline() {
		// With no active network info, the app's connectivity check sees no network.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private static boolean notConnectedShown() {
		Dialog d = ShadowDialog.getLatestDialog();
		// String.valueOf turns a null message into "null", which fails the prefix test instead of
		// throwing.
		boolean shown = d != null && d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith("Not connected");
		// The dialog is dismissed even when the check fails, so a later call in the same test
		// cannot see this dialog again.
		if (d != null) {
			d.dismiss();
		}
		return shown;
	}

	/** The intent the calendar sends for today's appointment at the index (0: Mark Lee, single; 1: Jane Doe, repeating). */
	private Intent detailsIntent(int index) throws Exception {
		// This is the query the calendar makes for today, so indices follow the server's order.
		// Once the single appointment is cancelled, index 0 is the repeating one.
		String list = ServerUtil.getAppointmentsForProfessionalOnDate(901L, today().getTimeInMillis(), context);
		NavTrackAppointment a = new NavTrackAppointment(new JSONObject(list).getJSONArray("appointmentList").getJSONObject(index));
		// The extras match a calendar row click: the serialized appointment, today's midnight and
		// the appointment's session id.
		return new Intent(context, AppointmentDetailsActivity.class).putExtra("appointment", a)
				.putExtra("date", today().getTimeInMillis()).putExtra("sessionId", a.getAppointmentSessionId());
	}

	@Test
	public void menuOpensTheLoginOrTheCalendarAndTheCalendarSignsOut() {
		joinLakeside();
		// Without professional credentials, the view-appointments button opens login.
		AppointmentMainMenuActivity menu = Robolectric.buildActivity(AppointmentMainMenuActivity.class).setup().get();
		assertEquals("45678", text(menu, R.id.pin_number));
		menu.findViewById(R.id.view_appointments).performClick();
		assertEquals(ProfessionalLoginActivity.class.getName(), nextActivity().getComponent().getClassName());

		// Credentials are set on the same menu instance and the same button then opens the
		// calendar, so the choice is made at click time, not when the menu is created.
		SessionManager.setProfessionalCredentials(context, "physio1");
		SessionManager.setProfessionalId(context, 901L);
		menu.findViewById(R.id.view_appointments).performClick();
		Intent calendarIntent = nextActivity();
		assertEquals(AppointmentCalendarActivity.class.getName(), calendarIntent.getComponent().getClassName());

		AppointmentCalendarActivity calendar = Robolectric.buildActivity(AppointmentCalendarActivity.class, calendarIntent).setup().get();
		// Logging out resets the stored id to 0, starts the main menu and finishes the calendar.
		shadowOf(calendar).clickMenuItem(R.id.action_logout);
		assertEquals(0L, (long) SessionManager.getProfessionalId(context));
		assertEquals(AppointmentMainMenuActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertTrue(calendar.isFinishing());

		// Back from the menu starts the splash screen in a fresh task.
		menu.onBackPressed();
		Intent splash = nextActivity();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		// The mask requires all three flags and still allows others: an intent with only
		// CLEAR_TASK and NEW_TASK masks to a value without NO_ANIMATION and fails the equality.
		int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION;
		assertEquals(flags, splash.getFlags() & flags);
	}

	@Test
	public void professionalLogsInWithTheRightPairOnly() throws Exception {
		joinLakeside();
		final ProfessionalLoginActivity login = Robolectric.buildActivity(ProfessionalLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.user_email)).setText("dana@lakeside.example");
		((EditText) login.findViewById(R.id.user_password)).setText("physio2");
		// The wrong password gets a "Login failed" toast and no professional id is stored.
		login.findViewById(R.id.login_button).performClick();
		// The wait relies on the button being visible again once the failed request has returned.
		waitFor(() -> login.findViewById(R.id.login_button).getVisibility() == View.VISIBLE);
		assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
		assertEquals(0L, (long) SessionManager.getProfessionalId(context));

		((EditText) login.findViewById(R.id.user_password)).setText("physio1");
		login.findViewById(R.id.login_button).performClick();
		// A successful login finishes the screen. The calendar intent and the session both carry
		// id 901 and the credential that was accepted.
		waitFor(login::isFinishing);
		Intent calendar = nextActivity();
		assertEquals(AppointmentCalendarActivity.class.getName(), calendar.getComponent().getClassName());
		assertEquals(901L, calendar.getLongExtra("com.titantech.navtrack.professionalId", 0));
		assertEquals(901L, (long) SessionManager.getProfessionalId(context));
		assertEquals("physio1", SessionManager.getProfessionalCredentials(context));
	}

	@Test
	public void calendarMarksTheMonthsDaysAndListsADay() throws Exception {
		signIn();
		AppointmentCalendarActivity activity = Robolectric.buildActivity(AppointmentCalendarActivity.class).setup().get();
		final MFCalendarView calendar = (MFCalendarView) activity.findViewById(R.id.appointments_calendar);
		final Calendar day = today();
		// Today's cell is marked once the month query made at open returns. Day 19 of the same
		// month is expected to be marked by the same reply.
		waitFor(() -> marked(calendar, key(day)));
		day.set(Calendar.DAY_OF_MONTH, 19);
		assertTrue(marked(calendar, key(day)));

		// The header's child 2 moves forward a month and child 0 moves back. Moving back is why
		// the later tap still finds today's cell.
		ViewGroup header = (ViewGroup) calendar.getChildAt(0);
		header.getChildAt(2).performClick();
		final Calendar nextMonth = today();
		// Starting from day 1 keeps the month step independent of today's day number; day 9 of the
		// next month is expected to be marked once that month's reply arrives.
		nextMonth.set(Calendar.DAY_OF_MONTH, 1);
		nextMonth.add(Calendar.MONTH, 1);
		nextMonth.set(Calendar.DAY_OF_MONTH, 9);
		waitFor(() -> marked(calendar, key(nextMonth)));
		header.getChildAt(0).performClick();

		calendar.findViewWithTag(key(today())).performClick();
		final ListView list = (ListView) activity.findViewById(R.id.calendar_appt_details_list);
		// Today is expected to hold two appointments. Row 0 is the single one at 11:00 - 11:45,
		// and tapping it sends session id "511" and today's midnight.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Mark Lee", ((TextView) row.findViewById(R.id.appt_info)).getText().toString());
		assertEquals("11:00 - 11:45", ((TextView) row.findViewById(R.id.appt_timeslot)).getText().toString());
		row.performClick();
		Intent details = nextActivity();
		assertEquals(AppointmentDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("511", ((NavTrackAppointment) details.getSerializableExtra("appointment")).getAppointmentSessionId());
		assertEquals(today().getTimeInMillis(), details.getLongExtra("date", 0));
	}

	@Test
	public void detailsCancelASingleAppointmentAndRescheduleARepeatingOne() throws Exception {
		signIn();
		// opened with the session id alone, the screen fetches the appointment
		final AppointmentDetailsActivity fetched = Robolectric.buildActivity(AppointmentDetailsActivity.class, new Intent()
				.putExtra("appointmentSessionId", 511L).putExtra("date", today().getTimeInMillis())).setup().get();
		// The timeslot appears only after the fetch by session id returns, which is why the test
		// waits instead of asserting at once.
		waitFor(() -> "11:00 - 11:45".equals(text(fetched, R.id.timeslot_detail)));

		final AppointmentDetailsActivity single = Robolectric.buildActivity(AppointmentDetailsActivity.class, detailsIntent(0)).setup().get();
		// The location text begins with the visit type, a blank line, then the address lines.
		assertEquals("11:00 - 11:45", text(single, R.id.timeslot_detail));
		assertTrue(text(single, R.id.location_detail).startsWith("Home visit\n\n22 Elm Ave\nApt 4\nToronto, ON, Canada"));
		// For a single appointment the reschedule button is gone and only cancel is offered.
		assertEquals(View.GONE, single.findViewById(R.id.reschedule_button).getVisibility());
		single.findViewById(R.id.cancel_button).performClick();
		// The cancel dialog's custom view is an EditText for the reason. The positive button sends
		// the cancellation and finishes the screen.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Client is travelling");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(single::isFinishing);
		String left = ServerUtil.getAppointmentsForProfessionalOnDate(901L, today().getTimeInMillis(), context);
		// Today's list drops from 2 to 1 after the cancellation.
		assertEquals(1, new JSONObject(left).getJSONArray("appointmentList").length());

		// With the single appointment gone, index 0 now resolves to the repeating appointment,
		// which hides cancel and offers reschedule.
		AppointmentDetailsActivity repeating = Robolectric.buildActivity(AppointmentDetailsActivity.class, detailsIntent(0)).setup().get();
		assertEquals("Jane Doe", ((NavTrackAppointment) repeating.getIntent().getSerializableExtra("appointment")).getName());
		assertEquals(View.GONE, repeating.findViewById(R.id.cancel_button).getVisibility());
		repeating.findViewById(R.id.reschedule_button).performClick();
		Intent reschedule = nextActivity();
		assertEquals(AppointmentRescheduleActivity.class.getName(), reschedule.getComponent().getClassName());
		// The reschedule screen gets the repeating appointment's session id 501 as a long extra,
		// while the details intent holds it as a string.
		assertEquals(501L, reschedule.getLongExtra("appointmentSessionId", 0));
	}

	private static TimePickerDialog openPicker(Activity a, int button) {
		a.findViewById(button).performClick();
		// Idling the main looper runs the work posted by the click, so the dialog exists before
		// the latest one is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (TimePickerDialog) ShadowDialog.getLatestDialog();
	}

	private static void pickTime(Activity a, int button, int hour, int quarter, int which) {
		TimePickerDialog d = openPicker(a, button);
		// The value passed as quarter is the minute: (15, 1) sets 15:01.
		d.updateTime(hour, quarter);
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void submit(Activity a, String toast) throws Exception {
		// Resetting first keeps an earlier identical toast from ending the wait, so only this
		// click's reply can end it.
		ShadowToast.reset();
		a.findViewById(R.id.reschedule_appt_button).performClick();
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static AppointmentRescheduleActivity reschedule(long sessionId, Calendar day) {
		// The form is opened with only a session id. The date is chosen through its dialog and
		// confirmed with the positive button.
		AppointmentRescheduleActivity a = Robolectric.buildActivity(AppointmentRescheduleActivity.class,
				new Intent().putExtra("appointmentSessionId", sessionId)).setup().get();
		a.findViewById(R.id.set_date_button).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void rescheduleSaysRescheduledUnavailableOrConflict() throws Exception {
		Calendar monday = today();
		// The do-while adds at least one day, so the result is the next Monday strictly after
		// today; run on a Monday, it picks the Monday a week later.
		do {
			monday.add(Calendar.DAY_OF_MONTH, 1);
		} while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
		final AppointmentRescheduleActivity a = reschedule(501, monday);
		// The label uses day/month/year with a 1-based month, no zero padding and a trailing
		// space; Calendar month 0 shows as 1.
		assertEquals("Date: " + monday.get(Calendar.DAY_OF_MONTH) + "/" + (monday.get(Calendar.MONTH) + 1) + "/"
				+ monday.get(Calendar.YEAR) + " ", text(a, R.id.date_detail));

		// Cancel leaves the time as it was; the start picker opens at the hour of day.
		TimePickerDialog from = openPicker(a, R.id.set_time_from_button);
		// The picker inside the platform dialog has an id in the internal R class, read by
		// reflection because the public R has no such field.
		int pickerId = Class.forName("com.android.internal.R$id").getField("timePicker").getInt(null);
		// Compared with the current hour, so the picker is expected to open at the hour of day
		// when no start time has been chosen.
		assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), (int) ((TimePicker) from.findViewById(pickerId)).getHour());
		from.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After cancel the label keeps only its prefix with no time.
		assertEquals("New Start Time: ", text(a, R.id.time_from_detail));

		pickTime(a, R.id.set_time_from_button, 17, 0, DialogInterface.BUTTON_POSITIVE);
		pickTime(a, R.id.set_time_to_button, 18, 0, DialogInterface.BUTTON_POSITIVE);
		assertEquals("New Start Time: 17:00", text(a, R.id.time_from_detail));
		// 17:00 - 18:00 on that Monday gets the unavailable toast, and the form stays open for
		// another try.
		submit(a, "You are unavailable on this date/time");

		pickTime(a, R.id.set_time_from_button, 15, 0, DialogInterface.BUTTON_POSITIVE);
		pickTime(a, R.id.set_time_to_button, 16, 0, DialogInterface.BUTTON_POSITIVE);
		// 15:00 - 16:00 is accepted and the screen finishes.
		submit(a, "Appointment rescheduled");
		assertTrue(a.isFinishing());

		AppointmentRescheduleActivity other = reschedule(503, monday);
		pickTime(other, R.id.set_time_from_button, 15, 1, DialogInterface.BUTTON_POSITIVE);
		pickTime(other, R.id.set_time_to_button, 16, 0, DialogInterface.BUTTON_POSITIVE);
		// Session 503 at 15:01 - 16:00 on the same Monday overlaps the 15:00 - 16:00 slot just
		// given to 501, so the server reports a conflict.
		submit(other, "There was a conflict with another appointment");
		pickTime(other, R.id.set_time_to_button, 14, 0, DialogInterface.BUTTON_POSITIVE);
		// Moving the end to 14:00 puts it before the 15:01 start, and this pair is rejected as
		// invalid.
		submit(other, "Please select a valid date and timeslot");
	}

	@Test
	public void cancelledSeriesPushOpensItsCancelledDates() throws Exception {
		// Every push value is a string, including isRepeating, which is "true" here.
		Intent push = new Intent(context, MyGcmListenerService.class).putExtra("from", "sender")
				.putExtra("type", "appointment-setup-cancelled").putExtra("referenceId", "801").putExtra("recordId", "1")
				.putExtra("proFirstName", "Dana").putExtra("proLastName", "Wells").putExtra("comment", "Clinic closed")
				.putExtra("isRepeating", "true");
		// Running the listener service with the push posts one notification. Its content intent,
		// read from the PendingIntent, opens the cancelled-details screen.
		Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		PendingIntent tap = shadowOf(nm).getAllNotifications().get(0).contentIntent;
		Intent open = shadowOf(tap).getSavedIntent();

		AppointmentCancelledDetailsActivity a = Robolectric.buildActivity(AppointmentCancelledDetailsActivity.class, open).setup().get();
		final LinearLayout dates = (LinearLayout) a.findViewById(R.id.dates_list_view);
		// The dates are added after the screen fetches them. Each row ends with the series' time
		// range.
		waitFor(() -> dates.getChildCount() == 2);
		assertEquals("The following repeating appointment was cancelled on these dates:", text(a, R.id.description));
		assertEquals("Dana Wells", text(a, R.id.client_name));
		assertTrue(((TextView) dates.getChildAt(0)).getText().toString().endsWith(" 9:00 - 10:00"));
	}

	@Test
	public void withTheServerUnreachableTheCalendarShowsTheLastReply() throws Exception {
		// The server handle is kept so that its HTTP context can be removed and restored.
		NavTrackServer server = TestServer.start();
		signIn();
		AppointmentCalendarActivity activity = Robolectric.buildActivity(AppointmentCalendarActivity.class).setup().get();
		MFCalendarView calendar = (MFCalendarView) activity.findViewById(R.id.appointments_calendar);
		final ListView list = (ListView) activity.findViewById(R.id.calendar_appt_details_list);
		calendar.findViewWithTag(key(today())).performClick();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// The cancellation is made directly on the server. The next tap on today then shows one
		// row, which makes the last successful reply a one-row list.
		ServerUtil.cancelAppointment(511L, "");
		calendar.findViewWithTag(key(today())).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1);

		// The server's private HttpServer is reached by reflection. Removing the root context
		// leaves no handler for requests while the device still looks connected.
		Field field = NavTrackServer.class.getDeclaredField("http");
		field.setAccessible(true);
		HttpServer http = (HttpServer) field.get(server);
		http.removeContext("/");
		try {
			final Object before = list.getAdapter();
			calendar.findViewWithTag(key(today())).performClick();
			// The adapter is replaced even though the request fails, and it still holds the one
			// row of the last reply.
			waitFor(() -> list.getAdapter() != before);
			assertEquals(1, list.getAdapter().getCount());
		} finally {
			// The root context is put back with the server as its handler, so the server answers
			// again after this test.
			http.createContext("/", server);
		}
	}

	@Test
	public void offlineTheAppointmentScreensSayNotConnected() throws Exception {
		signIn();
		// The details intent is built before going offline because building it needs a server
		// reply.
		Intent single = detailsIntent(0);
		goOffline();
		ProfessionalLoginActivity login = Robolectric.buildActivity(ProfessionalLoginActivity.class).setup().get();
		login.findViewById(R.id.login_button).performClick();
		// Offline, the login click shows the not-connected dialog and the login button stays
		// visible.
		assertTrue(notConnectedShown());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());

		// Details opened with no extras report not connected as soon as they are created.
		Robolectric.buildActivity(AppointmentDetailsActivity.class).setup();
		assertTrue(notConnectedShown());

		AppointmentDetailsActivity details = Robolectric.buildActivity(AppointmentDetailsActivity.class, single).setup().get();
		details.findViewById(R.id.cancel_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(notConnectedShown());

		AppointmentRescheduleActivity reschedule = Robolectric.buildActivity(AppointmentRescheduleActivity.class).setup().get();
		// The form is submitted with no session id or times, and not connected is reported while
		// the screen stays open.
		reschedule.findViewById(R.id.reschedule_appt_button).performClick();
		assertTrue(notConnectedShown());
		assertFalse(reschedule.isFinishing());
	}
}
