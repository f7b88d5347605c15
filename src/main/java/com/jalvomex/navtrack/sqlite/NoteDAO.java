/*
 * Keeps image notes per trip in the "note" table with a confirmed flag that starts at 0. It lists
 * pending notes or a trip's notes as NavTrackNote objects and marks a note confirmed by its date.
 * getInstance must be called first to set baseDAO, and each method opens the database and closes
 * it and baseDAO before it returns.
 */
package com.jalvomex.navtrack.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvomex.navtrack.valueobject.NavTrackNote;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NoteDAO {
	public BaseDAO baseDAO;
	public NoteDAO getInstance(Context context)
	{
		baseDAO = BaseDAO.getInstance(context, NoteDAO.class.getName());
		return this;
	}
	public void saveNote(String image, Long tripId)
	{
		SQLiteDatabase db = baseDAO.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("trip", tripId);
		values.put("image", image);
		// The stored date is the current time in epoch milliseconds and is the value confirmNote
		// later matches on.
		values.put("date", new Date().getTime());
		values.put("confirmed", 0);
		db.beginTransaction();
		db.insert("note", null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		baseDAO.close();
	}
	public List<NavTrackNote> getPendingNotes()
    {
        SQLiteDatabase db = baseDAO.getReadableDatabase();
        List<NavTrackNote> notes = new ArrayList<NavTrackNote>();
        String[] columns = null;
        String[] args = {"0"};
        Cursor cursor = db.query("note", columns, "confirmed=?", args, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
        	NavTrackNote note = new NavTrackNote();
        	// Only image and date are copied from the row here, so pending notes get no trip id or
        	// confirmed flag from the table. The date is what a caller passes back to confirmNote.
        	note.setImage(cursor.getString(cursor.getColumnIndex("image")));
        	note.setDate(cursor.getLong(cursor.getColumnIndex("date")));
            notes.add(note);
        	cursor.moveToNext();
        }
        cursor.close();
        db.close();
        baseDAO.close();
        return notes;
    }
    public List<NavTrackNote> getNotes(Long tripId)
    {
        SQLiteDatabase db = baseDAO.getReadableDatabase();
        List<NavTrackNote> notes = new ArrayList<NavTrackNote>();
        String[] columns = null;
        String[] args = {tripId.toString()};
        Cursor cursor = db.query("note", columns, "trip=?", args, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
        	NavTrackNote note = new NavTrackNote();
        	note.setImage(cursor.getString(cursor.getColumnIndex("image")));
        	note.setDate(cursor.getLong(cursor.getColumnIndex("date")));
        	int conf = cursor.getInt(cursor.getColumnIndex("confirmed"));
        	// Values above zero count as confirmed, and 0 or a negative value gives false.
        	if(conf > 0)
        		note.setConfirmed(true);
        	else
        		note.setConfirmed(false);
            notes.add(note);
        	cursor.moveToNext();
        }
        cursor.close();
        db.close();
        baseDAO.close();
        return notes;
    }
    public void confirmNote(String time)
    {
    	SQLiteDatabase db = baseDAO.getWritableDatabase();
        String whereClause = "date=?";
        // time must be the note's date as text, for example the long from getDate turned into a
        // string, and every note with that date is confirmed.
        String[] whereArgs = {time};
        ContentValues values = new ContentValues();
        values.put("confirmed", 1);
        db.beginTransaction();
        db.update("note", values, whereClause, whereArgs);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        baseDAO.close();
    }
}
