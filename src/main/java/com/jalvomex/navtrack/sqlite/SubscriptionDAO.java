/*
 * Manages subscription records in the "subsciptions" table, each with a pin, a name, feature flags
 * and an active flag. saveSubscriptionInfo and setSubscriptionActive each clear every active flag
 * and then set one, inside a single transaction, while getActiveName and getActivePin read back an
 * active row. getSubscription and getSubscriptions turn rows into NavTrackSubscription objects.
 * getInstance must run first to set baseDAO, and each method closes the database and baseDAO
 * before returning.
 */
package com.jalvomex.navtrack.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvomex.navtrack.valueobject.NavTrackSubscription;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SubscriptionDAO {
	public BaseDAO baseDAO;
	   
    public SubscriptionDAO getInstance(Context context)
    {
    	baseDAO = BaseDAO.getInstance(context, SubscriptionDAO.class.getName());
    	return this;
    }
    /**
     * Only name, pin and active are read for each row and the other flags are not filled in, so
     * use getSubscription for a full record.
     */
    public List<NavTrackSubscription> getSubscriptions()
    {
    	SQLiteDatabase db = baseDAO.getReadableDatabase();
    	String columns [] = null;
        Cursor cursor = db.query("subsciptions", columns, null, null, null, null, null);
        List<NavTrackSubscription> subscriptions = new ArrayList<NavTrackSubscription>();
        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
        	NavTrackSubscription sub = new NavTrackSubscription();
            sub.setName(cursor.getString(cursor.getColumnIndex("name")));
            sub.setPin(cursor.getString(cursor.getColumnIndex("pin")));
            // Only a stored 1 counts as active, and any other value, including 2, gives false.
            if(cursor.getInt(cursor.getColumnIndex("active")) == 1)
            	sub.setActive(true);
            else
            	sub.setActive(false);
            subscriptions.add(sub);
        	cursor.moveToNext();
        }
        cursor.close();
        db.close();
        baseDAO.close();
        return subscriptions;
    }
    public NavTrackSubscription getSubscription(String pin)
    {
    	SQLiteDatabase db = baseDAO.getReadableDatabase();
        String[] whereArgs = {pin};
        String[] columnNames = null;
        Cursor cursor = db.query("subsciptions", columnNames, "pin=?", whereArgs, null, null, null);
        // Stays null when no row has this pin, and that null is what the caller receives.
        NavTrackSubscription sub = null;
        cursor.moveToFirst();
        // Only the first matching row is read
        if(!cursor.isAfterLast())
        {
        	sub = new NavTrackSubscription();
        	sub.setName(cursor.getString(cursor.getColumnIndex("name")));
        	sub.setPin(cursor.getString(cursor.getColumnIndex("pin")));
        	// Each boolean flag below is true only when it is stored as exactly 1.
        	if(cursor.getInt(cursor.getColumnIndex("active")) == 1)
        		sub.setActive(true);
        	else
        		sub.setActive(false);
        	if(cursor.getInt(cursor.getColumnIndex("messages")) == 1)
        		sub.setMessages(true);
        	else
        		sub.setMessages(false);
        	if(cursor.getInt(cursor.getColumnIndex("trip_messages")) == 1)
        		sub.setTripMessages(true);
        	else
        		sub.setTripMessages(false);
        	if(cursor.getInt(cursor.getColumnIndex("real_time")) == 1)
        		sub.setRealTime(true);
        	else
        		sub.setRealTime(false);
        	if(cursor.getInt(cursor.getColumnIndex("trips")) == 1)
        		sub.setTrips(true);
        	else
        		sub.setTrips(false);
        	sub.setAuthorizationStatus(cursor.getString(cursor.getColumnIndex("authorization_status")));
        	cursor.moveToNext();
        }
        cursor.close();
        db.close();
        baseDAO.close();
        return sub;
    }
    
    public void saveSubscriptionInfo(NavTrackSubscription subscription)
    {
    	SQLiteDatabase db = baseDAO.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The deactivation of every row and the insert of the new row share this one transaction.
        db.beginTransaction();
        //Before inserting a new subscription we will make the active ones non-active
        values.put("active", 0);
        db.update("subsciptions", values, null, null);
        values.clear();
        values.put("pin", subscription.getPin());
        values.put("real_time", subscription.getRealTime());
        values.put("messages", subscription.getMessages());
        values.put("trips", subscription.getTrips());
        values.put("trip_messages", subscription.getTripMessages());
        values.put("active", 1);
        // Records when the row was saved, in epoch milliseconds; no method in this class reads it
        // back.
        values.put("date", new Date().getTime());
        values.put("name", subscription.getName());
        values.put("authorization_status", subscription.getAuthorizationStatus());
        values.put("business_type", subscription.getBusinessType());
        try {
            // insertOrThrow throws on failure and skips setTransactionSuccessful. endTransaction
            // in the finally block then rolls back the deactivation too, so the earlier active
            // subscription stays active, and the exception still reaches the caller.
            db.insertOrThrow("subsciptions", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
            baseDAO.close();
        }
    }
    
    public void setSubscriptionActive(String pin,String authStatus)
    {
    	SQLiteDatabase db = baseDAO.getWritableDatabase();
        ContentValues values = new ContentValues();
        db.beginTransaction();
        //Before activating a new subscription we will make the active ones non-active
        values.put("active", 0);
        db.update("subsciptions", values, null, null);
        values.clear();
        values.put("active", 1);
        values.put("authorization_status", authStatus);
        String whereClause= "pin=?";
        String[] whereVals = {pin};
        // If pin matches no row, nothing changes here, and after the reset above no subscription
        // is left active. If several rows share the pin, all of them become active.
        db.update("subsciptions", values, whereClause, whereVals);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        baseDAO.close();
    }
    public String getActiveName()
    {
    	String name = null;
    	SQLiteDatabase db = baseDAO.getReadableDatabase();
    	String whereClause = "active=?";
    	String[] whereVals = {"1"};
    	Cursor cursor = db.query("subsciptions", null, whereClause, whereVals, null, null, null);
    	// With no active row this returns null, and with more than one active row the first row
    	// the query yields wins.
    	if(cursor.getCount() > 0)
    	{
    		cursor.moveToFirst();
    		name = cursor.getString(cursor.getColumnIndex("name"));
    	}
    	cursor.close();
    	db.close();
    	baseDAO.close();
    	return name;
    }
    public String getActivePin()
    {
    	String pin = null;
    	SQLiteDatabase db = baseDAO.getReadableDatabase();
    	String whereClause = "active=?";
    	String[] whereVals = {"1"};
    	Cursor cursor = db.query("subsciptions", null, whereClause, whereVals, null, null, null);
    	// Same lookup as getActiveName, returning the pin instead, or null when nothing is active.
    	if(cursor.getCount() > 0)
    	{
    		cursor.moveToFirst();
    		pin = cursor.getString(cursor.getColumnIndex("pin"));
    	}
    	cursor.close();
    	db.close();
    	baseDAO.close();
    	
    	return pin;
    }
}
