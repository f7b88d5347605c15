/*
 * Keeps a single current-trip record in current_trip, holding an id, trip, trailer and completion
 * flag. setTripTrailer replaces that record, getTripTrailer and isCurrentTripComplete read it, and
 * markTripAsComplete sets its flag. resetTripTables clears it together with every trip_points row.
 * getInstance must be called first to bind baseDAO, and each method closes the database before
 * returning.
 */
package com.jalvomex.navtrack.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public class LogonDAO {
	public BaseDAO baseDAO;
	public LogonDAO getInstance(Context context){
		baseDAO = BaseDAO.getInstance(context, LogonDAO.class.getName());
		return this;
	}
	
	public void setTripTrailer(String id, String trip, String trailer){
		SQLiteDatabase db = baseDAO.getWritableDatabase();
		ContentValues vals = new ContentValues();
		
		//replaces any existing row with a new one
		// The current wall-clock time in milliseconds becomes the row's primary key.
		vals.put(DatabaseConstants.COLUMN_DATE, new Date().getTime());
		vals.put(DatabaseConstants.COLUMN_ID, id);
		vals.put(DatabaseConstants.COLUMN_TRIP, trip);
		vals.put(DatabaseConstants.COLUMN_TRAILER, trailer);
		
		try{
			db.beginTransaction();
			// Deleting before inserting, inside one transaction, keeps at most one row. The new
			// row carries no is_complete, so replacing the trip also resets completion to NULL.
			// insertOrThrow throws on a null id, trip or trailer; the transaction is then rolled
			// back and the exception reaches the caller.
			db.delete(DatabaseConstants.TABLE_CURRENT_TRIP, null, null);
			db.insertOrThrow(DatabaseConstants.TABLE_CURRENT_TRIP, null, vals);
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
			db.close();
			baseDAO.close();
		}
	}
	
	public String[] getTripTrailer(){
		SQLiteDatabase db = baseDAO.getReadableDatabase();
		
		Cursor cursor = db.query(DatabaseConstants.TABLE_CURRENT_TRIP, null, null, null, null, null, null);
		
		String id = null;
		String trip = null;
		String trailer = null;
		
		if(cursor.getCount()>0)
		{
			cursor.moveToFirst();
			id = cursor.getString(cursor.getColumnIndex(DatabaseConstants.COLUMN_ID));
			trip = cursor.getString(cursor.getColumnIndex(DatabaseConstants.COLUMN_TRIP));
			trailer = cursor.getString(cursor.getColumnIndex(DatabaseConstants.COLUMN_TRAILER));
		}
		
		cursor.close();
		db.close();
		baseDAO.close();
		// A null return means there was no row; otherwise the array is ordered {id, trip,
		// trailer}.
		return id==null?null:new String[]{id, trip, trailer};
	}
	
	public void resetTripTables(){
		SQLiteDatabase db = baseDAO.getWritableDatabase();
		// Both deletes share one transaction, so current_trip and trip_points are cleared
		// together.
		db.beginTransaction();
		db.delete(DatabaseConstants.TABLE_CURRENT_TRIP, null, null);
		db.delete(DatabaseConstants.TABLE_TRIP_POINTS, null, null);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		baseDAO.close();
	}
	
	public void markTripAsComplete(){
		SQLiteDatabase db = baseDAO.getWritableDatabase();
		ContentValues vals = new ContentValues();
		vals.put(DatabaseConstants.COLUMN_IS_COMPLETE, 1);
		db.beginTransaction();
		// A null where clause updates every row. Under setTripTrailer's single-row rule, that row
		// is the current trip; with no row, nothing changes.
		db.update(DatabaseConstants.TABLE_CURRENT_TRIP, vals, null, null);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		baseDAO.close();
	}
	
	public boolean isCurrentTripComplete(){
		SQLiteDatabase db = baseDAO.getReadableDatabase();
		Cursor cursor = db.query(DatabaseConstants.TABLE_CURRENT_TRIP, null, null, null, null, null, null);
		
		boolean isComplete = false;
		
		if(cursor.getCount()>0)
		{
			cursor.moveToFirst();
			
			// NULL, as left by setTripTrailer, counts as not complete. Any non-zero value, such as
			// the 1 written by markTripAsComplete, counts as complete.
			if (!cursor.isNull(cursor.getColumnIndex(DatabaseConstants.COLUMN_IS_COMPLETE))) {
				isComplete = cursor.getInt(cursor.getColumnIndex(DatabaseConstants.COLUMN_IS_COMPLETE)) != 0;
			}
		}
		
		cursor.close();
		db.close();
		baseDAO.close();
		return isComplete;
	}

}
