/*
 * Records location fixes for a fleet trip in fleet_trip_points, and reads them back or clears
 * them. getInstance must run first, because it is what sets baseDAO. saveTripPoint and
 * getTripPoints then open the database through baseDAO and close both the database and baseDAO
 * when done.
 */
package com.jalvomex.navtrack.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.jalvomex.navtrack.valueobject.NavTrackPoint;

import java.util.ArrayList;
import java.util.List;

public class FleetTripPointsDAO {
	public BaseDAO baseDAO;
	/**
	 * Creates nothing: it binds baseDAO for this existing object, keyed by this class's name, and
	 * returns this for chaining.
	 */
	public FleetTripPointsDAO getInstance(Context context){
		baseDAO = BaseDAO.getInstance(context, FleetTripPointsDAO.class.getName());
		return this;
	}
	
	public void saveTripPoint(String tripId, Location location) {
		SQLiteDatabase db = baseDAO.getWritableDatabase();
		ContentValues values = new ContentValues();
		// The fix time in milliseconds becomes the primary key, so a second fix with the same
		// getTime() conflicts. insert() then returns -1, and that point is not stored.
		values.put(DatabaseConstants.COLUMN_DATE, Long.valueOf(location.getTime()));
		values.put(DatabaseConstants.COLUMN_TRIP, tripId);
		values.put(DatabaseConstants.COLUMN_LATITUDE, location.getLatitude());
		values.put(DatabaseConstants.COLUMN_LONGITUDE, location.getLongitude());
		db.beginTransaction();
		db.insert(DatabaseConstants.TABLE_FLEET_TRIP_POINTS, null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		baseDAO.close();
	}
	
	public void deletePoints() {
		try{
			SQLiteDatabase db = baseDAO.getWritableDatabase();
			db.beginTransaction();
			// A null where clause removes every row of every trip, not just one trip's points.
			db.delete(DatabaseConstants.TABLE_FLEET_TRIP_POINTS, null, null);
			db.setTransactionSuccessful();
			db.endTransaction();
		}catch(Exception e){
			e.printStackTrace();
		}catch(Throwable x){
			x.printStackTrace();
		}
	}

	public List<NavTrackPoint> getTripPoints() {
		SQLiteDatabase db = baseDAO.getReadableDatabase();
		List<NavTrackPoint> tripPoints = new ArrayList<NavTrackPoint>();
		// There is no selection, so the points of all trips come back together in ascending date
		// order. On an empty table, moveToFirst leaves the cursor after last, the loop never runs,
		// and an empty list is returned.
		Cursor cursor = db.query(DatabaseConstants.TABLE_FLEET_TRIP_POINTS, null, null, null, null, null, DatabaseConstants.COLUMN_DATE);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			NavTrackPoint point = new NavTrackPoint();
			Integer columnIndex = cursor.getColumnIndex(DatabaseConstants.COLUMN_TRIP);
			point.setRefTripId(cursor.getString(columnIndex));
			columnIndex = cursor.getColumnIndex(DatabaseConstants.COLUMN_DATE);
			point.setDate(cursor.getLong(columnIndex));
			columnIndex = cursor.getColumnIndex(DatabaseConstants.COLUMN_LATITUDE);
			point.setLat(cursor.getString(columnIndex));
			columnIndex = cursor.getColumnIndex(DatabaseConstants.COLUMN_LONGITUDE);
			point.setLng(cursor.getString(columnIndex));
			tripPoints.add(point);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		baseDAO.close();
		return tripPoints;
	}

}
