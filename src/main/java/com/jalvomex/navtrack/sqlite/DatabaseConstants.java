/*
 * Central catalogue of the SQLite database name, the schema version, and every table and column
 * name, with one CREATE statement and a matching DROP statement per table; the DAO classes in this
 * package build their queries from these constants. Column constants are shared between tables
 * rather than declared per table. COLUMN_DATE, COLUMN_TRIP, COLUMN_LATITUDE and others therefore
 * name columns in several tables at once, and renaming one changes all of them. Where a table's
 * comment block lists its columns, the CREATE string, not that comment, decides the real types and
 * constraints.
 */
package com.jalvomex.navtrack.sqlite;

public class DatabaseConstants {
	
	//Generic table and colum information
	public static final String DATABASE_NAME = "navtrack";
	public static final int DATABASE_VERSION = 11;
	
	/**
	 * date is the INTEGER PRIMARY KEY in trip_points, current_trip, fleet_trip_points and
	 * messages, which in SQLite makes it the rowid alias. Two rows in one of those tables cannot
	 * share a millisecond value, so a second insert with an equal timestamp hits a constraint
	 * conflict instead of adding a row. In note, reminders and subscriptions it is a plain NOT
	 * NULL column with no uniqueness.
	 */
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_LATITUDE = "latitude";
	public static final String COLUMN_LONGITUDE = "longitude";
	public static final String COLUMN_DISTANCE_REMAINING = "distance_remaining";
	public static final String COLUMN_IS_COMPLETE = "is_complete";
	
	/**
	 * Projection with latitude first and longitude second, so a cursor queried with it returns
	 * latitude at column index 0 and longitude at index 1.
	 */
	public static String[] longLat = {COLUMN_LATITUDE, COLUMN_LONGITUDE};
	
	//Table trip_points contains:
	public static final String TABLE_TRIP_POINTS = "trip_points";
	//[DATE] integer primary key | [TRIP] integer | [LATITUDE] real | [LONGITUDE] real | [DISTANCE_REMAINING] real NULL | [CONFIRMED] integer
	public static final String COLUMN_TRIP = "trip";
	public static final String COLUMN_CONFIRMED = "confirmed";
	/**
	 * trip is declared INTEGER here, and distance_remaining is explicitly nullable. confirmed has
	 * no constraint, so a row inserted without it holds NULL rather than 0. Latitude and longitude
	 * are REAL NOT NULL, unlike the TEXT coordinates of fleet_trip_points.
	 */
	public static final String CREATE_TRIP_POINTS = "CREATE TABLE " + TABLE_TRIP_POINTS + "(" + COLUMN_DATE + " INTEGER PRIMARY KEY, " + COLUMN_TRIP + " INTEGER, " + COLUMN_LATITUDE + " REAL NOT NULL, " + COLUMN_LONGITUDE + " REAL NOT NULL, " + COLUMN_DISTANCE_REMAINING  + " REAL NULL, "+ COLUMN_CONFIRMED +" INTEGER);";
	/**
	 * Every DROP string uses IF EXISTS, so running it against a database that never had the table
	 * does nothing instead of failing.
	 */
	public static final String DROP_TRIP_POINTS = "DROP TABLE IF EXISTS " + TABLE_TRIP_POINTS;
	
	//Table current_trip contains:
	public static final String TABLE_CURRENT_TRIP = "current_trip";
	//[DATE] integer primary key | [ID] text not null | [TRIP] text not null | [TRAILER] text not null | [IS_COMPLETE] integer
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_TRAILER = "trailer";
	/**
	 * id, trip and trailer are all TEXT NOT NULL, so inserting a row with any of them null fails.
	 * LogonDAO deletes all rows before each insert, which keeps this table at one row; is_complete
	 * is left out of that insert and so starts as NULL.
	 */
	public static final String CREATE_CURRENT_TRIP = "CREATE TABLE " + TABLE_CURRENT_TRIP + "(" + COLUMN_DATE + " INTEGER PRIMARY KEY, " + COLUMN_ID + " TEXT NOT NULL, " + COLUMN_TRIP + " TEXT NOT NULL, " + COLUMN_TRAILER + " TEXT NOT NULL, " +  COLUMN_IS_COMPLETE + " uINTEGER);";
	public static final String DROP_CURRENT_TRIP = "DROP TABLE IF EXISTS " + TABLE_CURRENT_TRIP;
	
	//Table cache contains:
	//[URL] text not null | [REQUEST] text not null | [RESPONSE] text not null
	public static final String TABLE_CACHE = "cache";
	public static final String COLUMN_REQUEST = "request";
	public static final String COLUMN_RESPONSE = "response";
	public static final String COLUMN_URL = "url";
	/**
	 * No primary key or UNIQUE constraint, so the schema itself does not stop the same url and
	 * request pair from being stored several times.
	 */
	public static final String CREATE_CACHE = "CREATE TABLE " + TABLE_CACHE + " (" + COLUMN_URL + " TEXT NOT NULL, " + COLUMN_REQUEST + " TEXT NOT NULL, " + COLUMN_RESPONSE +" TEXT NOT NULL);";
	public static final String DROP_CACHE = "DROP TABLE IF EXISTS " + TABLE_CACHE;
	
	//Table fleet_trip_points contains points recorded for a fleet trip:
	//[DATE] integer primary key | [TRIP] text not null | [LATITUDE] text not null | [LONGITUDE] text not null
	public static final String TABLE_FLEET_TRIP_POINTS = "fleet_trip_points";
	// All other columns already defined above
	public static final String CREATE_FLEET_TRIP_POINTS = "CREATE TABLE " + TABLE_FLEET_TRIP_POINTS + "(" + COLUMN_DATE + " INTEGER PRIMARY KEY, " + COLUMN_TRIP + " TEXT NOT NULL, " + COLUMN_LATITUDE + " TEXT NOT NULL, " +  COLUMN_LONGITUDE + " TEXT NOT NULL);";
	/**
	 * fleet_trip_points keeps trip, latitude and longitude as TEXT NOT NULL. FleetTripPointsDAO
	 * writes the coordinates as doubles, which the column's TEXT affinity stores as text, and
	 * reads all three back with getString.
	 */
	public static final String DROP_FLEET_TRIP_POINTS = "DROP TABLE IF EXISTS " + TABLE_FLEET_TRIP_POINTS;
	
	//Table messages contains:
	//[date] integer primary key | [TRIP] integer not null | [LATITUDE] real not null | [LONGITUDE] real not null | [MESSAGE] text not null | [RECEIVED_DATE] integer | [CONFIRMED] integer
	public static final String TABLE_MESSAGES = "messages";
	public static final String COLUMN_MESSAGE = "message";
	public static final String COLUMN_RECEIVED_DATE = "received_date";
	/**
	 * trip, latitude, longitude and message are required, while received_date and confirmed may be
	 * NULL and are NULL whenever an insert leaves them out.
	 */
	public static final String CREATE_MESSAGES = "CREATE TABLE " + TABLE_MESSAGES + "("+COLUMN_DATE+" INTEGER PRIMARY KEY, "+COLUMN_TRIP+" INTEGER NOT NULL, "+ COLUMN_LATITUDE + " REAL NOT NULL, " + COLUMN_LONGITUDE + " REAL NOT NULL, " + COLUMN_MESSAGE + " TEXT NOT NULL, " + COLUMN_RECEIVED_DATE + " INTEGER, "+ COLUMN_CONFIRMED +" INTEGER);";
	public static final String DROP_MESSAGES = "DROP TABLE IF EXISTS " + TABLE_MESSAGES;
	
	public static final String TABLE_NOTE = "note";
	public static final String COLUMN_IMAGE ="image";
	/**
	 * note has no primary key: several rows may share the same trip and date, and image may be
	 * NULL.
	 */
	public static final String CREATE_NOTE = "CREATE TABLE "+TABLE_NOTE+"("+COLUMN_TRIP+" INTEGER NOT NULL, "+COLUMN_DATE+" INTEGER NOT NULL, "+COLUMN_IMAGE+" TEXT, "+ COLUMN_CONFIRMED +" INTEGER);";
	public static final String DROP_NOTE = "DROP TABLE IF EXISTS " + TABLE_NOTE;
	
	public static final String TABLE_REMINDERS = "reminders";
	public static final String CREATE_REMINDERS = "CREATE TABLE "+TABLE_REMINDERS+"("+COLUMN_MESSAGE+" TEXT NOT NULL, "+COLUMN_DATE+" INTEGER NOT NULL);";
	/**
	 * Upper bound on reminder rows; CREATE_REMINDERS has no constraint that enforces it, so any
	 * limit must be applied by the code that inserts reminders.
	 */
	public static final int MAX_REMINDERS = 50;
	public static final String DROP_REMINDERS = "DROP TABLE IF EXISTS " + TABLE_REMINDERS;
	
	// Subscriptions
	public static final String TABLE_SUBSCRIPTIONS = "subsciptions";
	public static final String COLUMN_REAL_TIME = "real_time";
	public static final String COLUMN_MESSAGES = "messages";
	public static final String COLUMN_TRIPS = "trips";
	public static final String COLUMN_TRIP_MESSAGES = "trip_messages";
	public static final String COLUMN_ACTIVE = "active";
	public static final String COLUMN_PIN = "pin";
	public static final String COLUMN_AUTHORIZATION_STATUS = "authorization_status";
	public static final String COLUMN_BUSINESS_TYPE = "business_type";
	public static final String COLUMN_NAME = "name";
	/**
	 * pin is the TEXT PRIMARY KEY, giving at most one row per pin. Every other column is NOT NULL,
	 * so an insert must supply all nine of them.
	 */
	public static final String CREATE_SUBSCRIPTIONS = "CREATE TABLE " + TABLE_SUBSCRIPTIONS +
			"(" +
			COLUMN_PIN + " TEXT PRIMARY KEY, " + 
			COLUMN_REAL_TIME + " INTEGER NOT NULL, " + 
			COLUMN_MESSAGES + " INTEGER NOT NULL, " + 
			COLUMN_TRIPS + " INTEGER NOT NULL, " + 
			COLUMN_TRIP_MESSAGES  + " INTEGER NOT NULL, " +
			COLUMN_ACTIVE + " INTEGER NOT NULL, " +
			COLUMN_DATE + " INTEGER NOT NULL, " +
			COLUMN_AUTHORIZATION_STATUS + " TEXT NOT NULL, " +
			COLUMN_BUSINESS_TYPE + " TEXT NOT NULL, " +
			COLUMN_NAME + " TEXT NOT NULL" +
			");";

	public static final String DROP_SUBSCRIPTIONS = "DROP TABLE IF EXISTS " + TABLE_SUBSCRIPTIONS;

	// Tracking schedule
	public static final String TABLE_TRACKING_SCHEDULE = "tracking_schedule";
	public static final String COLUMN_DAY_OF_WEEK = "day_of_week";
	public static final String COLUMN_FROM_HOUR = "from_hour";
	public static final String COLUMN_TO_HOUR = "to_hour";
	/**
	 * day_of_week may be NULL while from_hour and to_hour are required. There is no key, so
	 * several rows, including overlapping hour ranges for one day, can coexist.
	 */
	public static final String CREATE_TRACKING_SCHEDULE = "CREATE TABLE " + TABLE_TRACKING_SCHEDULE +
			"(" +
			COLUMN_DAY_OF_WEEK + " INTEGER, " +
			COLUMN_FROM_HOUR + " INTEGER NOT NULL, " +
			COLUMN_TO_HOUR + " INTEGER NOT NULL" +
			");";
	public static final String DROP_TRACKING_SCHEDULE = "DROP TABLE IF EXISTS " + TABLE_TRACKING_SCHEDULE;

	//List of columns used in meeting functionality...
	public static final String TABLE_MEETING = "meeting";
	public static final String COLUMN_SUBJECT = "subject";
	public static final String COLUMN_START_TIME = "start_time";
	public static final String COLUMN_END_TIME = "end_time";
	public static final String COLUMN_SHARE_LOCATION_MINUTES_BEFORE_START = "share_location_minutes_before_start";
	public static final String COLUMN_LOCATION_SHARING_MODE = "location_sharing_mode";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_HOST_DEVICE_ID = "host_device_id";
	public static final String COLUMN_IS_HOST = "is_host";
	public static final String COLUMN_LOCATION_ID = "location_id";
	public static final String COLUMN_ADDRESS_LINE_1 = "address_line_1";
	public static final String COLUMN_CITY = "city";
	public static final String COLUMN_REGION = "region";
	public static final String COLUMN_POSTAL_CODE = "postal_code";
	public static final String COLUMN_RADIUS = "radius";
	public static final String COLUMN_INVITE_ID = "invite_id";
	public static final String COLUMN_ACCEPT_TIME = "accept_time";
	public static final String COLUMN_DECLINE_TIME = "decline_time";
	public static final String COLUMN_REMINDER_HALF_HOUR = "reminder_half_hour";
	public static final String COLUMN_REMINDER_ONE_HOUR = "reminder_one_hour";
	public static final String COLUMN_REMINDER_TWO_HOURS = "reminder_two_hours";
	public static final String COLUMN_REMINDER_PREVIOUS_DAY_AT_HOUR = "reminder_previous_day_at_hour";
	/**
	 * id is INTEGER UNIQUE rather than a primary key, so SQLite rejects a second row with the same
	 * id but allows any number of rows with a NULL id. The address columns plus latitude and
	 * longitude are nullable because MeetingDAO.addMeeting fills them only when a location id
	 * exists. reminder_previous_day_at_hour is the only reminder column allowed to be NULL.
	 */
	public static final String CREATE_MEETING = " CREATE TABLE " + TABLE_MEETING + "( " +
			COLUMN_ID + " INTEGER UNIQUE," +
			COLUMN_PIN + " TEXT NOT NULL, " +
			COLUMN_SUBJECT + " TEXT NOT NULL, " +
			COLUMN_START_TIME + " INTEGER NOT NULL, " +
			COLUMN_END_TIME + " INTEGER NOT NULL, " +
			COLUMN_SHARE_LOCATION_MINUTES_BEFORE_START + " INTEGER NOT NULL, " +
			COLUMN_LOCATION_SHARING_MODE + " TEXT NOT NULL, " +
			COLUMN_STATUS + " TEXT NOT NULL, " +
			COLUMN_HOST_DEVICE_ID + " INTEGER NOT NULL, " +
			COLUMN_IS_HOST + " INTEGER NOT NULL, " +
			COLUMN_LOCATION_ID + " INTEGER, " +
			COLUMN_ADDRESS_LINE_1 + " TEXT, " +
			COLUMN_CITY + " TEXT, " +
			COLUMN_REGION + " TEXT, " +
			COLUMN_POSTAL_CODE + " TEXT, " +
			COLUMN_LATITUDE + " REAL, " +
			COLUMN_LONGITUDE + " REAL, " +
			COLUMN_RADIUS + " REAL NOT NULL, " +
			COLUMN_INVITE_ID + " INTEGER, " +
			COLUMN_ACCEPT_TIME + " INTEGER, " +
			COLUMN_DECLINE_TIME + " INTEGER, " +
			COLUMN_REMINDER_HALF_HOUR + " INTEGER NOT NULL, " +
			COLUMN_REMINDER_ONE_HOUR + " INTEGER NOT NULL," +
			COLUMN_REMINDER_TWO_HOURS + " INTEGER NOT NULL," +
			COLUMN_REMINDER_PREVIOUS_DAY_AT_HOUR + " INTEGER NULL" +
			");";
	public static final String DROP_MEETING = "DROP TABLE IF EXISTS " + TABLE_MEETING;
	
}
