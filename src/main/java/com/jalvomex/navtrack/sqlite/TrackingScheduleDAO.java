/*
 * Stores weekly tracking windows in the "tracking_schedule" table, each a day_of_week with a
 * from_hour and a to_hour. updateSchedules replaces the whole table with a new list. The two
 * readers return the windows for one day or for the whole week, sorted so earlier windows come
 * first. getInstance must be called before the other methods to set baseDAO, and each method
 * closes the database and baseDAO when done.
 */
package com.jalvomex.navtrack.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvomex.navtrack.valueobject.NavTrackTrackingSchedule;

import java.util.ArrayList;
import java.util.List;

public class TrackingScheduleDAO {
	public BaseDAO baseDAO;
	public TrackingScheduleDAO getInstance(Context context)
	{
		baseDAO = BaseDAO.getInstance(context, TrackingScheduleDAO.class.getName());
		return this;
	}
    public void updateSchedules(List<NavTrackTrackingSchedule> trackingSchedules)
    {
    	SQLiteDatabase db = baseDAO.getWritableDatabase();
        db.beginTransaction();
        // The old rows are dropped first in the same transaction, so afterwards the table holds
        // exactly the given list, and an empty list clears the schedule.
        db.delete("tracking_schedule", null, null);
        for(int i=0;i<trackingSchedules.size();i++)
        {
        	NavTrackTrackingSchedule trackingSchedule = trackingSchedules.get(i);
        	ContentValues values = new ContentValues();
    	values.put("day_of_week", trackingSchedule.getDayOfWeek());
    	values.put("from_hour", trackingSchedule.getFromHour());
    	values.put("to_hour", trackingSchedule.getToHour());
    	// Rows are inserted in list order, which readers never depend on because both queries
    	// sort.
    	db.insert("tracking_schedule", null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        baseDAO.close();
    }
    public List<NavTrackTrackingSchedule> getScheduleForDay(Integer daOfWeek)
    {
    	SQLiteDatabase db = baseDAO.getWritableDatabase();
    	List<NavTrackTrackingSchedule> trackingSchedules = new ArrayList<NavTrackTrackingSchedule>();
    	String[] columnNames = null;
    	String whereClause = "day_of_week=?";
    	// The day number is matched against day_of_week, so it must use the same numbering that
    	// updateSchedules stored.
    	String[] whereArgs = {String.valueOf(daOfWeek)};
    	// Sorting by from_hour returns a day's windows in start order, for example a window
    	// starting at 8 before one starting at 14.
    	String orderBy = "from_hour ASC";
    	Cursor cursor = db.query("tracking_schedule", columnNames, whereClause, whereArgs, null, null, orderBy);
    	cursor.moveToFirst();
    	while(!cursor.isAfterLast())
    	{
    		NavTrackTrackingSchedule trackingSchedule = new NavTrackTrackingSchedule();
    		trackingSchedule.setDayOfWeek(cursor.getInt(cursor.getColumnIndex("day_of_week")));
    		trackingSchedule.setFromHour(cursor.getInt(cursor.getColumnIndex("from_hour")));
    		trackingSchedule.setToHour(cursor.getInt(cursor.getColumnIndex("to_hour")));
    		trackingSchedules.add(trackingSchedule);
    		cursor.moveToNext();
    	}
    	cursor.close();
    	db.close();
        baseDAO.close();
    	return trackingSchedules;
    }
    public List<NavTrackTrackingSchedule> getAllSchedules()
    {
    	SQLiteDatabase db = baseDAO.getWritableDatabase();
    	List<NavTrackTrackingSchedule> trackingSchedules = new ArrayList<NavTrackTrackingSchedule>();
    	String[] columnNames = null;
    	String[] whereArgs = null;
    	// Sorted by day and then by start hour, so each day's windows come grouped together in
    	// start order.
    	String orderBy = "day_of_week ASC,from_hour ASC";
    	Cursor cursor = db.query("tracking_schedule", columnNames, null, whereArgs, null, null, orderBy);
    	cursor.moveToFirst();
    	while(!cursor.isAfterLast())
    	{
    		NavTrackTrackingSchedule trackingSchedule = new NavTrackTrackingSchedule();
    		trackingSchedule.setDayOfWeek(cursor.getInt(cursor.getColumnIndex("day_of_week")));
    		trackingSchedule.setFromHour(cursor.getInt(cursor.getColumnIndex("from_hour")));
    		trackingSchedule.setToHour(cursor.getInt(cursor.getColumnIndex("to_hour")));
    		trackingSchedules.add(trackingSchedule);
    		cursor.moveToNext();
    	}
    	cursor.close();
    	db.close();
        baseDAO.close();
    	return trackingSchedules;
    }
}
