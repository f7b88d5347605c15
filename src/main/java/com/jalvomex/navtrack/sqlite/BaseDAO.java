/*
 * Defines the app's whole SQLite schema behind one SQLiteOpenHelper, handed out as a process-wide
 * singleton so every DAO shares one helper and one database. getInstance records the caller's
 * class name, and close logs it. onCreate builds all tables on a fresh database. onUpgrade drops
 * every table and recreates it, so a version change discards all stored data.
 */
package com.jalvomex.navtrack.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class BaseDAO extends SQLiteOpenHelper {

	private static BaseDAO instance = null;

	//Just for logging purposes. so that when the database is not being closed, I can easily see the class that initialized it
	private static String initializingClassName = null;
	
	/**
	 * Raising DatabaseConstants.DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade the next
	 * time an existing database is opened.
	 */
	public BaseDAO(Context context) {
		super(context, DatabaseConstants.DATABASE_NAME, null, DatabaseConstants.DATABASE_VERSION);		
	}
	
	public static BaseDAO getInstance(Context context, String className){
		// Every call overwrites the recorded name, even when the instance already exists, so close
		// logs the most recent caller rather than the one that created the helper.
		initializingClassName = className;
		if(instance == null) {
			// Holding the application context keeps the long-lived singleton from pinning
			// whichever Activity or Service asked first.
			instance = new BaseDAO(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file does not exist yet.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// INTEGER PRIMARY KEY makes date the rowid, so two trip points (or two messages below)
		// with the same date value cannot both be stored.
		db.execSQL("CREATE TABLE trip_points(date INTEGER PRIMARY KEY, trip INTEGER, latitude REAL NOT NULL, longitude REAL NOT NULL, distance_remaining REAL NULL, confirmed INTEGER);");
		db.execSQL("CREATE TABLE fleet_trip_points(date INTEGER PRIMARY KEY, trip TEXT NOT NULL, latitude TEXT NOT NULL, longitude TEXT NOT NULL);");
		db.execSQL("CREATE TABLE current_trip(date INTEGER PRIMARY KEY, id TEXT NOT NULL, trip TEXT NOT NULL, trailer TEXT NOT NULL, is_complete uINTEGER);");
		db.execSQL("CREATE TABLE messages(date INTEGER PRIMARY KEY, trip INTEGER NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, message TEXT NOT NULL, received_date INTEGER, confirmed INTEGER);");
		db.execSQL("CREATE TABLE subsciptions(pin TEXT PRIMARY KEY, real_time INTEGER NOT NULL, messages INTEGER NOT NULL, trips INTEGER NOT NULL, trip_messages INTEGER NOT NULL, active INTEGER NOT NULL, date INTEGER NOT NULL, authorization_status TEXT NOT NULL, business_type TEXT NOT NULL, name TEXT NOT NULL);");

		// reminders, note, tracking_schedule and cache have no key, so duplicate rows are allowed;
		// CacheDAO handles duplicate cache entries by reading the newest one.
		db.execSQL("CREATE TABLE reminders(message TEXT NOT NULL, date INTEGER NOT NULL);");
		db.execSQL("CREATE TABLE note(trip INTEGER NOT NULL, date INTEGER NOT NULL, image TEXT, confirmed INTEGER);");
		db.execSQL("CREATE TABLE tracking_schedule(day_of_week INTEGER, from_hour INTEGER NOT NULL, to_hour INTEGER NOT NULL);");
		// meeting.id is UNIQUE, so inserting a second meeting with the same id fails.
		db.execSQL(" CREATE TABLE meeting( id INTEGER UNIQUE,pin TEXT NOT NULL, subject TEXT NOT NULL, start_time INTEGER NOT NULL, end_time INTEGER NOT NULL, share_location_minutes_before_start INTEGER NOT NULL, location_sharing_mode TEXT NOT NULL, status TEXT NOT NULL, host_device_id INTEGER NOT NULL, is_host INTEGER NOT NULL, location_id INTEGER, address_line_1 TEXT, city TEXT, region TEXT, postal_code TEXT, latitude REAL, longitude REAL, radius REAL NOT NULL, invite_id INTEGER, accept_time INTEGER, decline_time INTEGER, reminder_half_hour INTEGER NOT NULL, reminder_one_hour INTEGER NOT NULL,reminder_two_hours INTEGER NOT NULL,reminder_previous_day_at_hour INTEGER NULL);");
		db.execSQL("CREATE TABLE cache (url TEXT NOT NULL, request TEXT NOT NULL, response TEXT NOT NULL);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Ignores both version numbers and rebuilds from scratch, so every upgrade deletes all
		// stored trips, messages, schedules, meetings and cache. A table added in onCreate must
		// also be added to both the drop list and the create list here.
		db.execSQL("DROP TABLE IF EXISTS trip_points");
        db.execSQL("DROP TABLE IF EXISTS fleet_trip_points");
        db.execSQL("DROP TABLE IF EXISTS current_trip");
        db.execSQL("DROP TABLE IF EXISTS messages");
		db.execSQL("DROP TABLE IF EXISTS subsciptions");
		db.execSQL("DROP TABLE IF EXISTS reminders");
		db.execSQL("DROP TABLE IF EXISTS note");
		db.execSQL("DROP TABLE IF EXISTS tracking_schedule");
		db.execSQL("DROP TABLE IF EXISTS meeting");
		db.execSQL("DROP TABLE IF EXISTS cache");

		// These statements repeat onCreate's and must stay identical to them, or upgraded installs
		// end up with a different schema than fresh ones.
		db.execSQL("CREATE TABLE trip_points(date INTEGER PRIMARY KEY, trip INTEGER, latitude REAL NOT NULL, longitude REAL NOT NULL, distance_remaining REAL NULL, confirmed INTEGER);");
		db.execSQL("CREATE TABLE fleet_trip_points(date INTEGER PRIMARY KEY, trip TEXT NOT NULL, latitude TEXT NOT NULL, longitude TEXT NOT NULL);");
		db.execSQL("CREATE TABLE current_trip(date INTEGER PRIMARY KEY, id TEXT NOT NULL, trip TEXT NOT NULL, trailer TEXT NOT NULL, is_complete uINTEGER);");
		db.execSQL("CREATE TABLE messages(date INTEGER PRIMARY KEY, trip INTEGER NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, message TEXT NOT NULL, received_date INTEGER, confirmed INTEGER);");
		db.execSQL("CREATE TABLE subsciptions(pin TEXT PRIMARY KEY, real_time INTEGER NOT NULL, messages INTEGER NOT NULL, trips INTEGER NOT NULL, trip_messages INTEGER NOT NULL, active INTEGER NOT NULL, date INTEGER NOT NULL, authorization_status TEXT NOT NULL, business_type TEXT NOT NULL, name TEXT NOT NULL);");
		db.execSQL("CREATE TABLE reminders(message TEXT NOT NULL, date INTEGER NOT NULL);");
		db.execSQL("CREATE TABLE note(trip INTEGER NOT NULL, date INTEGER NOT NULL, image TEXT, confirmed INTEGER);");
		db.execSQL("CREATE TABLE tracking_schedule(day_of_week INTEGER, from_hour INTEGER NOT NULL, to_hour INTEGER NOT NULL);");
		db.execSQL(" CREATE TABLE meeting( id INTEGER UNIQUE,pin TEXT NOT NULL, subject TEXT NOT NULL, start_time INTEGER NOT NULL, end_time INTEGER NOT NULL, share_location_minutes_before_start INTEGER NOT NULL, location_sharing_mode TEXT NOT NULL, status TEXT NOT NULL, host_device_id INTEGER NOT NULL, is_host INTEGER NOT NULL, location_id INTEGER, address_line_1 TEXT, city TEXT, region TEXT, postal_code TEXT, latitude REAL, longitude REAL, radius REAL NOT NULL, invite_id INTEGER, accept_time INTEGER, decline_time INTEGER, reminder_half_hour INTEGER NOT NULL, reminder_one_hour INTEGER NOT NULL,reminder_two_hours INTEGER NOT NULL,reminder_previous_day_at_hour INTEGER NULL);");
		db.execSQL("CREATE TABLE cache (url TEXT NOT NULL, request TEXT NOT NULL, response TEXT NOT NULL);");
	}

	@Override
	public synchronized void close() {
		super.close();
		Log.d("BaseDAO", "DAO closed by " + initializingClassName);
	}
}
