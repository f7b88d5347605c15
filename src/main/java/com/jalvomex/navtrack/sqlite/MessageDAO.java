/*
 * Stores text messages tied to a trip and a GPS position in the "messages" table, and reads them
 * back as NavTrackMessage objects either by pending state or by trip. Each row starts with
 * confirmed set to 0. getPendingMessages hands out those rows, and completeMessage later sets the
 * flag to 1 by matching the date value, so the date read out must be passed back unchanged.
 * getInstance must run first because it sets baseDAO, and every method opens the database and
 * closes both it and baseDAO before returning.
 */
package com.jalvomex.navtrack.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.jalvomex.navtrack.valueobject.NavTrackMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageDAO {
	/**
	 * Set only by getInstance, and each method below dereferences it, so calling any of them first
	 * throws NullPointerException.
	 */
	public BaseDAO baseDAO;
	/**
	 * Returns this same object rather than a new one, so it can be chained as new
	 * MessageDAO().getInstance(context).
	 */
	public MessageDAO getInstance(Context context)
	{
		baseDAO = BaseDAO.getInstance(context, MessageDAO.class.getName());
		return this;
	}
	public void saveMessage(Long tripId, String message, Location location)
	{
		SQLiteDatabase db = baseDAO.getWritableDatabase();
		ContentValues values = new ContentValues();
		// The row date is the current wall-clock time in epoch milliseconds, not the fix time of
		// location, and it later serves as the key in completeMessage.
		values.put("date", new Date().getTime());
		values.put("trip", tripId);
		values.put("latitude", location.getLatitude());
		values.put("longitude", location.getLongitude());
		values.put("message", message);
		values.put("confirmed", 0);
		db.beginTransaction();
		db.insert("messages", null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		baseDAO.close();
	}
	public List<NavTrackMessage> getPendingMessages()
    {
        SQLiteDatabase db = baseDAO.getReadableDatabase();
        List<NavTrackMessage> messages = new ArrayList<NavTrackMessage>();
        String[] columns = null;
        String[] args = {"0"};
        Cursor cursor = db.query("messages", columns, "confirmed=?", args, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
        	NavTrackMessage message = new NavTrackMessage();
        	// The millisecond date is read back as text, for example 1700000000000 becomes
        	// "1700000000000", which is the form completeMessage takes.
        	message.setSentTime(cursor.getString(cursor.getColumnIndex("date")));
        	message.setTripId(cursor.getLong(cursor.getColumnIndex("trip")));
        	message.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
        	message.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
        	message.setMessage(cursor.getString(cursor.getColumnIndex("message")));
            messages.add(message);
        	cursor.moveToNext();
        }
        cursor.close();
        db.close();
        baseDAO.close();
        return messages;
    }
    public List<NavTrackMessage> getTripMessages(Long tripId)
    {
        SQLiteDatabase db = baseDAO.getReadableDatabase();
        List<NavTrackMessage> messages = new ArrayList<NavTrackMessage>();
        String[] columns = null;
        String[] args = {tripId.toString()};
        Cursor cursor = db.query("messages", columns, "trip=?", args, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
        	NavTrackMessage message = new NavTrackMessage();
        	message.setSentTime(cursor.getString(cursor.getColumnIndex("date")));
        	message.setTripId(cursor.getLong(cursor.getColumnIndex("trip")));
        	message.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
        	message.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
        	message.setMessage(cursor.getString(cursor.getColumnIndex("message")));
        	// Any non-zero stored value counts as confirmed, so 1 gives true and 0 gives false.
        	Integer conf = cursor.getInt(cursor.getColumnIndex("confirmed"));
        	if(conf != null && conf != 0)
        		message.setConfirmed(true);
        	else
        		message.setConfirmed(false);
            messages.add(message);
        	cursor.moveToNext();
        }
        cursor.close();
        db.close();
        baseDAO.close();
        return messages;
    }
    public void completeMessage(String date)
    {
    	SQLiteDatabase db = baseDAO.getWritableDatabase();
        String whereClause = "date=?";
        // Every row whose date equals this value is marked confirmed, so two messages saved in the
        // same millisecond are confirmed together.
        String[] whereArgs = {date};
        ContentValues values = new ContentValues();
        values.put("confirmed", 1);
        db.beginTransaction();
        db.update("messages", values, whereClause, whereArgs);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        baseDAO.close();
    }
}
