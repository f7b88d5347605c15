/*
 * Keeps the app's session state as key/value entries in one private preferences file, "MyPrefs",
 * which every static method opens the same way, so they all read and write one shared store.
 * instantiateSession seeds the store from the logon and subscription tables and from a Google Play
 * services check. The smaller setters, removers and getters then change or read single keys as
 * trips, organizations, credentials and fleet mode change. Writers use either commit, which
 * returns only after the write reaches disk, or apply, which updates memory at once and writes to
 * disk later. A getter returns its own default when its key is missing.
 */
package com.jalvomex.navtrack;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jalvomex.navtrack.sqlite.LogonDAO;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;
import com.jalvomex.navtrack.valueobject.NavTrackSubscription;

public class SessionManager {
	/**
	 * Tag for the debug log lines that instantiateSession writes.
	 */
	public static final String LOGTAG = "SessionManager";
	/**
	 * This key and the two after it hold the three trip strings. updateTrip, getTrip and
	 * removeTrip handle them together, with array index 0, 1 and 2 mapping to them in that order.
	 */
	public static final String SESSION_TRIP_ID = "tripId";
	public static final String SESSION_LOGON_TRIP = "logonTrip";
	public static final String SESSION_LOGON_TRAILER = "logonTrailer";
    public static final String SESSION_ORGANIZATION = "organization";
    /**
     * This key and the three after it hold the subscription's feature flags. Only
     * instantiateSession writes them, and only when it finds a subscription.
     */
    public static final String SESSION_REAL_TIME = "real_time";
    public static final String SESSION_TRIPS = "trips";
    public static final String SESSION_TRIP_MESSAGES = "trip_messages";
    public static final String SESSION_MESSAGES = "messages";
    /**
     * Private, like the banner URL and connectivity keys, so outside code reaches this value only
     * through the fleet session methods and its getter.
     */
    private static final String SESSION_ORGANIZATION_FLEET_MODE = "organizationMode";
    public static final String SESSION_MANAGER_PASSWORD = "managerPassword";
    public static final String SESSION_PROFESSIONAL_PASSWORD = "professionalPassword";
    public static final String SESSION_PROFESSIONAL_ID = "professionalId";
    public static final String SESSION_CURRENT_PROJECT_ID = "currentProjectId";
    public static final String SESSION_DRIVER_PIN = "driverPin";
    public static final String SESSION_CURRENT_MEETING_ID = "currentMeetingId";
    public static final String SESSION_ORGANIZATION_NAME = "organizationName";
    private static final String SESSION_ORGANIZATION_BANNER_URL = "organizationBannerUrl";
    /**
     * instantiateSession sets this to false, setDumpingUnconfirmedPoints sets it to true, and
     * removeDumpingUnconfirmedPoints removes it. isInDump uses false as its default, so a removed
     * key and false read the same.
     */
    public static final String SESSION_DUMPING_UNCOFIRMED_POINTS = "dumpingUncofirmedPoints";
    /**
     * True only when Google Play services returned SUCCESS at the last instantiateSession or
     * initFleetBusinessTypeSession call. No method here removes it.
     */
    public static final String SESSION_USE_FUSED_LOCATION_PROVIDER = "useFusedLocationProvider";
    public static final String SESSION_DEVICE_AUTHORIZATION = "deviceAuthorization";
    public static final String SESSION_BUSINESS_TYPE = "businessType";
    public static final String SESSION_FLEET_REF_TRIP_ID = "fleetRefTripId";
    public static final String SESSION_FLEET_DRIVER_TRACKING_ON = "fleetDriverTrackingOn";
    public static final String SESSION_FLEET_DRIVER_ID = "fleetDriverId";

    /**
     * setLocationRequestParmas writes these four keys together; this class has no getter for them.
     */
    public static final String LOCATION_REQ_IS_ON = "locationRequestIsOn";
	public static final String LOCATION_REQ_FASTEST_INTERVAL = "locationRequestFastestInterval";
	public static final String LOCATION_REQ_INTERVAL = "locationRequestInterval";
	public static final String LOCATION_REQ_PRIORITY = "locationRequestPriority";
    private static final String CONNECTIVITY_STATUS = "connectivityStatus";
    /**
     * Plain mode strings. getOrganizationFleetMode returns whatever string was stored and does not
     * compare it with these.
     */
    public final static String MODE_TRIP = "trip";
    public final static String MODE_CLASSIC = "classic";
    public final static String MODE_DRIVER = "driver";
	
	/**
	 * Default that getTrip passes for missing trip keys. A stored value that is literally "def" is
	 * therefore treated the same as a missing one.
	 */
	public static final String DEFAULT_STRING = "def";

    /**
     * Rebuilds the session keys from the logon and subscription stores in one commit. The manager
     * password and driver PIN are removed on every call. Trip, organization and subscription keys
     * are written only when their source is non-null, so a null source leaves the earlier stored
     * values in place rather than erasing them.
     */
    public static void instantiateSession(Context context){
        // getTripTrailer may return null. When it returns an array, that array needs at least
        // three elements, because indexes 0 to 2 are read below.
        String[] trip = new LogonDAO().getInstance(context).getTripTrailer();
        SubscriptionDAO subDao = new SubscriptionDAO().getInstance(context);
        // The active PIN becomes the organization key. When it is null, no subscription lookup is
        // made, so subscription stays null.
        String currentOrg= subDao.getActivePin();
        if(currentOrg==null){
            Log.d(LOGTAG, "no org");
        }else {
            Log.d(LOGTAG, currentOrg);
        }
        NavTrackSubscription subscription= null;
        if(currentOrg!=null){
            subscription = subDao.getSubscription(currentOrg);
        }
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = settings.edit();
        editor.remove(SESSION_MANAGER_PASSWORD);
        editor.remove(SESSION_DRIVER_PIN);
        // Each trip write repeats the same null check. When trip is null, all three trip keys keep
        // their old values.
        if(trip != null){
            editor.putString(SESSION_TRIP_ID, trip[0]);
        }
        if(trip != null){
            editor.putString(SESSION_LOGON_TRIP, trip[1]);
        }
        if(trip != null){
            editor.putString(SESSION_LOGON_TRAILER, trip[2]);
        }
        if(currentOrg!=null){
            editor.putString(SESSION_ORGANIZATION, currentOrg);
        }
        if(subscription!=null){
            // Each flag is unboxed for the if test, so it must be non-null or the unboxing throws
            // NullPointerException. Both branches store the flag's own value; for example,
            // getRealTime() false stores false.
            if(subscription.getRealTime()){
                Log.d(LOGTAG, subscription.getRealTime().toString());
                editor.putBoolean(SESSION_REAL_TIME, true);
            }else{
                Log.d(LOGTAG, subscription.getRealTime().toString());
                editor.putBoolean(SESSION_REAL_TIME, false);
            }
            if(subscription.getTrips()){
                Log.d(LOGTAG, subscription.getTrips().toString());
                editor.putBoolean(SESSION_TRIPS, true);
            }else{
                Log.d(LOGTAG, subscription.getTrips().toString());
                editor.putBoolean(SESSION_TRIPS, false);
            }
            if(subscription.getTripMessages()){
                Log.d(LOGTAG, subscription.getTripMessages().toString());
                editor.putBoolean(SESSION_TRIP_MESSAGES, true);
            }else{
                Log.d(LOGTAG, subscription.getTripMessages().toString());
                editor.putBoolean(SESSION_TRIP_MESSAGES, false);
            }
            if(subscription.getMessages()){
                Log.d(LOGTAG, subscription.getMessages().toString());
                editor.putBoolean(SESSION_MESSAGES, true);
            }else{
                Log.d(LOGTAG, subscription.getMessages().toString());
                editor.putBoolean(SESSION_MESSAGES, false);
            }
            // Stored as given. putString with null acts as a remove of that key.
            editor.putString(SESSION_DEVICE_AUTHORIZATION, subscription.getAuthorizationStatus());
            editor.putString(SESSION_BUSINESS_TYPE, subscription.getBusinessType());
        }
        // Reset on every call, so a dump flag left set by an earlier setDumpingUnconfirmedPoints
        // is cleared.
        editor.putBoolean(SESSION_DUMPING_UNCOFIRMED_POINTS, false);
        // Availability is checked again on each call. Any result other than SUCCESS, including one
        // the user could resolve, stores false.
        if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS){
            editor.putBoolean(SESSION_USE_FUSED_LOCATION_PROVIDER, true);
        }else{
            editor.putBoolean(SESSION_USE_FUSED_LOCATION_PROVIDER, false);
        }
        // commit writes synchronously, so the rebuilt session is on disk when this method returns.
        editor.commit();
    }
    /**
     * Clears only the professional ID and password. Organization, trip and fleet keys stay, so
     * isLoggedInAsFleet can still return true afterwards if those keys were set.
     */
    public static void logOut(Context context){
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(SessionManager.SESSION_PROFESSIONAL_ID);
        editor.remove(SessionManager.SESSION_PROFESSIONAL_PASSWORD);
        editor.commit();
    }
	/**
	 * Stores all four location request values in one edit. apply makes them visible to readers in
	 * this process at once and writes them to disk in the background.
	 */
	public static void setLocationRequestParmas(Context context, long interval, long fastestInterval, int priority, boolean isOn){
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                                        | Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(LOCATION_REQ_INTERVAL, interval);
		editor.putLong(LOCATION_REQ_FASTEST_INTERVAL, fastestInterval);
		editor.putInt(LOCATION_REQ_PRIORITY, priority);
		editor.putBoolean(LOCATION_REQ_IS_ON, isOn);
		editor.apply();
	}
	
	/**
	 * Overwrites the three trip keys from trip[0], trip[1] and trip[2]. A null array, or one with
	 * fewer than three elements, throws before the edit is committed, so the stored trip stays
	 * unchanged.
	 */
	public static void updateTrip(Context context, String[] trip){
		SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);

		SharedPreferences.Editor editor = settings.edit();
		editor.putString(SESSION_TRIP_ID, trip[0]);
		editor.putString(SESSION_LOGON_TRIP, trip[1]);
		editor.putString(SESSION_LOGON_TRAILER, trip[2]);
		editor.commit();
	}
	
	/**
	 * Returns the trip triple only when all three keys are present, non-empty and not the "def"
	 * default; in every other case it returns null.
	 */
	public static String[] getTrip(Context context){
		SharedPreferences pref = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);
		
		String tripId = pref.getString(SESSION_TRIP_ID, DEFAULT_STRING);
		String logonTripId = pref.getString(SESSION_LOGON_TRIP, DEFAULT_STRING);
		String logonTrailerId = pref.getString(SESSION_LOGON_TRAILER, DEFAULT_STRING);

		// Empty strings need their own check because they don't equal the default. Example: trip
		// ID "7", logon trip "" and trailer "3" return null here.
		if(tripId.isEmpty() || logonTripId.isEmpty() || logonTrailerId.isEmpty()){
			return null;
		}
		
		// Missing keys come back as "def". After removeTrip, for instance, all three read "def"
		// and the method returns null.
		if(tripId.equals(DEFAULT_STRING) || logonTrailerId.equals(DEFAULT_STRING) || logonTripId.equals(DEFAULT_STRING)){
			return null;
		}else{
			// Order matches updateTrip: trip ID, then logon trip, then logon trailer.
			return new String[]{tripId,logonTripId, logonTrailerId  };
		}
	}
    /**
     * Unlike getTrip, this reads only the trip ID. It returns null when the key is missing and
     * does no empty or default check.
     */
    public static String getTripId(Context context){
        SharedPreferences pref = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);
        return pref.getString(SESSION_TRIP_ID, null);
    }
    /**
     * Removes all three trip keys in one commit, so getTrip and getTripId both return null
     * afterwards.
     */
    public static void removeTrip(Context context){
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = settings.edit();
        editor.remove(SESSION_TRIP_ID);
        editor.remove(SESSION_LOGON_TRIP);
        editor.remove(SESSION_LOGON_TRAILER);
        editor.commit();
    }
	/**
	 * Copies the current active PIN into the organization key and removes the manager password.
	 * When getActivePin returns null, the organization key is removed, because putString with null
	 * acts as remove.
	 */
	public static void updateOrganization(Context context){
		SubscriptionDAO subDao = new SubscriptionDAO().getInstance(context);
        String currentOrg= subDao.getActivePin();
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = settings.edit();

        editor.putString(SESSION_ORGANIZATION, currentOrg);
        editor.remove(SESSION_MANAGER_PASSWORD);
        editor.commit();
	}
    /**
     * Stored in plain preferences. instantiateSession, updateOrganization and
     * removeManageCredentials each remove this key.
     */
    public static void setManagerCredentails(Context context , String password){
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = settings.edit();

        editor.putString(SESSION_MANAGER_PASSWORD, password);
        editor.commit();
    }
    public static void setProfessionalCredentials(Context context , String password){
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = settings.edit();

        editor.putString(SESSION_PROFESSIONAL_PASSWORD, password);
        editor.commit();
    }
    /**
     * Removes only the professional password. The professional ID stays until removeProfessionalId
     * or logOut.
     */
    public static void removeProfessionalCredentials(Context context , String password){
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = settings.edit();

        editor.remove(SESSION_PROFESSIONAL_PASSWORD);
        editor.commit();
    }
    /**
     * Returns an empty string, not null, when no password is stored.
     */
    public static String getProfessionalCredentials(Context context){
        SharedPreferences pref = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);

        return pref.getString(SESSION_PROFESSIONAL_PASSWORD, "");
    }
    /**
     * prof is unboxed when passed to putLong, so a null argument throws NullPointerException.
     */
    public static void setProfessionalId(Context context , Long prof){
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = settings.edit();

        editor.putLong(SESSION_PROFESSIONAL_ID, prof);
        editor.commit();
    }
    public static void removeProfessionalId(Context context){
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = settings.edit();

        editor.remove(SESSION_PROFESSIONAL_ID);
        editor.commit();
    }
    /**
     * Returns 0 when no ID is stored, so a stored 0 can't be told apart from a missing ID.
     */
    public static Long getProfessionalId(Context context){
        SharedPreferences pref = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);

        return pref.getLong(SESSION_PROFESSIONAL_ID, 0);
    }
    public static void removeManageCredentials(Context context){
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = settings.edit();


        editor.remove(SESSION_MANAGER_PASSWORD);
        editor.commit();
    }
    /**
     * A null projectId removes the key, since putString with null acts as remove.
     */
    public static void setCurrentProjectId(Context context , String projectId){
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = settings.edit();

        editor.putString(SESSION_CURRENT_PROJECT_ID, projectId);
        editor.commit();
    }
    public static void removeCurrentProjectId(Context context){
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = settings.edit();

        editor.remove(SESSION_CURRENT_PROJECT_ID);
        editor.commit();
    }
    /**
     * Marks the dump as running. isInDump then returns true until removeDumpingUnconfirmedPoints
     * or instantiateSession runs.
     */
    public static void setDumpingUnconfirmedPoints(Context context){
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(SESSION_DUMPING_UNCOFIRMED_POINTS, true);
        editor.commit();
    }
    public static void removeDumpingUnconfirmedPoints(Context context){
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = settings.edit();
        editor.remove(SESSION_DUMPING_UNCOFIRMED_POINTS);
        editor.commit();
    }
    /**
     * Returns false when the key was never written, that is, before instantiateSession or
     * initFleetBusinessTypeSession has run.
     */
    public static boolean useFusedLocationProvider(Context context){
        SharedPreferences pref = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);

        return pref.getBoolean(SESSION_USE_FUSED_LOCATION_PROVIDER, false);
    }
    /**
     * The PIN stays stored until the next instantiateSession, which removes it.
     */
    public static void setDriverPin(Context context , String driverPin){
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = settings.edit();

        editor.putString(SESSION_DRIVER_PIN, driverPin);
        editor.commit();

    }
    /**
     * Stored as a long. getCurrentMeetingId reads it back, and removeCurrentMeetingId clears it.
     */
    public static void setCurrentMeetingId(Context context , long meetingId){
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = settings.edit();

        editor.putLong(SESSION_CURRENT_MEETING_ID, meetingId);
        editor.commit();
    }
    public static void removeCurrentMeetingId(Context context){
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = settings.edit();

        editor.remove(SESSION_CURRENT_MEETING_ID);
        editor.commit();
    }
    /**
     * Returns -1 when no meeting ID is stored, so a stored -1 reads the same as none.
     */
    public static long getCurrentMeetingId(Context context){
        SharedPreferences preferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);

        return preferences.getLong(SESSION_CURRENT_MEETING_ID, -1);
    }
    /**
     * Only initFleetBusinessTypeSession writes this name and only quitFleetBusinessTypeSession
     * removes it; null means none is stored.
     */
    public static String getOrganizationName(Context context){
        SharedPreferences preferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);
        return preferences.getString(SESSION_ORGANIZATION_NAME, null);
    }

    /**
     *
     * @param context
     * @param bt - business type
     * @param org - organization pin
     * @param orgName - organization name
     * @param orgUrl - banner URL
     * @param mode - organization fleet mode
     */
    public static void initFleetBusinessTypeSession(Context context, String bt, String org, String orgName, String orgUrl, String mode){
        // Writes all the fleet organization keys in one apply, so readers in this process see them
        // together. The fused-provider flag is recomputed here the same way as in
        // instantiateSession.
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SESSION_BUSINESS_TYPE, bt);
        editor.putString(SESSION_ORGANIZATION, org);
        editor.putString(SESSION_ORGANIZATION_NAME, orgName);
        editor.putString(SESSION_ORGANIZATION_BANNER_URL, orgUrl);
        editor.putBoolean(SESSION_USE_FUSED_LOCATION_PROVIDER, (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS));
        editor.putString(SESSION_ORGANIZATION_FLEET_MODE, mode);
        editor.apply();
    }
    /**
     * Removes every key that initFleetBusinessTypeSession writes except the fused-provider flag.
     * The fleet reference trip ID, driver ID and tracking flag are left alone; they have their own
     * remover or setters.
     */
    public static void quitFleetBusinessTypeSession(Context context){
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(SESSION_BUSINESS_TYPE);
        editor.remove(SESSION_ORGANIZATION);
        editor.remove(SESSION_ORGANIZATION_NAME);
        editor.remove(SESSION_ORGANIZATION_BANNER_URL);
        editor.remove(SESSION_ORGANIZATION_FLEET_MODE);
        editor.apply();
    }
    /**
     * True only when an organization is stored and the business type is exactly
     * "fleet-management". Calling equals on the literal keeps a null business type from throwing;
     * for example, an organization with no business type gives false.
     */
    public static boolean isLoggedInAsFleet(Context context){
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);
        String org = settings.getString(SESSION_ORGANIZATION, null);
        String curBt = settings.getString(SESSION_BUSINESS_TYPE, null);

        return org != null && "fleet-management".equals(curBt);
    }
    /**
     * apply makes the ID readable at once through getFleetRefTripId, while the disk write happens
     * later.
     */
    public static void setFleetRefTripId(Context context, String ftRefId){
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SESSION_FLEET_REF_TRIP_ID, ftRefId);
        editor.apply();
    }

    /**
     * Removes only the fleet reference trip ID; the other fleet keys stay.
     */
    public static void clearFleetTripParams(Context context){
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(SESSION_FLEET_REF_TRIP_ID);
        editor.apply();
    }
    public static String getFleetRefTripId(Context context){
        SharedPreferences preferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);
        return preferences.getString(SESSION_FLEET_REF_TRIP_ID, null);
    }
    /**
     * Reads the organization key that instantiateSession, updateOrganization and
     * initFleetBusinessTypeSession write; returns null when none is stored.
     */
    public static String getOrganizationPin(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);
        return preferences.getString(SESSION_ORGANIZATION, null);
    }

    /**
     * Returns false until setConnectivityStatus has stored a value.
     */
    public static boolean getConnectivityStatus(Context context){
        SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);
        return prefs.getBoolean(CONNECTIVITY_STATUS, false);
    }

    /**
     * apply updates the in-memory value at once, so a following getConnectivityStatus in this
     * process sees the new value.
     */
    public static void setConnectivityStatus(Context context, boolean connectivityStatus){
        SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(CONNECTIVITY_STATUS, connectivityStatus);
        editor.apply();
    }
    /**
     * Null when not stored. Because the key is private, only initFleetBusinessTypeSession sets it.
     */
    public static String getOrganizationBannerUrl(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);
        return preferences.getString(SESSION_ORGANIZATION_BANNER_URL, null);
    }

    /**
     * Returns the stored mode string unchecked, or null after quitFleetBusinessTypeSession.
     */
    public static String getOrganizationFleetMode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);
        return preferences.getString(SESSION_ORGANIZATION_FLEET_MODE, null);
    }

    /**
     * Returns false when setDriverTrackingOn has never stored a value.
     */
    public static boolean isDriverTrackingOn(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);
        return preferences.getBoolean(SESSION_FLEET_DRIVER_TRACKING_ON, false);
    }

    public static void setDriverTrackingOn(Context context, boolean isOn) {
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SESSION_FLEET_DRIVER_TRACKING_ON, isOn);
        editor.apply();
    }

    /**
     * Reads the same key that setDumpingUnconfirmedPoints sets, and a removed key reads as false.
     */
    public static boolean isInDump(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);
        return preferences.getBoolean(SESSION_DUMPING_UNCOFIRMED_POINTS, false);
    }

    /**
     * Null until setFleetDriverId stores a value. quitFleetBusinessTypeSession doesn't clear it.
     */
    public static String getFleetDriverId(Context context) {
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);
        return settings.getString(SESSION_FLEET_DRIVER_ID, null);
    }

    public static void setFleetDriverId(Context context, String driverId) {
        SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE
                | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SESSION_FLEET_DRIVER_ID, driverId);
        editor.apply();
    }
}
