/*
 * Stores meetings in the meeting table and turns rows back into NavTrackMeeting objects.
 * addMeeting flattens a meeting, including its optional address, into one row, and populateMeeting
 * performs the reverse mapping for both getMeetings and getMeeting, so a column added to one must
 * be added to the other. Booleans are stored as 1 or 0, and Date values as epoch milliseconds.
 * updateMeetingStatus, acceptMeeting and declineMeeting change single columns of the row matching
 * an id, and cleanMeetings prunes old cancelled or finished meetings. getInstance must be called
 * before any other method, since it sets baseDAO.
 */
package com.jalvomex.navtrack.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvomex.navtrack.valueobject.NavTrackAddress;
import com.jalvomex.navtrack.valueobject.NavTrackMeeting;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MeetingDAO {

    public BaseDAO baseDAO;

    /**
     * Binds baseDAO for this object, keyed by this class's name, and returns this rather than a
     * new instance.
     */
    public MeetingDAO getInstance(Context context) {
        baseDAO = BaseDAO.getInstance(context, MeetingDAO.class.getName());
        return this;
    }

    public List<NavTrackMeeting> getMeetings(String pin) {
        SQLiteDatabase db = baseDAO.getReadableDatabase();
        List<NavTrackMeeting> meetings = new ArrayList<>();
        String[] selectionArgs = {pin};
        // The pin is passed as a bound argument. Rows are sorted by start_time ascending, so the
        // earliest meeting comes first, and an empty result yields an empty list.
        Cursor cursor = db.query(DatabaseConstants.TABLE_MEETING, null, DatabaseConstants.COLUMN_PIN + "=?", selectionArgs, null, null, DatabaseConstants.COLUMN_START_TIME + " ASC");

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            NavTrackMeeting meeting = populateMeeting(cursor);
            meetings.add(meeting);
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        baseDAO.close();
        return meetings;
    }

    public NavTrackMeeting getMeeting(Long meetingId) {
        SQLiteDatabase db = baseDAO.getReadableDatabase();
        NavTrackMeeting meeting = null;
        // String.valueOf on a null Long gives the text "null", which matches no id, so a null
        // meetingId returns null rather than throwing.
        String[] selectionArgs = {String.valueOf(meetingId)};
        Cursor cursor = db.query(DatabaseConstants.TABLE_MEETING, null, DatabaseConstants.COLUMN_ID + "=?", selectionArgs, null, null, null);

        // UNIQUE on id allows at most one matching non-null row; when none exists, the method
        // returns null.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            meeting = populateMeeting(cursor);
        }

        cursor.close();
        db.close();
        baseDAO.close();
        return meeting;
    }

    public void addMeeting(NavTrackMeeting vo) {
        SQLiteDatabase db = baseDAO.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DatabaseConstants.COLUMN_ID, vo.getMeetingId());
        values.put(DatabaseConstants.COLUMN_PIN, vo.getPin());
        values.put(DatabaseConstants.COLUMN_SUBJECT, vo.getSubject());
        // Start and end times must be non-null, since getTime() is called on them directly.
        values.put(DatabaseConstants.COLUMN_START_TIME, vo.getStartTime().getTime());
        values.put(DatabaseConstants.COLUMN_END_TIME, vo.getEndTime().getTime());
        values.put(DatabaseConstants.COLUMN_SHARE_LOCATION_MINUTES_BEFORE_START, vo.getShareLocationMinutesBeforeStart());
        values.put(DatabaseConstants.COLUMN_LOCATION_SHARING_MODE, vo.getLocationSharingMode());
        values.put(DatabaseConstants.COLUMN_STATUS, vo.getStatus());
        values.put(DatabaseConstants.COLUMN_HOST_DEVICE_ID, vo.getHostDeviceId());
        // Stored as 1 or 0; populateMeeting reads any value above zero back as true.
        if (vo.getIsHost())
            values.put(DatabaseConstants.COLUMN_IS_HOST, 1);
        else
            values.put(DatabaseConstants.COLUMN_IS_HOST, 0);

        // Address columns are written only when a location id is present, and then getAddress()
        // must be non-null. Otherwise they stay NULL, and populateMeeting, seeing a NULL
        // location_id, leaves the meeting without an address.
        if (vo.getLocationId() != null) {
            values.put(DatabaseConstants.COLUMN_LOCATION_ID, vo.getLocationId());
            values.put(DatabaseConstants.COLUMN_ADDRESS_LINE_1, vo.getAddress().getAddressLine1());
            values.put(DatabaseConstants.COLUMN_CITY, vo.getAddress().getCity());
            values.put(DatabaseConstants.COLUMN_REGION, vo.getAddress().getRegion());
            values.put(DatabaseConstants.COLUMN_LATITUDE, vo.getAddress().getLatitude());
            values.put(DatabaseConstants.COLUMN_LONGITUDE, vo.getAddress().getLongitude());
            values.put(DatabaseConstants.COLUMN_POSTAL_CODE, vo.getAddress().getPostalCode());
        }
        values.put(DatabaseConstants.COLUMN_RADIUS, vo.getRadius());
        values.put(DatabaseConstants.COLUMN_INVITE_ID, vo.getInviteId());
        if (vo.getReminderHalfHour())
            values.put(DatabaseConstants.COLUMN_REMINDER_HALF_HOUR, 1);
        else
            values.put(DatabaseConstants.COLUMN_REMINDER_HALF_HOUR, 0);
        if (vo.getReminderOneHour())
            values.put(DatabaseConstants.COLUMN_REMINDER_ONE_HOUR, 1);
        else
            values.put(DatabaseConstants.COLUMN_REMINDER_ONE_HOUR, 0);
        if (vo.getReminderTwoHours())
            values.put(DatabaseConstants.COLUMN_REMINDER_TWO_HOURS, 1);
        else
            values.put(DatabaseConstants.COLUMN_REMINDER_TWO_HOURS, 0);
        // Left out when null, so the column stays NULL; this is the one reminder setting the
        // schema allows to be absent.
        if (vo.getReminderPreviousDayAtHour() != null)
            values.put(DatabaseConstants.COLUMN_REMINDER_PREVIOUS_DAY_AT_HOUR, vo.getReminderPreviousDayAtHour());

        db.beginTransaction();
        // insert() reports a conflict, such as an id already stored, by returning -1 rather than
        // throwing. A duplicate therefore leaves the existing row unchanged, and the new data is
        // dropped.
        db.insert(DatabaseConstants.TABLE_MEETING, null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        baseDAO.close();
    }

    public void updateMeetingStatus(Long meetingId, String status) {
        SQLiteDatabase db = baseDAO.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DatabaseConstants.COLUMN_STATUS, status);

        String[] whereArgs = {String.valueOf(meetingId)};
        db.beginTransaction();
        // Rows are matched by id, so an unknown id updates no rows and raises no error.
        db.update(DatabaseConstants.TABLE_MEETING, values, DatabaseConstants.COLUMN_ID + "=?", whereArgs);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        baseDAO.close();
    }

    public void acceptMeeting(Long meetingId, Date time) {
        SQLiteDatabase db = baseDAO.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DatabaseConstants.COLUMN_ACCEPT_TIME, time.getTime());
        // Accepting clears any earlier decline time, and declineMeeting does the reverse, so after
        // either call at most one of the two times is set.
        values.putNull(DatabaseConstants.COLUMN_DECLINE_TIME);

        String[] whereArgs = {String.valueOf(meetingId)};
        db.beginTransaction();
        db.update(DatabaseConstants.TABLE_MEETING, values, DatabaseConstants.COLUMN_ID + "=?", whereArgs);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        baseDAO.close();
    }

    public void declineMeeting(Long meetingId, Date time) {
        SQLiteDatabase db = baseDAO.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DatabaseConstants.COLUMN_DECLINE_TIME, time.getTime());
        values.putNull(DatabaseConstants.COLUMN_ACCEPT_TIME);

        String[] whereArgs = {String.valueOf(meetingId)};
        db.beginTransaction();
        db.update(DatabaseConstants.TABLE_MEETING, values, DatabaseConstants.COLUMN_ID + "=?", whereArgs);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        baseDAO.close();
    }

    public void cleanMeetings() {
        SQLiteDatabase db = baseDAO.getWritableDatabase();

        // start of today
        Calendar cal = Calendar.getInstance();
        // Zeroing the time fields in the device's default time zone gives local midnight today;
        // for example, a call at 15:42 yields a cutoff of 00:00:00.000 that same day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        String time = String.valueOf(cal.getTimeInMillis());

        // Deletes only rows whose status is exactly "cancelled" or "finished" and whose start_time
        // is before that cutoff. A finished meeting that started yesterday at 23:00 goes, one that
        // started today at 08:00 stays, and a meeting with any other status stays however old it
        // is. The cutoff is bound as text, and the column's INTEGER affinity makes SQLite compare
        // it numerically.
        String[] whereArgs = {"cancelled", "finished", time};
        db.beginTransaction();
        db.delete(DatabaseConstants.TABLE_MEETING, "(" + DatabaseConstants.COLUMN_STATUS + "=? OR " + DatabaseConstants.COLUMN_STATUS + "=?) AND " + DatabaseConstants.COLUMN_START_TIME + "<?", whereArgs);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        baseDAO.close();
    }

    /**
     * Reads the row the cursor currently points at, so callers must have positioned it. Columns
     * are looked up by name, so their order in CREATE_MEETING does not matter. Nullable columns
     * are tested with isNull, so their setters are skipped when the value is absent.
     */
    private static NavTrackMeeting populateMeeting(Cursor cursor) {
        NavTrackMeeting meeting = new NavTrackMeeting();
        meeting.setMeetingId(cursor.getLong(cursor.getColumnIndex(DatabaseConstants.COLUMN_ID)));
        meeting.setPin(cursor.getString(cursor.getColumnIndex(DatabaseConstants.COLUMN_PIN)));
        meeting.setSubject(cursor.getString(cursor.getColumnIndex(DatabaseConstants.COLUMN_SUBJECT)));
        meeting.setStartTime(new Date(cursor.getLong(cursor.getColumnIndex(DatabaseConstants.COLUMN_START_TIME))));
        meeting.setEndTime(new Date(cursor.getLong(cursor.getColumnIndex(DatabaseConstants.COLUMN_END_TIME))));
        int columnIndex = cursor.getColumnIndex(DatabaseConstants.COLUMN_SHARE_LOCATION_MINUTES_BEFORE_START);
        int columnValue = cursor.getInt(columnIndex);
        meeting.setShareLocationMinutesBeforeStart(columnValue);
        meeting.setLocationSharingMode(cursor.getString(cursor.getColumnIndex(DatabaseConstants.COLUMN_LOCATION_SHARING_MODE)));
        meeting.setStatus(cursor.getString(cursor.getColumnIndex(DatabaseConstants.COLUMN_STATUS)));
        meeting.setHostDeviceId(cursor.getLong(cursor.getColumnIndex(DatabaseConstants.COLUMN_HOST_DEVICE_ID)));
        columnValue = cursor.getInt(cursor.getColumnIndex(DatabaseConstants.COLUMN_IS_HOST));
        if (columnValue > 0)
            meeting.setIsHost(true);
        else
            meeting.setIsHost(false);
        // Mirrors addMeeting: the address is rebuilt only when location_id is set, and its
        // latitude and longitude come from the meeting row's own columns.
        if (!cursor.isNull(cursor.getColumnIndex(DatabaseConstants.COLUMN_LOCATION_ID))) {
            meeting.setLocationId(cursor.getLong(cursor.getColumnIndex(DatabaseConstants.COLUMN_LOCATION_ID)));
            NavTrackAddress adress = new NavTrackAddress();
            adress.setAddressLine1(cursor.getString(cursor.getColumnIndex(DatabaseConstants.COLUMN_ADDRESS_LINE_1)));
            adress.setCity(cursor.getString(cursor.getColumnIndex(DatabaseConstants.COLUMN_CITY)));
            adress.setRegion(cursor.getString(cursor.getColumnIndex(DatabaseConstants.COLUMN_REGION)));
            adress.setLatitude(cursor.getDouble(cursor.getColumnIndex(DatabaseConstants.COLUMN_LATITUDE)));
            adress.setLongitude(cursor.getDouble(cursor.getColumnIndex(DatabaseConstants.COLUMN_LONGITUDE)));
            adress.setPostalCode(cursor.getString(cursor.getColumnIndex(DatabaseConstants.COLUMN_POSTAL_CODE)));
            meeting.setAddress(adress);
        }
        // radius is NOT NULL, so it is read unconditionally.
        meeting.setRadius(cursor.getDouble(cursor.getColumnIndex(DatabaseConstants.COLUMN_RADIUS)));
        if (!cursor.isNull(cursor.getColumnIndex(DatabaseConstants.COLUMN_INVITE_ID)))
            meeting.setInviteId(cursor.getLong(cursor.getColumnIndex(DatabaseConstants.COLUMN_INVITE_ID)));
        if (!cursor.isNull(cursor.getColumnIndex(DatabaseConstants.COLUMN_ACCEPT_TIME)))
            meeting.setAcceptTime(new Date(cursor.getLong(cursor.getColumnIndex(DatabaseConstants.COLUMN_ACCEPT_TIME))));
        if (!cursor.isNull(cursor.getColumnIndex(DatabaseConstants.COLUMN_DECLINE_TIME)))
            meeting.setDeclineTime(new Date(cursor.getLong(cursor.getColumnIndex(DatabaseConstants.COLUMN_DECLINE_TIME))));
        columnValue = cursor.getInt(cursor.getColumnIndex(DatabaseConstants.COLUMN_REMINDER_HALF_HOUR));
        if (columnValue > 0)
            meeting.setReminderHalfHour(true);
        else
            meeting.setReminderHalfHour(false);
        columnValue = cursor.getInt(cursor.getColumnIndex(DatabaseConstants.COLUMN_REMINDER_ONE_HOUR));
        if (columnValue > 0)
            meeting.setReminderOneHour(true);
        else
            meeting.setReminderOneHour(false);
        columnValue = cursor.getInt(cursor.getColumnIndex(DatabaseConstants.COLUMN_REMINDER_TWO_HOURS));
        if (columnValue > 0)
            meeting.setReminderTwoHours(true);
        else
            meeting.setReminderTwoHours(false);
        // Set only when a value is stored, so a meeting saved without a previous-day hour keeps
        // whatever default NavTrackMeeting gives it.
        if (!cursor.isNull(cursor.getColumnIndex(DatabaseConstants.COLUMN_REMINDER_PREVIOUS_DAY_AT_HOUR)))
            meeting.setReminderPreviousDayAtHour(cursor.getInt(cursor.getColumnIndex(DatabaseConstants.COLUMN_REMINDER_PREVIOUS_DAY_AT_HOUR)));

        return meeting;
    }
}
