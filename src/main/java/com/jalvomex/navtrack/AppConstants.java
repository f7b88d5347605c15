/*
 * Holds the app's shared constants: intent action and extra keys, storage and JSON keys, zone type
 * labels, date formats, colors, alarm request codes, and two fixed lists of coordinate points.
 * Every member is static, so all callers share the same instances. The date formats and the two
 * point lists are mutable objects, so a change made through one caller is seen by every other.
 * Static fields are set up in source order, then the two static blocks run in order, all before
 * any member is first read from outside.
 */
package com.jalvomex.navtrack;

import android.annotation.SuppressLint;

import com.jalvomex.navtrack.valueobject.NavTrackPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Silences the lint warning about building SimpleDateFormat without an explicit Locale. The first
 * four formats below take the device's default locale when the class loads, while
 * NT_FORMAT_YYYY_MM_DD is given NT_LOCALE.
 */
@SuppressLint("SimpleDateFormat")
public class AppConstants {

	/**
	 * Intent action text. Sender and receiver match on this exact string value, not on the
	 * constant's name.
	 */
	public static final String ACTION_TRACKING = "com.jalvomex.navtrack.Tracking";

	public final static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Name of a storage area. Every reader and writer must pass this exact text to reach the same
	 * saved values.
	 */
	public static final String MYPREFERENCES = "MyPrefs";
	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
	/**
	 * An intent extra key, like the group further down. Lookups match on the string value, so the
	 * prefix inside the text must stay as written.
	 */
	public static final String EXTRA_NOTIFICATION = "com.titantech.navtrack.notification";

	/**
	 * MEETING_TIME_FORMAT and LOCATION_TIME_FORMAT share one pattern: hour and minute first, then
	 * day/month/year. HH runs 00 to 23, so no AM/PM marker is written, and text in any other field
	 * order fails to parse with ParseException.
	 */
	public static final SimpleDateFormat MEETING_TIME_FORMAT =  new SimpleDateFormat("HH:mm dd/MM/yyyy");
	public static final SimpleDateFormat LOCATION_TIME_FORMAT =  new SimpleDateFormat("HH:mm dd/MM/yyyy");
	/**
	 * Date only, day first. Text produced by the two formats above begins with the hour and a
	 * colon, so it will not parse with this one.
	 */
	public static final SimpleDateFormat APPOINTMENT_TIME_FORMAT =  new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Time only. Parsing fills in just hour and minute, and the date part stays at the Date epoch
	 * default.
	 */
	public static final SimpleDateFormat TIME_FORMAT =  new SimpleDateFormat("HH:mm");

	/**
	 * Declared above NT_FORMAT_YYYY_MM_DD because static fields initialize in source order.
	 * Declared below, it would still be null when that format is built.
	 */
	public static final Locale NT_LOCALE = new Locale("en", "CA");

	/**
	 * Year-month-day pattern with NT_LOCALE fixed, so its output does not follow the device's
	 * locale setting as the formats above do.
	 */
	public static final SimpleDateFormat NT_FORMAT_YYYY_MM_DD =  new SimpleDateFormat("yyyy-MM-dd", AppConstants.NT_LOCALE);

	/**
	 * Text placed in front of image names.
	 */
	public static final String IMAGE_NAME_PREFIX = "JALVOMEX_";
	public static final String SYSTEM_TYPE = "android";

	/**
	 * Eight hex digits after #. In Android's #AARRGGBB color form the first pair sets opacity, so
	 * lowering it makes the color more see-through.
	 */
	public static final String PATH_COLOR = "#3200FF00";
	public static final String MEETING_ZONE_COLOR = "#A0FBB769";

	/**
	 * Zone labels differ in case and spacing: START, END and EXCLUSION are capitalised words with
	 * spaces, while PATH and UNDEFINED are lower case. Compare against these constants rather than
	 * retyped text.
	 */
	public static final String ZONE_TYPE_START = "Start Point";
	public static final String ZONE_TYPE_END = "End Point";
	public static final String ZONE_TYPE_EXCLUSION = "Exclusion Zone";
	public static final String ZONE_TYPE_PATH = "path";
	public static final String ZONE_TYPE_UNDEFINED = "undefined";
	public final static String MEETINGS_FILE = "meetingsFile";
	public final static String PROJECTS_FILE = "projectsFile";
	public final static String PATH_FILE = "pathFile";
	public final static String ZONE_FILE = "zoneFile";
	public final static String TRIP_FILE = "tripFile";

	/**
	 * A compile-time constant, so javac copies its value into every class that reads it. Changing
	 * it requires recompiling those classes as well.
	 */
	public static final boolean USE_FUSE_LOCATION_PROVIDER = true;

	/**
	 * Public, non-final and mutable. It is created here and filled with 12 points by the first
	 * static block. Any class can add to it, clear it or reassign it, and the change holds for the
	 * whole process.
	 */
	public  static List<NavTrackPoint> PREDEFINED_TRIP = new ArrayList<NavTrackPoint> ();
	/**
	 * Has no initializer and stays null until the second static block assigns it. That block runs
	 * during class initialization, so code outside this class sees it already holding 94 points.
	 */
	public static List<NavTrackPoint> TEST_TRIP;

	/**
	 * Stored as text rather than a number. A caller needing a count must parse it, e.g.
	 * Integer.parseInt gives 100.
	 */
	public static final String TRIP_POINT_CHUNK_NUMBER = "100";

	// extras for intent
	public static final String EXTRA_DEVICE = "com.titantech.navtrack.device";
	public static final String EXTRA_DATE = "date";
	public static final String EXTRA_APPOINTMENT_SETUP_ID = "appointmentSetupId";
	public static final String EXTRA_APPOINTMENT_SETUP_HISTORY_ID = "appointmentSetupHistoryId";
	public static final String EXTRA_TIME_FROM = "timeFrom";
	public static final String EXTRA_COMMENT = "comment";
	public static final String EXTRA_IS_REPEATING = "isRepeating";
	public static final String EXTRA_CLIENT_FIRST_NAME = "clientFirstName";
	public static final String EXTRA_CLIENT_LAST_NAME = "clientLastName";
	public static final String EXTRA_TIME_TO = "timeTo";
	public static final String EXTRA_REMINDER_MESSAGES_JSON = "reminderMessagesJson";
	public static final String EXTRA_IS_DEVICE = "com.titantech.navtrack.isDevice";
	public static final String EXTRA_IS_LIVE_TRIP = "com.titantech.navtrack.isLiveTrip";
	public static final String EXTRA_TRIP = "com.titantech.navtrack.trip";
	public static final String EXTRA_MEETING = "com.titantech.navtrack.meeting";
	public static final String EXTRA_PROJECT = "com.titantech.navtrack.project";
	public static final String EXTRA_PROFESSIONAL_ID = "com.titantech.navtrack.professionalId";
	public static final String EXTRA_NOTIFICATION_TEXT = "com.titantech.navtrack.notificationText";
	public static final String EXTRA_START_TRACKING = "com.titantech.navtrack.startTracking";
	public static final String EXTRA_STOP_TRACKING = "com.titantech.navtrack.stopTracking";
	public static final String EXTRA_SCHEDULE_NEXT_TRACKING_SLOT = "com.titantech.navtrack.scheduleNextTrackingSlot";
	public static final String EXTRA_UPDATE_TRACKING_SCHEDULE = "com.titantech.navtrack.updateTrackingSchedule";
	public static final String EXTRA_BACK_LOCATION = "com.titantech.navtrack.back";
	public static final String EXTRA_EXIT = "com.titantech.navtrack.exit";
	public static final String EXTRA_DRIVER_LOGIN = "com.titantech.navtrack.driverLogin";
	/**
	 * Bare-word key like EXTRA_DATE. It is matched by this exact value.
	 */
	public static final String EXTRA_ACTIVE = "active";

	/**
	 * Request code 20 lies below every alarm base that follows, so it cannot equal any of them.
	 */
	public static final int REQUEST_CODE_MESSAGES_PROCESS = 20;
	/**
	 * The alarm request code bases sit 10000 apart, from 10000 up to 60000. A value added to one
	 * base stays inside that base's band only while it is below 10000. For example, 10000 + 10000
	 * equals the stop-tracking base.
	 */
	public static final int REQUEST_CODE_START_TRACKING_ALARM_FOR_MEETING = 10000;// start trip alarm code
	public static final int REQUEST_CODE_STOP_TRACKING_ALARM_FOR_MEETING = 20000;// stop trip alarm code
	public static final int REQUEST_CODE_HALF_HOUR_REMINDER_NOTIFICATION = 30000;// alarm code
	public static final int REQUEST_CODE_ONE_HOUR_REMINDER_NOTIFICATION = 40000;// alarm code
	public static final int REQUEST_CODE_TWO_HOURS_REMINDER_NOTIFICATION = 50000;// alarm code
	public static final int REQUEST_CODE_PREVIOUS_DAY_REMINDER_NOTIFICATION = 60000;// alarm code

	/**
	 * Single-letter flags. String.equals is case-sensitive, so "y" does not equal
	 * BOOLEAN_CHARACTER_YES.
	 */
	public static final String BOOLEAN_CHARACTER_YES = "Y";
	public static final String BOOLEAN_CHARACTER_NO = "N";

	/**
	 * JSON field names. They must match the keys in the payload exactly, case included.
	 */
	public static final String JSON_IN_EXCLUSION_ZONE = "isInExclusionZone";
	public static final String JSON_OUT_OF_BOUNDARY_ZONE = "isOutOfBoundaryZone";

	/**
	 * Keys for stored user and trip values. Writer and reader must use the same key to reach the
	 * same entry.
	 */
	public static final String SHARED_USER_ID = "userId";
	public static final String SHARED_USER_TYPE = "userType";
	public static final String SHARED_TRAILER_NUMBER = "trailerNumber";
	public static final String SHARED_TRIP_NUMBER = "tripNumber";

	static {
		PREDEFINED_TRIP.add(new NavTrackPoint(43.689440552762825, -79.61174011230469));
		PREDEFINED_TRIP.add(new NavTrackPoint(43.696887733822166, -79.6072769165039));
		PREDEFINED_TRIP.add(new NavTrackPoint(43.69788062142356, -79.58152770996094));
		PREDEFINED_TRIP.add(new NavTrackPoint(43.70706405233498, -79.55509185791016));
		PREDEFINED_TRIP.add(new NavTrackPoint(43.71674236206282, -79.51904296875));
		PREDEFINED_TRIP.add(new NavTrackPoint(43.721456869836295, -79.48436737060547));
		PREDEFINED_TRIP.add(new NavTrackPoint(43.72964434376905, -79.44900512695312));
		PREDEFINED_TRIP.add(new NavTrackPoint(43.735846230524785, -79.43355560302734));
		PREDEFINED_TRIP.add(new NavTrackPoint(43.718975596196906, -79.42909240722656));
		PREDEFINED_TRIP.add(new NavTrackPoint(43.724434262561665, -79.40231323242188));
		PREDEFINED_TRIP.add(new NavTrackPoint(43.753704075935374, -79.40849304199219));
		PREDEFINED_TRIP.add(new NavTrackPoint(43.76188714136922, -79.41089630126953));
	}

	static {
		TEST_TRIP = new ArrayList<NavTrackPoint>();
		TEST_TRIP.add(new NavTrackPoint(43.685647, -79.618621));
		TEST_TRIP.add(new NavTrackPoint(43.684930, -79.614226));
		TEST_TRIP.add(new NavTrackPoint(43.684915, -79.611361));
		TEST_TRIP.add(new NavTrackPoint(43.686327, -79.612294));
		TEST_TRIP.add(new NavTrackPoint(43.689717, -79.612069));
		TEST_TRIP.add(new NavTrackPoint(43.691928, -79.611382));
		TEST_TRIP.add(new NavTrackPoint(43.693472, -79.610685));
		TEST_TRIP.add(new NavTrackPoint(43.693216, -79.610825));
		TEST_TRIP.add(new NavTrackPoint(43.694504, -79.610320));
		TEST_TRIP.add(new NavTrackPoint(43.695031, -79.610084));
		TEST_TRIP.add(new NavTrackPoint(43.695729, -79.609612));
		TEST_TRIP.add(new NavTrackPoint(43.696459, -79.608797));
		TEST_TRIP.add(new NavTrackPoint(43.696761, -79.607595));
		TEST_TRIP.add(new NavTrackPoint(43.697180, -79.604870));
		TEST_TRIP.add(new NavTrackPoint(43.697064, -79.603475));
		TEST_TRIP.add(new NavTrackPoint(43.696924, -79.601737));
		TEST_TRIP.add(new NavTrackPoint(43.696660, -79.598658));
		TEST_TRIP.add(new NavTrackPoint(43.696528, -79.595386));
		TEST_TRIP.add(new NavTrackPoint(43.696660, -79.593261));
		TEST_TRIP.add(new NavTrackPoint(43.696699, -79.592768));
		TEST_TRIP.add(new NavTrackPoint(43.696769, -79.592628));
		TEST_TRIP.add(new NavTrackPoint(43.696924, -79.591277));
		TEST_TRIP.add(new NavTrackPoint(43.697413, -79.589410));
		TEST_TRIP.add(new NavTrackPoint(43.698367, -79.585193));
		TEST_TRIP.add(new NavTrackPoint(43.698522, -79.583166));
		TEST_TRIP.add(new NavTrackPoint(43.698460, -79.578595));
		TEST_TRIP.add(new NavTrackPoint(43.699073, -79.574143));
		TEST_TRIP.add(new NavTrackPoint(43.700872, -79.568499));
		TEST_TRIP.add(new NavTrackPoint(43.702881, -79.564562));
		TEST_TRIP.add(new NavTrackPoint(43.704595, -79.563231));
		TEST_TRIP.add(new NavTrackPoint(43.705262, -79.561000));
		TEST_TRIP.add(new NavTrackPoint(43.705115, -79.559208));
		TEST_TRIP.add(new NavTrackPoint(43.705776, -79.556451));
		TEST_TRIP.add(new NavTrackPoint(43.707420, -79.555078));
		TEST_TRIP.add(new NavTrackPoint(43.709746, -79.550443));
		TEST_TRIP.add(new NavTrackPoint(43.710863, -79.545465));
		TEST_TRIP.add(new NavTrackPoint(43.711515, -79.543018));
		TEST_TRIP.add(new NavTrackPoint(43.712259, -79.540014));
		TEST_TRIP.add(new NavTrackPoint(43.713407, -79.534779));
		TEST_TRIP.add(new NavTrackPoint(43.714492, -79.531174));
		TEST_TRIP.add(new NavTrackPoint(43.715268, -79.527311));
		TEST_TRIP.add(new NavTrackPoint(43.715795, -79.522591));
		TEST_TRIP.add(new NavTrackPoint(43.716323, -79.518342));
		TEST_TRIP.add(new NavTrackPoint(43.716788, -79.514480));
		TEST_TRIP.add(new NavTrackPoint(43.717563, -79.508514));
		TEST_TRIP.add(new NavTrackPoint(43.717718, -79.507742));
		TEST_TRIP.add(new NavTrackPoint(43.720882, -79.508600));
		TEST_TRIP.add(new NavTrackPoint(43.725162, -79.509759));
		TEST_TRIP.add(new NavTrackPoint(43.735861, -79.512162));
		TEST_TRIP.add(new NavTrackPoint(43.739551, -79.513149));
		TEST_TRIP.add(new NavTrackPoint(43.739954, -79.508686));
		TEST_TRIP.add(new NavTrackPoint(43.741411, -79.501390));
		TEST_TRIP.add(new NavTrackPoint(43.743953, -79.490104));
		TEST_TRIP.add(new NavTrackPoint(43.744914, -79.486327));
		TEST_TRIP.add(new NavTrackPoint(43.737070, -79.484439));
		TEST_TRIP.add(new NavTrackPoint(43.730775, -79.482980));
		TEST_TRIP.add(new NavTrackPoint(43.724790, -79.481649));
		TEST_TRIP.add(new NavTrackPoint(43.723859, -79.481521));
		TEST_TRIP.add(new NavTrackPoint(43.723146, -79.481306));
		TEST_TRIP.add(new NavTrackPoint(43.722991, -79.478989));
		TEST_TRIP.add(new NavTrackPoint(43.724108, -79.475040));
		TEST_TRIP.add(new NavTrackPoint(43.725224, -79.470019));
		TEST_TRIP.add(new NavTrackPoint(43.726806, -79.463282));
		TEST_TRIP.add(new NavTrackPoint(43.728356, -79.456587));
		TEST_TRIP.add(new NavTrackPoint(43.729566, -79.450107));
		TEST_TRIP.add(new NavTrackPoint(43.731085, -79.443026));
		TEST_TRIP.add(new NavTrackPoint(43.733442, -79.437661));
		TEST_TRIP.add(new NavTrackPoint(43.735861, -79.433713));
		TEST_TRIP.add(new NavTrackPoint(43.734558, -79.433284));
		TEST_TRIP.add(new NavTrackPoint(43.731209, -79.432726));
		TEST_TRIP.add(new NavTrackPoint(43.728418, -79.431825));
		TEST_TRIP.add(new NavTrackPoint(43.719176, -79.429936));
		TEST_TRIP.add(new NavTrackPoint(43.719952, -79.425902));
		TEST_TRIP.add(new NavTrackPoint(43.721130, -79.420280));
		TEST_TRIP.add(new NavTrackPoint(43.721875, -79.416161));
		TEST_TRIP.add(new NavTrackPoint(43.723735, -79.408436));
		TEST_TRIP.add(new NavTrackPoint(43.725069, -79.402213));
		TEST_TRIP.add(new NavTrackPoint(43.730682, -79.403715));
		TEST_TRIP.add(new NavTrackPoint(43.734217, -79.404573));
		TEST_TRIP.add(new NavTrackPoint(43.737969, -79.405432));
		TEST_TRIP.add(new NavTrackPoint(43.744046, -79.406848));
		TEST_TRIP.add(new NavTrackPoint(43.746092, -79.407191));
		TEST_TRIP.add(new NavTrackPoint(43.748356, -79.407706));
		TEST_TRIP.add(new NavTrackPoint(43.751115, -79.408093));
		TEST_TRIP.add(new NavTrackPoint(43.752758, -79.408264));
		TEST_TRIP.add(new NavTrackPoint(43.754462, -79.408908));
		TEST_TRIP.add(new NavTrackPoint(43.757965, -79.410110));
		TEST_TRIP.add(new NavTrackPoint(43.760197, -79.410625));
		TEST_TRIP.add(new NavTrackPoint(43.761437, -79.410882));
		TEST_TRIP.add(new NavTrackPoint(43.761158, -79.412127));
		TEST_TRIP.add(new NavTrackPoint(43.760631, -79.414015));
		TEST_TRIP.add(new NavTrackPoint(43.760507, -79.415517));
		TEST_TRIP.add(new NavTrackPoint(43.760073, -79.417534));
		TEST_TRIP.add(new NavTrackPoint(43.759670, -79.419422));
	}
}
