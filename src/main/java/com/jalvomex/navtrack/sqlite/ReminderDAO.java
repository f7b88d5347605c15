/*
 * Keeps reminder texts with their dates in the "reminders" table, returns them newest first as
 * NavTrackMessage objects, and trims or counts them on demand. getInstance sets baseDAO and must
 * come first, and every method opens and then closes the database and baseDAO.
 */
package com.jalvomex.navtrack.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.jalvomex.navtrack.valueobject.NavTrackMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReminderDAO {
	public BaseDAO baseDAO;
	public ReminderDAO getInstance(Context context)
	{
		baseDAO = BaseDAO.getInstance(context, ReminderDAO.class.getName());
		return this;
	}
	/**
	 * date is stored as given, so the caller decides the timestamp, and getReminders later reads
	 * it back as epoch milliseconds.
	 */
	public void saveReminder(String message, Long date)
	{
		SQLiteDatabase db = baseDAO.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("message", message);
		db.beginTransaction();
		db.insert("reminders", null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		baseDAO.close();
	}
	public List<NavTrackMessage> getReminders()
    {
        SQLiteDatabase db = baseDAO.getReadableDatabase();
        List<NavTrackMessage> messages = new ArrayList<NavTrackMessage>();
        String[] columns = null;
        String[] args = null;
        String limit = null;
        String orderBy =  "date DESC";
        String having = null;
        String selection = null;
        boolean distinct = false;
        Cursor cursor = db.query(distinct, "reminders", columns, selection, args, null, having, orderBy, limit);
        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
        	NavTrackMessage message = new NavTrackMessage();
        	Long date = cursor.getLong(cursor.getColumnIndex("date"));
        	// Reminders reuse NavTrackMessage, filling only the received date and the text.
        	message.setReceived(new Date(date));
        	message.setMessage(cursor.getString(cursor.getColumnIndex("message")));
            messages.add(message);
        	cursor.moveToNext();
        }
        cursor.close();
        db.close();
        baseDAO.close();
        return messages;
    }
    public void clearReminders()
    {
    	SQLiteDatabase db = baseDAO.getWritableDatabase();
        db.beginTransaction();
        db.delete("reminders", null, null);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        baseDAO.close();
    }
    public void limitReminders()
    {
    	SQLiteDatabase db = baseDAO.getWritableDatabase();
    	db.beginTransaction();
    	// Keeps the 50 newest dates. The inner query takes the 50 latest, MIN picks the oldest of
    	// them, and everything older is deleted. With 60 rows of distinct dates, 10 are deleted.
    	// With 50 or fewer rows, nothing is deleted, and an empty table gives a NULL minimum that
    	// matches no row. All rows tied on that cut-off date stay.
    	db.execSQL("DELETE FROM reminders WHERE date < (SELECT MIN(date) from " +
    			"(SELECT date from reminders ORDER BY date DESC LIMIT 50))");
    	db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        baseDAO.close();
    }
    public Long reminderCount()
    {
    	SQLiteDatabase db = baseDAO.getReadableDatabase();
    	Long count = DatabaseUtils.queryNumEntries(db, "reminders");
    	db.close();
    	baseDAO.close();
    	return count;
    }
}
