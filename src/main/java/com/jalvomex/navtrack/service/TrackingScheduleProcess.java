/*
 * Handles intents with boolean flags that refresh the stored weekly tracking schedule from the
 * server, start or stop location tracking, and work out the next tracking slot from the schedule
 * kept in SQLite. Every alarm it sets sends one of those flags back to this same service, which
 * makes a loop: a start alarm starts tracking, and a stop alarm stops it and arms the next
 * start/stop pair. Trip and meeting state is read from the "MyPrefs" shared preferences. While a
 * trip or meeting is recorded, the regular stop and rescheduling are skipped. Meeting intents
 * store or clear the current meeting id through SessionManager, and each server refresh arms its
 * own follow-up alarm.
 */
package com.jalvomex.navtrack.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.SessionManager;
import com.jalvomex.navtrack.sqlite.TrackingScheduleDAO;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;
import com.jalvomex.navtrack.valueobject.NavTrackTrackingSchedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingScheduleProcess extends IntentService {

    private static final String LOGTAG = "TrackingScheduleProcess";

    /**
     * Minutes between server refreshes of the schedule; each refresh arms its one-shot follow-up
     * alarm this far ahead, so the schedule is re-fetched about hourly.
     */
    private static final int UPDATE_SCHEDULE_MINUTES = 60;

    /**
     * Each kind of alarm has its own request code, so the three PendingIntents never collide.
     * Because the same code and FLAG_UPDATE_CURRENT are reused, AlarmManager treats a newly set
     * start (or stop) alarm as the same target and replaces the pending one instead of adding a
     * second.
     */
    private static final int REQUEST_CODE_START = 1;
    private static final int REQUEST_CODE_STOP = 2;
    private static final int REQUEST_CODE_UPDATE_TRACKING_SCHEDULE = 3;


    public TrackingScheduleProcess() {
        // IntentService uses this name for its worker thread; intents are handled there one at a
        // time, in arrival order.
        super(TrackingScheduleProcess.class.getSimpleName());
    }

    /**
     * Several flags may arrive on one intent and are acted on in a fixed order: server refresh,
     * start, the trip/meeting gate for stop and rescheduling, then meeting-specific start or stop.
     * Missing flags default to false, and a missing meeting id defaults to -1, which means no
     * meeting.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        boolean updateDBFromServer = intent.getBooleanExtra("com.titantech.navtrack.updateTrackingSchedule", false);
        boolean startTracking = intent.getBooleanExtra("com.titantech.navtrack.startTracking", false);
        boolean stopTracking = intent.getBooleanExtra("com.titantech.navtrack.stopTracking", false);
        boolean scheduleNextTrackingSlot = intent.getBooleanExtra("com.titantech.navtrack.scheduleNextTrackingSlot", false);
        long extraMeetingId = intent.getLongExtra("com.titantech.navtrack.meeting", -1);

        //UPDATE THE DB STORED SCHEDULES FROM SERVER SCHEDULES (Grab from the server)
        if(updateDBFromServer){
            Log.d(LOGTAG, "onHandleIntent: updating tracking schedule from server");
            retrieveTrackingSchedulesFromServer();
            //schedule next update
            scheduleNextUpdateOfTheTrackingSchedules();
        }

        //START LOCATION PROCESS (when it should be started)
        if(startTracking){
            Log.d(LOGTAG, "onHandleIntent: starting location process");
            startTrackingLocation();
        }

        // MODE_MULTI_PROCESS makes the preferences re-read from disk, so trip and meeting state
        // written in another process is seen here.
        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);
        String tripId = prefs.getString("tripId", null);
        Long currentMeetingId = prefs.getLong("currentMeetingId", -1);
        // An active trip is checked before a meeting. In either case a stop alarm or manual
        // reschedule is ignored here so tracking keeps running, while a start flag has already
        // been acted on above.
        if(tripId != null){
            Log.d(LOGTAG, "onHandleIntent: IN TRIP!");
        }else if(currentMeetingId != -1){
            Log.d(LOGTAG, "onHandleIntent: IN MEETING!");
        }else{
            //STOP LOCATION PROCESS (when it should be stopped)
            if(stopTracking){
                Log.d(LOGTAG, "onHandleIntent: stopping location process");
                stopTrackingLocation();
                //should set the next start alarm
                Log.d(LOGTAG, "onHandleIntent: rescheduling next tracking slot");
                scheduleNextStartAndStopOfLocationProcess();
            }

            //MANUAL RUN
            if(scheduleNextTrackingSlot){
                Log.d(LOGTAG, "onHandleIntent: scheduling next tracking slot");
                scheduleNextStartAndStopOfLocationProcess();
            }

        }



        // Runs whatever the gate above decided, so a meeting's own start or stop is handled even
        // while a trip or meeting is recorded; tripId is the value read before the gate.
        if(extraMeetingId != -1){
            if(startTracking){
                Log.d(LOGTAG, "onHandleIntent: starting location process FOR MEETING. meetingId=" + extraMeetingId);
                // Once the meeting id is stored, later plain stop alarms take the IN MEETING
                // branch and leave tracking on until this meeting's own stop intent arrives.
                SessionManager.setCurrentMeetingId(this, extraMeetingId);
                startTrackingLocation();
            }else if(stopTracking){
                Log.d(LOGTAG, "onHandleIntent: stopping location process FOR MEETING. meetingId=" + extraMeetingId);
                SessionManager.removeCurrentMeetingId(this);
                // An active trip keeps tracking; its end stops it and sets the next slot.
                if(tripId == null){
                    stopTrackingLocation();
                    scheduleNextStartAndStopOfLocationProcess();
                }
            }
        }

    }

    /**
     * Fetches the device's schedule for the stored organization pin, parses it into schedule rows
     * and hands the full list to TrackingScheduleDAO.updateSchedules. A null result, an empty body
     * or any parse error leaves the stored schedule as it is until the next hourly refresh.
     */
    private void retrieveTrackingSchedulesFromServer() {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);
        String pin = prefs.getString("organization", "def");

        // Without a stored organization pin the default "def" comes back, no request is made, and
        // the stored schedule is kept.
        if(!pin.equals("def")){
            NavTrackDevice device = DeviceUtil.getDeviceInfo(this);
            String result = ServerUtil.getDeviceTrackingSchedule(pin, device);
            //a failed request leaves the existing schedule untouched until the next scheduled update
            if(result != null){
                try {
                    if (!result.isEmpty()) {
                        JSONObject rows = new JSONObject(result);
                        List<NavTrackTrackingSchedule> items = new ArrayList<>();
                        // Each key is a day number and each value is an array of {from, to} hour
                        // pairs. For example {"2":[{"from":8,"to":12},{"from":14,"to":18}]} yields
                        // two rows for day 2. Days are stored as given and later looked up by
                        // Calendar.DAY_OF_WEEK value.
                        Iterator<String> iterator = rows.keys();
                        while (iterator.hasNext()) {
                            String day = iterator.next();
                            JSONArray array = rows.getJSONArray(day);
                            for (int i = 0; i < array.length(); i++) {
                                NavTrackTrackingSchedule vo = new NavTrackTrackingSchedule(Integer.parseInt(day),
                                        array.getJSONObject(i).getInt("from"),
                                        array.getJSONObject(i).getInt("to"));
                                items.add(vo);
                            }
                        }
                        // Reached only after the whole response has parsed, so a non-numeric key
                        // or a missing field throws before anything is saved.
                        new TrackingScheduleDAO().getInstance(this).updateSchedules(items);
                        Log.d(LOGTAG, "saved tracking schedule to db");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Arms a one-shot RTC alarm UPDATE_SCHEDULE_MINUTES from now that sends the refresh flag back
     * to this service. onHandleIntent calls this after every refresh, which keeps the cycle going.
     * RTC alarms do not wake the device, so a sleeping device runs the refresh when it next wakes.
     */
    private void scheduleNextUpdateOfTheTrackingSchedules() {
        Intent intent = new Intent(this, getClass());
        intent.putExtra("com.titantech.navtrack.updateTrackingSchedule", true);
        PendingIntent pendingIntent = PendingIntent.getService(this, REQUEST_CODE_UPDATE_TRACKING_SCHEDULE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, UPDATE_SCHEDULE_MINUTES);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
        Log.d(LOGTAG, "scheduleNextUpdate to run at " + cal.getTime().toString());
    }

    /**
     * If the current hour lies inside one of today's slots, starts tracking now and arms the stop
     * alarm for that slot's end. Otherwise searches forward day by day for the next slot and arms
     * both its start and stop alarms. Nothing is scheduled when the schedule table is empty.
     */
    private void scheduleNextStartAndStopOfLocationProcess() {
        Log.d(LOGTAG, "scheduleNextStartAndStopOfLocationProcess()");

        //get current day and hour
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        //Check the current schedule for this day
        boolean startedLocationProcess = false;

        //No schedules existing
        List<NavTrackTrackingSchedule> allTrackingSchedules = new TrackingScheduleDAO().getInstance(this).getAllSchedules();
        if (allTrackingSchedules.isEmpty()) {
            Log.d(LOGTAG, "no record of schedules in the db");
        } else {
            for (NavTrackTrackingSchedule schedule : new TrackingScheduleDAO().getInstance(this).getScheduleForDay(currentDay)) {
                if (!startedLocationProcess) {
                    // Slots are half-open hour ranges. With a 9–17 slot, 9:00 through 16:59 count
                    // as inside, and at 17:05 the slot is over. Example: at 10:30 tracking starts
                    // now and the stop alarm is set for 17:00 today.
                    if (currentHour >= schedule.getFromHour() && currentHour < schedule.getToHour()) {
                        startTrackingLocation();

                        //Set next stop alarm
                        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                        Calendar cal = Calendar.getInstance();
                        // cal still holds today's date; setStopAlarm only replaces the time of
                        // day.
                        setStopAlarm(schedule.getToHour(), cal, alarmManager);
                        startedLocationProcess = true;
                    }
                }
            }

            //no scheduled tracking find for the rest of the day. Figure out next day and what time the service should start on it
            if (!startedLocationProcess) {
                int hourToStartTracking = -1, dayToStartTracking = -1, hourToStopTracking = -1;
                boolean movedToNextDay = false;
                // Loops until a slot is found. It checks the remaining slots of today first, then
                // following days with the hour reset to 0, so that any slot on those days
                // qualifies.
                while (hourToStartTracking == -1 && dayToStartTracking == -1 && hourToStopTracking == -1) {
                    for (NavTrackTrackingSchedule vo : new TrackingScheduleDAO().getInstance(this).getScheduleForDay(currentDay)) {
                        // The first slot that qualifies wins: getScheduleForDay returns them by
                        // start hour, so that is the earliest one.
                        if (currentHour <= vo.getFromHour()) {
                            hourToStartTracking = vo.getFromHour();
                            dayToStartTracking = currentDay;
                            hourToStopTracking = vo.getToHour();
                            break;
                        }
                    }

                    // Calendar's own arithmetic wraps the weekday, so Saturday (7) plus one day
                    // becomes Sunday (1).
                    if (hourToStartTracking == -1 && dayToStartTracking == -1) {
                        //increment day
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.DAY_OF_WEEK, currentDay);
                        cal.add(Calendar.DAY_OF_WEEK, 1);
                        currentDay = cal.get(Calendar.DAY_OF_WEEK);
                        currentHour = 0;
                        movedToNextDay = true;
                    }
                }

                Calendar cal = Calendar.getInstance();
                // Days from today's weekday to the target weekday, wrapping the week. From Friday
                // (6) to Monday (2) this gives (7 - 6 + 2) % 7 = 3. The same weekday gives 0,
                // which means later today.
                int daysToAdd = (7 - cal.get(Calendar.DAY_OF_WEEK) + dayToStartTracking) % 7;
                //same weekday is only next week when the search wrapped around the whole week
                if(cal.get(Calendar.DAY_OF_WEEK) == dayToStartTracking && movedToNextDay){
                    // Example: the only slot is Tuesday 8–10 and it is Tuesday 14:00. The search
                    // walks Wednesday through Monday and back to Tuesday, so the start lands on
                    // next Tuesday at 8:00.
                    daysToAdd = 7;
                }
                // Adding by DAY_OF_YEAR lets Calendar carry over month and year ends.
                cal.add(Calendar.DAY_OF_YEAR, daysToAdd);
                AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                // Both alarms reuse the same Calendar. setStartAlarm reads its time before
                // setStopAlarm overwrites the hour, so the stop lands on the same date as the
                // start, at the slot's end hour.
                setStartAlarm(hourToStartTracking, cal, alarmManager);
                setStopAlarm(hourToStopTracking, cal, alarmManager);
            }
        }
    }

    /**
     * Sets cal to the given hour on its current date, with minutes, seconds and milliseconds
     * zeroed; this changes the caller's Calendar. Then arms a one-shot RTC alarm that sends the
     * start flag back to this service. Any start alarm set earlier is replaced, not kept
     * alongside.
     */
    private void setStartAlarm(int hourToStartTracking, Calendar cal, AlarmManager alarmManager) {
        cal.set(Calendar.HOUR_OF_DAY, hourToStartTracking);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Intent startIntent = new Intent(this, getClass());
        startIntent.putExtra("com.titantech.navtrack.startTracking", true);
        PendingIntent startPendingIntent = PendingIntent.getService(this, REQUEST_CODE_START, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), startPendingIntent);
        Log.d(LOGTAG, "setStartAlarm: " + cal.getTime().toString());
    }

    /**
     * Same as setStartAlarm but sends the stop flag under the stop request code. When it fires,
     * onHandleIntent stops tracking and arms the next slot, unless a trip or meeting is recorded.
     */
    private void setStopAlarm(int hourToStopTracking, Calendar cal, AlarmManager alarmManager) {
        cal.set(Calendar.HOUR_OF_DAY, hourToStopTracking);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Intent stopIntent = new Intent(this, getClass());
        stopIntent.putExtra("com.titantech.navtrack.stopTracking", true);
        PendingIntent stopPendingIntent = PendingIntent.getService(this, REQUEST_CODE_STOP, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), stopPendingIntent);
        Log.d(LOGTAG, "setStopAlarm: " + cal.getTime().toString());
    }

    private void startTrackingLocation(){
        // SessionManager's provider setting picks which of the two location services is started.
        if(SessionManager.useFusedLocationProvider(this)){
            Log.d(LOGTAG, "starting LocationService...");
            this.startService(new Intent(this, LocationService.class));
        }else {
            Log.d(LOGTAG, "starting LocationProcess...");
            this.startService(new Intent(this, LocationProcess.class));
        }
    }

    private void stopTrackingLocation(){
        // Uses the same setting test as startTrackingLocation, so it stops whichever service the
        // setting selects at the time of the call.
        if(SessionManager.useFusedLocationProvider(this)){
            Log.d(LOGTAG, "stopping LocationService...");
            this.stopService(new Intent(this, LocationService.class));
        }else {
            Log.d(LOGTAG, "stopping LocationProcess...");
            this.stopService(new Intent(this, LocationProcess.class));
        }
    }

    //Testing for setting time
    private void test(){
        //start alarm shortly, stop alarm a minute later
        Calendar cal = Calendar.getInstance();
        int secsToAdd = 40;
        cal.add(Calendar.SECOND, secsToAdd);

        //start
        Intent startIntent = new Intent(this, getClass());
        startIntent.putExtra("com.titantech.navtrack.startTracking", true);
        // Shares the request codes of the real alarms, so these test alarms replace any pending
        // scheduled start and stop.
        PendingIntent startPendingIntent = PendingIntent.getService(this, REQUEST_CODE_START, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), startPendingIntent);
        Log.d(LOGTAG, "test: set start alarm at " + cal.getTime().toString());

        //stop
        cal.add(Calendar.MINUTE, 1);
        Intent stopIntent = new Intent(this, getClass());
        stopIntent.putExtra("com.titantech.navtrack.stopTracking", true);
        PendingIntent stopPendingIntent = PendingIntent.getService(this, REQUEST_CODE_STOP, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), stopPendingIntent);

        Log.d(LOGTAG, "test: set stop alarm at " + cal.getTime().toString());
    }
}
