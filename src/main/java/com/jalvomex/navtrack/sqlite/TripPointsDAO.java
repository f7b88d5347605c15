/*
 * Records GPS fixes for trips in the "trip_points" table and tracks which ones have been
 * confirmed. Points are saved with no confirmed value. They are read back oldest first in chunks
 * limited by AppConstants.TRIP_POINT_CHUNK_NUMBER, then confirmed one at a time or in bulk up to a
 * date. Methods with a noClose argument leave the database open when it is true, so a caller can
 * chain calls and must close baseDAO itself. getInstance must run first to set baseDAO.
 */
package com.jalvomex.navtrack.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.jalvomex.navtrack.AppConstants;
import com.jalvomex.navtrack.valueobject.NavTrackPoint;

import java.util.ArrayList;
import java.util.List;

public class TripPointsDAO {
	public BaseDAO baseDAO;
    public TripPointsDAO getInstance(Context context)
    {
    	baseDAO = BaseDAO.getInstance(context, TripPointsDAO.class.getName());
    	return this;
    }
    public void saveTripPoint(Long trip, Location location)
    {
    	SQLiteDatabase db = baseDAO.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The date is the fix time from the Location, in epoch milliseconds, and it is part of the
        // key that confirmTripPoint matches on.
        values.put("date", location.getTime());
        // confirmed is not written here, and the unconfirmed queries count both NULL and any value
        // other than 1 as pending.
        values.put("trip", trip);
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());
        db.beginTransaction();
        db.insert("trip_points", null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        baseDAO.close();
    }
    public void confirmTripPoint(NavTrackPoint navPoint)
    {
    	confirmTripPoint(navPoint, false);
    }
    public void confirmTripPoint(NavTrackPoint navPoint, Boolean noClose)
    {
    	try
    	{	
    		SQLiteDatabase db = baseDAO.getWritableDatabase();
	    	Double latitude = navPoint.getLatitude();
	    	Double longitude = navPoint.getLongitude();
	    	Long date = navPoint.getDate();
	    	String where = "latitude=? AND longitude=? AND date=?";
	    	// A point is found by exact latitude, longitude and date, so the values must be the
	    	// ones that were stored.
	    	String[] whereVals = new String[] {latitude.toString(),longitude.toString(),date.toString()};
	        ContentValues values = new ContentValues();
	        values.put("confirmed", 1);
	        values.put("distance_remaining", navPoint.getDistanceRemaining());
	        db.beginTransaction();
	        db.update("trip_points", values, where, whereVals);
	        db.setTransactionSuccessful();
	        db.endTransaction();
	        if(!noClose)
	        {
		        db.close();
		        baseDAO.close();
	        }
    	}
    	catch(Exception e)
    	{
    		// Any failure is only printed, so the caller gets no sign that the point stayed
    		// unconfirmed.
    		e.printStackTrace();
    	}
    	catch(Throwable t)
    	{
    		t.printStackTrace();
    	}
    }
    public List<NavTrackPoint> getUnconfirmedTripPoints(Boolean noClose)
    {
    	SQLiteDatabase db = baseDAO.getReadableDatabase();
        List<NavTrackPoint> points = new ArrayList<NavTrackPoint>();
        // Points with trip 0 or NULL are never returned here, even when they are unconfirmed.
        String where = "(confirmed IS NULL OR confirmed<>1) AND trip <> 0 AND trip IS NOT NULL";
        String[] whereArgs = null;
        String [] columns = null;
        String groupBy = null;
        String having = null;
        String orderBy = "date ASC";
        // Results come oldest first with a row limit, so calling again after confirming each chunk
        // walks forward through the backlog.
        String limit = AppConstants.TRIP_POINT_CHUNK_NUMBER;
        Cursor cursor = db.query("trip_points", columns, where, whereArgs, groupBy, having, orderBy, limit);
        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
        	NavTrackPoint point = new NavTrackPoint(cursor);
        	
            points.add(point);
        	cursor.moveToNext();
        }
        cursor.close();
        if(!noClose)
        {
	        db.close();
	        baseDAO.close();
        }
        return points;
    }
    public Long getNumberOfUnconfirmedTripPoints(Boolean noClose)
    {
    	SQLiteDatabase db = baseDAO.getReadableDatabase();
    	String where = "(confirmed IS NULL OR confirmed<>1) AND trip <> 0 AND trip IS NOT NULL";
        // Counts with the same filter as getUnconfirmedTripPoints but without the limit, so it
        // reports the whole backlog.
        Long size = DatabaseUtils.queryNumEntries(db, "trip_points",where);
        if(!noClose)
        {
	        db.close();
	        baseDAO.close();
        }
        return size;
        
    }
    public void confirmChunkOfTripPoints(NavTrackPoint lastPoint, Boolean noClose)
    {
    	SQLiteDatabase db = baseDAO.getWritableDatabase();
    	db.beginTransaction();
    	String query = "UPDATE trip_points SET confirmed=1 " +
    			" WHERE date <= " + lastPoint.getDate() + ";";
    	db.execSQL(query);
        db.setTransactionSuccessful();
        db.endTransaction();
        if(!noClose)
        {
	        db.close();
	        baseDAO.close();
        }
    }
    public List<NavTrackPoint> getTripPoints()
    {
    	SQLiteDatabase db = baseDAO.getReadableDatabase();
        List<NavTrackPoint> points = new ArrayList<NavTrackPoint>();
        String [] columns = null;
        String where = null;
        String[] whereArgs = null;
        String groupBy = null;
        String having = null;
        // Returns every point of every trip, confirmed or not, ordered by date.
        String orderBy = "date";
        Cursor cursor = db.query("trip_points", columns, where, whereArgs, groupBy, having, orderBy);
        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
        	NavTrackPoint point = new NavTrackPoint(cursor);
        	points.add(point);
        	cursor.moveToNext();
        }
        cursor.close();
        db.close();
        baseDAO.close();
        return points;
    }
    public NavTrackPoint getLastPoint() 
    {
    	return getLastPoint(false);
    }
    public NavTrackPoint getLastPoint(Boolean noClose) 
    {
    	SQLiteDatabase db = baseDAO.getReadableDatabase();
        String[] columns = null;
        String where = null;
        String[] whereArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = "date DESC";
        String limit = "1";
        // Fetches the newest point by date across all trips. The loop runs at most once and
        // returns that point, and an empty table gives null.
        Cursor cursor = db.query("trip_points", columns, where, whereArgs, groupBy, having, orderBy, limit);
        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
        	NavTrackPoint point = new NavTrackPoint(cursor);
            cursor.close();
            if(!noClose)
            {
            	db.close();
                baseDAO.close();
            }
            return point;
        }
        cursor.close();
        if(!noClose)
        {
        	db.close();
            baseDAO.close();
        }
        return null;
    }
    public void deletePathPoints()
    {
    	SQLiteDatabase db = baseDAO.getWritableDatabase();
        db.beginTransaction();
        // Removes every point, confirmed or not, for all trips.
        db.delete("trip_points", null, null);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        baseDAO.close();
    }
}
