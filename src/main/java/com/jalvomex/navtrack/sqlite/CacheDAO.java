/*
 * Stores server responses in the cache table, keyed by URL and request text, and returns the
 * newest stored response for a given pair. getInstance must be called first, since it sets the
 * shared BaseDAO that both methods use. Each method opens the database and closes it again in its
 * finally block.
 */
package com.jalvomex.navtrack.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class CacheDAO{

    private static final String LOGTAG = CacheDAO.class.getSimpleName();

    public BaseDAO baseDAO;

    public CacheDAO getInstance(Context context){
        baseDAO = BaseDAO.getInstance(context, CacheDAO.class.getName());
        return this;
    }

    /**
     * Always inserts a new row, so saving the same url and request again adds a duplicate rather
     * than replacing it; getCache then returns the later one. Errors are logged and not rethrown.
     */
    public void saveCache(String url, String request, String response){
        SQLiteDatabase sqliteDB = baseDAO.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        try{
            contentValues.put("url", url);
            contentValues.put("request", request);
            contentValues.put("response", response);
            sqliteDB.beginTransaction();
            sqliteDB.insert("cache", null, contentValues);
            sqliteDB.setTransactionSuccessful();
            sqliteDB.endTransaction();
        }catch (Exception ex){
            Log.d(LOGTAG, "Exception in saveCache: " + ex.getMessage());
            ex.printStackTrace();
        }finally {
            sqliteDB.close();
            // Closing the helper also closes the database for any other DAO sharing the BaseDAO
            // singleton.
            baseDAO.close();
        }
    }

    public String getCache(String url, String request){
        SQLiteDatabase sqliteDB = baseDAO.getReadableDatabase();
        // If nothing is found or an error occurs, the result is "", not null. When several rows
        // match, the newest one is used.
        String result = "";
        try{
            String[] columns = {"response"};
            String whereClause = "url=? AND request=?";
            String[] whereArgs = {url, request};
            Cursor cursor = sqliteDB.query("cache", columns, whereClause, whereArgs, null, null, "rowid DESC");
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndexOrThrow("response"));
                Log.d(LOGTAG, "retrieved response: " + result);
            }
            cursor.close();
        }catch (Exception ex){
            Log.d(LOGTAG, "Exception in getCache: " + ex.getMessage());
            ex.printStackTrace();
        }finally {
            sqliteDB.close();
            baseDAO.close();
        }
        return result;
    }
}
