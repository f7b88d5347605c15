/*
 * Wraps requests to a tracking server in static methods that each build a parameter set, POST it
 * to one endpoint under a configurable base URL and return the response body as a string. Most
 * methods send URL-encoded form pairs through doPost, while the methods for tokens, point batches,
 * messages, notes, trip tracking and push callbacks send a JSON body through doJSONPost. Both
 * helpers return the body on HTTP 200 and an empty string otherwise. Most public methods print any
 * exception they catch and return null. When doPost gets a Context, it stores successful bodies
 * through CacheDAO and replays them when a request fails. Several endpoints serve many operations,
 * told apart by an action, loginType or flag parameter.
 */
package com.jalvomex.navtrack;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalvomex.navtrack.sqlite.CacheDAO;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;
import com.jalvomex.navtrack.valueobject.NavTrackPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-instance state: all members are static, and each network call creates its own
 * DefaultHttpClient and HttpPost, so calls share nothing but the URL constants below.
 */
public class ServerUtil {

	private static final String LOGTAG = ServerUtil.class.getSimpleName();
	
	/**
	 * Read once, when the class is initialised; without the navtrack.server system property set,
	 * the built-in default host is used. Every endpoint URL below is this base plus a fixed path,
	 * so changing the property after class load has no effect.
	 */
	private static final String SERVER_BASE_URL = System.getProperty("navtrack.server", "https://fleet-server.example");
	
	/**
	 * The add and get path endpoints are distinct. getPathFromServer and managerGetTripFromServer
	 * both post to the get path, and differ only by the manager flag.
	 */
	private static final String URL_ANDROID_ADD_PATH = SERVER_BASE_URL + "/androidAddPath";
	private static final String URL_ANDROID_GET_PATH = SERVER_BASE_URL + "/androidGetPath";
	
	private static final String URL_ANDROID_PROJECTS = SERVER_BASE_URL + "/androidProjects";
	
	private static final String URL_ANDROID_MEETINGS = SERVER_BASE_URL + "/androidMeetings";
	
	/**
	 * The get-trip URL serves three operations: fetching, ending and transferring a trip. The
	 * server tells them apart only by the extra complete or transfer parameter each method adds.
	 */
	private static final String URL_ANDROID_GET_TRIP = SERVER_BASE_URL + "/androidGetTrip";
	private static final String URL_ANDROID_MANAGER_TRIPS = SERVER_BASE_URL + "/androidManagerTrips";
	private static final String URL_ANDROID_TRIP_MESSAGES = SERVER_BASE_URL + "/androidTripMessages";
	private static final String URL_ANDROID_SEND_MESSAGE = SERVER_BASE_URL + "/androidReceiveMessages";
	private static final String URL_ANDROID_SEND_NOTE = SERVER_BASE_URL + "/androidReceiveNotes";
	private static final String URL_ANDROID_SEND_GCM_TOKEN = SERVER_BASE_URL + "/androidSendGCMTokenServlet";
	private static final String URL_ANDROID_ADD_TRIP_POINTS = SERVER_BASE_URL + "/androidAddTripPoints";
	/**
	 * The single-point endpoint takes both trip points and live points; the live parameter,
	 * "false" or "true", tells them apart.
	 */
	private static final String URL_ANDROID_RECORD_TRIP = SERVER_BASE_URL + "/androidAddTripPoint";
	/**
	 * The login endpoint serves four login styles. login sends no loginType, while the manager,
	 * professional and driver variants each send their own loginType value.
	 */
	private static final String URL_ANDROID_LOGIN = SERVER_BASE_URL + "/androidLogin";
	/**
	 * The connect-device endpoint serves both device registration and PIN checking, chosen by
	 * connect being "true" or "false".
	 */
	private static final String URL_ANDROID_CONNECT_DEVICE = SERVER_BASE_URL + "/androidConnectDevice";
	private static final String URL_ANDROID_DEVICE_INFO = SERVER_BASE_URL + "/androidDeviceInfo";
	private static final String URL_ANDROID_MANAGER_DEVICES = SERVER_BASE_URL + "/androidManagerDevices";
	private static final String URL_ANDROID_DEVICE_LOCATION = SERVER_BASE_URL + "/androidDeviceLocation";
	private static final String URL_ANDROID_DEVICE_ZONES = SERVER_BASE_URL + "/androidDeviceZones";
	private static final String URL_ANDROID_DEVICE_QUEUE = SERVER_BASE_URL + "/androidDeviceQueue";
	private static final String URL_ANDROID_DEVICE_TRACKING_SCHEDULE = SERVER_BASE_URL + "/androidGetTrackingSchedule";
	
	private static final String URL_ANDROID_GET_APPOINTMENT = SERVER_BASE_URL + "/androidGetAppointment";
	private static final String URL_ANDROID_GET_APPOINTMENT_DATES = SERVER_BASE_URL + "/androidGetAppointmentDates";
	private static final String URL_ANDROID_GET_APPOINTMENTS_TODAY = SERVER_BASE_URL + "/androidGetAppointmentsToday";
	private static final String URL_ANDROID_GET_APPOINTMENT_DETAILS = SERVER_BASE_URL + "/androidGetAppointmentDetails";
	private static final String URL_ANDROID_RESCHEDULE_APPOINTMENT = SERVER_BASE_URL + "/androidRescheduleAppointment";
	private static final String URL_ANDROID_CANCEL_APPOINTMENT = SERVER_BASE_URL + "/androidCancelAppointment";
	private static final String URL_ANDROID_GET_CANCELLED_APPOINTMENTS = SERVER_BASE_URL + "/androidGetCancelledAppointments";
	/**
	 * Both getSchedulesFromServer and getTripInfo post to this endpoint, with different parameter
	 * sets.
	 */
	private static final String URL_ANDROID_VIEW_SCHEDULES = SERVER_BASE_URL + "/androidViewSchedules";
	
	private static final String URL_TE_PUSH_CALL_BACK = SERVER_BASE_URL + "/tePushCallback";
	
	/**
	 * The trip-tracking endpoint serves startTrackingTrip, saveFleetTripPoint and connectDriver,
	 * each distinguished by the action field of its JSON body.
	 */
	private static final String URL_TRIP_TRACKING = SERVER_BASE_URL + "/tripTracking";
	
	/**
	 * Asks the system ConnectivityManager for the active network and reports true only if one
	 * exists and is connected. It makes no request to the server.
	 */
	public static boolean isConnected(Context context){
	    ConnectivityManager connMgr = (ConnectivityManager) 
	        context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // A null result means there is no active network, which the return below treats as not
	    // connected instead of dereferencing it.
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo(); 
	    return (networkInfo != null && networkInfo.isConnected());
	}
	
	/**
	 * Sends nameValuePairs as a URL-encoded form body and returns the response text. On HTTP 200
	 * it returns the body and, when context is non-null, caches it. On any other status or any
	 * exception inside the try, it returns the cached response for the same URL and parameters
	 * when context is non-null, and an empty string otherwise. httpPost must already carry its
	 * target URL, because that URL is part of the cache lookup.
	 */
	private static String doPost(List<NameValuePair> nameValuePairs, HttpClient httpClient, HttpPost httpPost, Context context) throws UnsupportedEncodingException, IOException, ClientProtocolException {
		StringBuilder stringBuilder = new StringBuilder();
		JSONObject paramsJson = new JSONObject();
		// Starts as an empty string, so a failed request with no Context returns "" rather than
		// null. Callers can therefore see "" for a server or network failure, and null only when
		// doPost itself throws.
		String cachedResponse = "";
		
		// Runs before the try, so an UnsupportedEncodingException from building the form entity
		// escapes to the caller instead of falling back to the cache.
		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		// Mirrors the same pairs into a JSON object that serves as the cache lookup key alongside
		// the URL. Because JSONObject.put clobbers earlier values, a name sent twice in the form
		// keeps only its last value in this key.
		Iterator<NameValuePair> iter = nameValuePairs.iterator();
		try {
			while(iter.hasNext()){
				NameValuePair nvp = iter.next();
				paramsJson.put(nvp.getName(), nvp.getValue());
			}
			
			// Execute HTTP Post Request
			HttpResponse response = httpClient.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			// Only exactly 200 counts as success; any other status, including other 2xx codes,
			// takes the cache-fallback branch.
			if(statusLine.getStatusCode() == HttpStatus.SC_OK){
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
	  
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				// readLine drops line terminators and nothing is re-added between lines, so a body
				// of "a\nb" comes back as "ab". Multi-line responses therefore arrive flattened
				// into one line.
				while((line = reader.readLine()) != null){
					stringBuilder.append(line);
				} 	
				
				// Caching happens only for callers that pass a Context, which in this class are
				// the five appointment lookups. The URL string and parameter JSON passed to
				// saveCache match what getCachedResponse later passes to getCache. If saveCache
				// throws, the catch below swaps this fresh body for the cached lookup.
				if(context != null){
					// save data in cache
					CacheDAO cacheDAO = new CacheDAO().getInstance(context);
					cacheDAO.saveCache(httpPost.getURI().toString(), paramsJson.toString(), stringBuilder.toString());
				}
				
				return stringBuilder.toString();
			} else {
				// HTTP Error
				if(context != null)
					cachedResponse = getCachedResponse(paramsJson, httpPost, context);
			}
		} catch (Exception e) {
			// Catches every exception raised after the entity was set, including connection
			// failures and errors while reading the stream, so none of these propagate to the
			// caller.
			if(context != null)
				cachedResponse = getCachedResponse(paramsJson, httpPost, context);
		}

		return cachedResponse;
	}
	
	/**
	 * Posts the JSON object as the request body and returns the response text on HTTP 200, or an
	 * empty string for any other status. Unlike doPost, it has no try block and no cache, so
	 * connection or read errors propagate to the calling method, which catches them and returns
	 * null.
	 */
	private static String doJSONPost(JSONObject json, HttpClient httpClient, HttpPost httpPost) throws UnsupportedEncodingException, IOException, ClientProtocolException {
		StringBuilder stringBuilder = new StringBuilder();
		
		// The JSON is sent as UTF-8, so any text reaches the server as typed.
		StringEntity se = new StringEntity( json.toString(), "UTF-8");  
		httpPost.setEntity(se); 
		// setHeader replaces an existing header of the same name. A plain application/json
		// Content-type set by a caller is therefore overwritten here with the UTF-8 variant.
		httpPost.setHeader("Accept", "application/json");
		httpPost.setHeader("Content-type", "application/json; charset=UTF-8");

		// Execute HTTP Post Request
		HttpResponse response = httpClient.execute(httpPost);

		StatusLine statusLine = response.getStatusLine();
		// A non-200 status skips reading the entity and leaves the builder empty, so the method
		// returns "".
		if(statusLine.getStatusCode() == HttpStatus.SC_OK){

			HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();
  
			// Lines are concatenated without separators, as in doPost, so newlines in the reply
			// are lost.
			BufferedReader reader = new BufferedReader(new InputStreamReader(content));
			String line;
			while((line = reader.readLine()) != null){
				stringBuilder.append(line);
			} 			
		} 
		return stringBuilder.toString();
	}
	
	/**
	 * Registers a push token together with the device identity fields as a JSON body. Any failure,
	 * including a null navTrackDevice, is caught below and yields null.
	 */
	public static String sendGCMToken(String token, NavTrackDevice navTrackDevice){
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_SEND_GCM_TOKEN);

		JSONObject json;
		String response = null;
		try{
			  json = new JSONObject();
			  json.put("token", token);
			  json.put("osId", navTrackDevice.getOsId());
			  json.put("phoneNumber", navTrackDevice.getPhone());
			  json.put("mac", navTrackDevice.getMac());
			  json.put("imei", navTrackDevice.getImei());
			  json.put("version", navTrackDevice.getVersion());
			  // Fixed marker sent with the token; connectDevice sends the same systemType value as
			  // a form field.
			  json.put("systemType", "android");

			  
			  response = ServerUtil.doJSONPost(json, httpClient, httpPost);
		}catch (Exception e) {  
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Sends trip and trailer numbers, both PINs and the device identity fields as form pairs. The
	 * pairs are built outside the try, so a null navTrackDevice throws a NullPointerException to
	 * the caller instead of returning null.
	 */
	public static String getSchedulesFromServer(String tripNumber, String trailerNumber, String driverPin, String pin, NavTrackDevice navTrackDevice) {
		
		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("tripNumber", tripNumber));
		nameValuePairs.add(new BasicNameValuePair("trailerNumber", trailerNumber));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("driverPin", driverPin));

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_VIEW_SCHEDULES);		
		
		try {
			// A null Context turns off caching, so a failed request returns "" instead of an older
			// stored reply.
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
	
	/**
	 * Posts to the same schedule endpoint as getSchedulesFromServer, but sends the trip number
	 * under the tripId key and sends no trailer number or driver PIN.
	 */
	public static String getTripInfo(String tripNumber, String pin, NavTrackDevice navTrackDevice) {
		
		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("tripId", tripNumber));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		nameValuePairs.add(new BasicNameValuePair("pin", pin));

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_VIEW_SCHEDULES);		
		
		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
	
	/**
	 * Fetches details for one device, sending the caller's password and PIN along with this
	 * device's identity fields. Like the other form-based methods, it returns "" on a non-200
	 * reply and null only if doPost throws.
	 */
	public static String getDeviceInfo(String deviceId, String pin, String password, NavTrackDevice navTrackDevice) {
		
		String result = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("deviceId", deviceId));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		nameValuePairs.add(new BasicNameValuePair("pin", pin));

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_DEVICE_INFO);		
		
		try {
			result = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * The only form-based request here without device identity fields: it sends just the path name
	 * and its coordinates string, passed through unchanged.
	 */
	public static String sendPathToServer(String pathName, String coordinates) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		HttpClient httpClient;
		HttpPost httpPost;
		
		nameValuePairs.add(new BasicNameValuePair("pathName", pathName));
		nameValuePairs.add(new BasicNameValuePair("coordinates", coordinates));
		
		httpClient = new DefaultHttpClient();
		httpPost = new HttpPost(URL_ANDROID_ADD_PATH);
		
		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return response;

	}
	/**
	 * Requests the stored path for a trip, identified by tripId plus the PIN and device identity
	 * fields.
	 */
	public static String getPathFromServer(String tripId, String pin, NavTrackDevice navTrackDevice) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		HttpClient httpClient;
		HttpPost httpPost;
		
		nameValuePairs.add(new BasicNameValuePair("tripId", tripId));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		
		httpClient = new DefaultHttpClient();
		httpPost = new HttpPost(URL_ANDROID_GET_PATH);
		
		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
	
	
	/**
	 * Same endpoint and fields as getPathFromServer, plus manager set to "true".
	 */
	public static String managerGetTripFromServer(String tripId, String pin, NavTrackDevice navTrackDevice) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		HttpClient httpClient;
		HttpPost httpPost;
		
		nameValuePairs.add(new BasicNameValuePair("tripId", tripId));
		nameValuePairs.add(new BasicNameValuePair("manager", "true"));
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		
		httpClient = new DefaultHttpClient();
		httpPost = new HttpPost(URL_ANDROID_GET_PATH);
		
		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
	/**
	 * Plain trip fetch: the same parameters as endTrip and transferTrip, but without their extra
	 * flag.
	 */
	public static String getTripFromServer(String tripId, String pin, NavTrackDevice navTrackDevice) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		HttpClient httpClient;
		HttpPost httpPost;
		
		nameValuePairs.add(new BasicNameValuePair("tripId", tripId));
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		
		httpClient = new DefaultHttpClient();
		httpPost = new HttpPost(URL_ANDROID_GET_TRIP);
		
		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
	
	/**
	 * Ends a trip by adding complete=true to the get-trip request. The reply string is returned
	 * as-is for the caller to interpret.
	 */
	public static String endTrip(String tripId, String pin, NavTrackDevice navTrackDevice) {
		
		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		HttpClient httpClient;
		HttpPost httpPost;
		
		nameValuePairs.add(new BasicNameValuePair("tripId", tripId));
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		nameValuePairs.add(new BasicNameValuePair("complete", "true"));
		
		httpClient = new DefaultHttpClient();
		httpPost = new HttpPost(URL_ANDROID_GET_TRIP);
		
		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
	/**
	 * Hands a trip over by adding transfer=true to the get-trip request.
	 */
	public static String transferTrip(String tripId, String pin, NavTrackDevice navTrackDevice) {
		
		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		HttpClient httpClient;
		HttpPost httpPost;
		
		nameValuePairs.add(new BasicNameValuePair("tripId", tripId));
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		nameValuePairs.add(new BasicNameValuePair("transfer", "true"));

		httpClient = new DefaultHttpClient();
		httpPost = new HttpPost(URL_ANDROID_GET_TRIP);
		
		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}

	/**
	 * Uploads one point of a recorded trip. Latitude, longitude and time are sent exactly as the
	 * caller formatted them, and live is "false" to tell it apart from saveLivePoint on the same
	 * endpoint.
	 */
	public static String savePoint(String pin, String tripId, String latitude, String longitude, String time, NavTrackDevice navTrackDevice) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		HttpClient httpClient;
		HttpPost httpPost;
		
		nameValuePairs.add(new BasicNameValuePair("tripId", tripId));
		nameValuePairs.add(new BasicNameValuePair("latitude", latitude));
		nameValuePairs.add(new BasicNameValuePair("longitude", longitude));
		nameValuePairs.add(new BasicNameValuePair("time", time));
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("live", "false"));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));

		httpClient = new DefaultHttpClient();
		httpPost = new HttpPost(URL_ANDROID_RECORD_TRIP);
		
		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
	
	/**
	 * Uploads one live position, tied to a meeting rather than a trip: no tripId is sent, live is
	 * "true", and meetingId is added.
	 */
	public static String saveLivePoint(String pin, String latitude, String longitude, String time, NavTrackDevice navTrackDevice, String meetingId) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		HttpClient httpClient;
		HttpPost httpPost;
		
		nameValuePairs.add(new BasicNameValuePair("latitude", latitude));
		nameValuePairs.add(new BasicNameValuePair("longitude", longitude));
		nameValuePairs.add(new BasicNameValuePair("time", time));
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("live", "true"));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		// meetingId is added even when null; how such a pair is encoded is left to
		// UrlEncodedFormEntity.
		nameValuePairs.add(new BasicNameValuePair("meetingId", meetingId));

		httpClient = new DefaultHttpClient();
		httpPost = new HttpPost(URL_ANDROID_RECORD_TRIP);
		
		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}

	/**
	 * Uploads a batch of points the caller kept as a JSON array string, tagged with whether this
	 * is the final batch. Any parsing or request failure is caught and yields null, so the caller
	 * cannot tell a bad batch from a network error by the return value alone.
	 */
	public static String saveUnconfirmedTripPoints(String tripId, String unconfirmedPoints, NavTrackDevice navTrackDevice, Boolean isLastBatch) {

		String response = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_ADD_TRIP_POINTS);
		// doJSONPost later replaces this header with the UTF-8 variant.
		httpPost.setHeader("Content-type", "application/json");

		JSONObject json;
		try {
			json = new JSONObject();
			// Parses the caller's string; text that is not a JSON array throws a JSONException,
			// which is caught below, and nothing is sent.
			JSONArray unconfirmedPointsJsonArray = new JSONArray(unconfirmedPoints);
			json.put("points", unconfirmedPointsJsonArray);
			// The trip id goes out as a JSON number. For example, "57" becomes 57, while a
			// non-numeric id throws NumberFormatException before any request is made.
			json.put("tripId", Long.valueOf(tripId));
			// With org.json, putting a null value removes the key, so a null isLastBatch leaves
			// the field out of the body entirely.
			json.put("isLastBatch", isLastBatch);
			json.put("osId", navTrackDevice.getOsId());
			json.put("phoneNumber", navTrackDevice.getPhone());
			json.put("mac", navTrackDevice.getMac());
			json.put("imei", navTrackDevice.getImei());
			
			
			response = ServerUtil.doJSONPost(json, httpClient, httpPost);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;		
	}

	/**
	 * Trip-based login by trip and trailer number; no loginType field is sent, unlike the three
	 * variants below.
	 */
	public static String login(String tripNumber, String trailerNumber, String pin, NavTrackDevice navTrackDevice) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		HttpClient httpClient;
		HttpPost httpPost;
		
		nameValuePairs.add(new BasicNameValuePair("tripNumber", tripNumber));
		nameValuePairs.add(new BasicNameValuePair("trailerNumber", trailerNumber));
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		
		httpClient = new DefaultHttpClient();
		httpPost = new HttpPost(URL_ANDROID_LOGIN);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}
	
	/**
	 * Manager login, marked by loginType "manager" and authenticated with a password plus the PIN
	 * and device identity fields.
	 */
	public static String managerLogin(String password, String pin, NavTrackDevice navTrackDevice) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		HttpClient httpClient;
		HttpPost httpPost;
		
		nameValuePairs.add(new BasicNameValuePair("loginType", "manager"));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		
		httpClient = new DefaultHttpClient();
		httpPost = new HttpPost(URL_ANDROID_LOGIN);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}
	
	/**
	 * Professional login with an email and password, marked by loginType "professional".
	 */
	public static String professionalLogin(String email, String password, String pin, NavTrackDevice navTrackDevice) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		HttpClient httpClient;
		HttpPost httpPost;
		
		nameValuePairs.add(new BasicNameValuePair("loginType", "professional"));
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		
		httpClient = new DefaultHttpClient();
		httpPost = new HttpPost(URL_ANDROID_LOGIN);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}
	
	/**
	 * Driver login with a driver PIN, marked by loginType "driver". The server's reply is returned
	 * without inspection.
	 */
	public static String driverLogin(String driverPin, String pin, NavTrackDevice navTrackDevice) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		HttpClient httpClient;
		HttpPost httpPost;
		
		nameValuePairs.add(new BasicNameValuePair("loginType", "driver"));
		nameValuePairs.add(new BasicNameValuePair("driverPin", driverPin));
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		
		httpClient = new DefaultHttpClient();
		httpPost = new HttpPost(URL_ANDROID_LOGIN);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Sends a caller-built JSON array of messages for a trip as one JSON body. A non-numeric
	 * tripId fails in Long.valueOf and returns null without sending anything.
	 */
	public static String sendMessages(String tripId, JSONArray jsonArray) {

		String response = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_SEND_MESSAGE);
		httpPost.setHeader("Content-type", "application/json");

		JSONObject json;
		try {
			json = new JSONObject();
			json.put("messages", jsonArray);
			// Sent as a JSON number, the same conversion as in saveUnconfirmedTripPoints.
			json.put("tripId", Long.valueOf(tripId));
			
			response = ServerUtil.doJSONPost(json, httpClient, httpPost);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;		
	}
	
	/**
	 * Polls messages for a trip. It shares its endpoint with acknowledgeMessage and differs only
	 * in sending tripId instead of messageId.
	 */
	public static String checkMessages(String tripId) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		HttpClient httpClient;
		HttpPost httpPost;
		
		nameValuePairs.add(new BasicNameValuePair("tripId", tripId));
		
		httpClient = new DefaultHttpClient();
		httpPost = new HttpPost(URL_ANDROID_TRIP_MESSAGES);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}
	
	/**
	 * Marks one message as acknowledged by sending only its messageId, with no PIN or device
	 * fields.
	 */
	public static String acknowledgeMessage(String messageId) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		HttpClient httpClient;
		HttpPost httpPost;
		
		nameValuePairs.add(new BasicNameValuePair("messageId", messageId));
		
		httpClient = new DefaultHttpClient();
		httpPost = new HttpPost(URL_ANDROID_TRIP_MESSAGES);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}
	

	/**
	 * Same JSON shape as sendMessages, with the array under notes, posted to the notes endpoint.
	 */
	public static String sendNotes(String tripId, JSONArray jsonArray) {

		String response = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_SEND_NOTE);
		httpPost.setHeader("Content-type", "application/json");

		JSONObject json;
		try {
			json = new JSONObject();
			json.put("notes", jsonArray);
			json.put("tripId", Long.valueOf(tripId));
			
			response = ServerUtil.doJSONPost(json, httpClient, httpPost);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;		
	}

	/**
	 * Registers a device. connect is "true", and the identity fields are passed as separate
	 * strings rather than read from a NavTrackDevice.
	 */
	public static String connectDevice(String version, String osId, String phoneNumber, String mac, String imei, String pin) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		HttpClient httpClient;
		HttpPost httpPost;
		
		nameValuePairs.add(new BasicNameValuePair("connect", "true"));
		nameValuePairs.add(new BasicNameValuePair("systemType", "android"));
		nameValuePairs.add(new BasicNameValuePair("version", version));
		nameValuePairs.add(new BasicNameValuePair("osId", osId));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", phoneNumber));
		nameValuePairs.add(new BasicNameValuePair("mac", mac));
		nameValuePairs.add(new BasicNameValuePair("imei", imei));
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		
		httpClient = new DefaultHttpClient();
		httpPost = new HttpPost(URL_ANDROID_CONNECT_DEVICE);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}
	
	/**
	 * Asks the connect-device endpoint about a PIN alone, with connect set to "false" so it is not
	 * taken as a registration.
	 */
	public static String checkPin(String pin) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("connect", "false"));
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_CONNECT_DEVICE);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}
	
	/**
	 * Lists the devices visible to a manager, authenticated by PIN, password and this device's
	 * identity fields.
	 */
	public static String getDevices(String pin, String password, NavTrackDevice navTrackDevice) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_MANAGER_DEVICES);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
		
	}
	
	/**
	 * Lists trips with the same credentials and fields as getDevices, sent to the manager-trips
	 * endpoint.
	 */
	public static String getTrips(String pin, String password, NavTrackDevice navTrackDevice) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_MANAGER_TRIPS);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
		
	}
	
	/**
	 * Fetches device locations for a manager, either for one device or, when no deviceId is given,
	 * without a device filter.
	 */
	public static String managerGetDeviceLocationsFromServer(String deviceId, String pin, String password, NavTrackDevice navTrackDevice) {
		
		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// Both a null reference and the literal text "null" leave the deviceId pair out, so a
		// value that went through String.valueOf(null) does not reach the server as a device id.
		if(deviceId != null && !deviceId.equals("null"))
			nameValuePairs.add(new BasicNameValuePair("deviceId", deviceId));
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_DEVICE_LOCATION);		
		
		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}

	/**
	 * Fetches the zones configured for this device, identified only by PIN and identity fields.
	 */
	public static String getDeviceZones(String pin, NavTrackDevice navTrackDevice) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_DEVICE_ZONES);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Fetches this device's tracking schedule. It uses the same parameter set as getDeviceZones
	 * but a different endpoint.
	 */
	public static String getDeviceTrackingSchedule(String pin, NavTrackDevice navTrackDevice) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_DEVICE_TRACKING_SCHEDULE);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * The projects endpoint serves five operations chosen by the action field. This one lists
	 * projects and sends no projectId.
	 */
	public static String getProjects(String pin, NavTrackDevice navTrackDevice) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		nameValuePairs.add(new BasicNameValuePair("action", "getProjects"));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_PROJECTS);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}
	/**
	 * Fetches one project, adding projectId and action "getProject".
	 */
	public static String getProject(String pin, NavTrackDevice navTrackDevice, String projectId) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		nameValuePairs.add(new BasicNameValuePair("projectId", projectId));
		nameValuePairs.add(new BasicNameValuePair("action", "getProject"));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_PROJECTS);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Starts work on a project. The time string is sent as given, so its format is whatever the
	 * caller produced.
	 */
	public static String startProject(String pin, NavTrackDevice navTrackDevice, String projectId, String time) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		nameValuePairs.add(new BasicNameValuePair("projectId", projectId));
		nameValuePairs.add(new BasicNameValuePair("time", time));
		nameValuePairs.add(new BasicNameValuePair("action", "startProject"));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_PROJECTS);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Stops work on a project, sending the stop time and a free-text work description alongside
	 * projectId.
	 */
	public static String stopProject(String pin, NavTrackDevice navTrackDevice, String projectId,
			String time, String workDescription) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		nameValuePairs.add(new BasicNameValuePair("projectId", projectId));
		nameValuePairs.add(new BasicNameValuePair("time", time));
		nameValuePairs.add(new BasicNameValuePair("workDescription", workDescription));
		nameValuePairs.add(new BasicNameValuePair("action", "stopProject"));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_PROJECTS);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Asks which project is currently active for this device. The reply is returned as raw text,
	 * not parsed into an id.
	 */
	public static String getCurrentProjectId(String pin, NavTrackDevice navTrackDevice) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		nameValuePairs.add(new BasicNameValuePair("action", "getCurrentProjectId"));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_PROJECTS);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}
	
	/**
	 * The meetings endpoint serves many operations through the action field. This one lists
	 * meetings using only the PIN and device identity fields.
	 */
	public static String getMeetings(String pin, NavTrackDevice navTrackDevice) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		nameValuePairs.add(new BasicNameValuePair("action", "getMeetings"));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_MEETINGS);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Lists pending invites, with the same parameters as getMeetings apart from the action value.
	 */
	public static String getMeetingInvites(String pin, NavTrackDevice navTrackDevice) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		nameValuePairs.add(new BasicNameValuePair("action", "getMeetingInvites"));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_MEETINGS);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Sends all invite confirmations at once; the caller's JSON text goes in a single form field
	 * named invites, not as a JSON body.
	 */
	public static String confirmMeetingInvites(String pin, NavTrackDevice navTrackDevice, String invitesJsonStr) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		nameValuePairs.add(new BasicNameValuePair("invites", invitesJsonStr));
		nameValuePairs.add(new BasicNameValuePair("action", "confirmMeetingInvites"));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_MEETINGS);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Joins the meeting named by meetingId.
	 */
	public static String joinMeeting(String pin, NavTrackDevice navTrackDevice, String meetingId) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		nameValuePairs.add(new BasicNameValuePair("meetingId", meetingId));
		nameValuePairs.add(new BasicNameValuePair("action", "joinMeeting"));

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_MEETINGS);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}
	
	/**
	 * Leaves a meeting, using the same parameter set as joinMeeting apart from the action.
	 */
	public static String leaveMeeting(String pin, NavTrackDevice navTrackDevice, String meetingId) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		nameValuePairs.add(new BasicNameValuePair("meetingId", meetingId));
		nameValuePairs.add(new BasicNameValuePair("action", "leaveMeeting"));

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_MEETINGS);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Accepts an invite, adding the caller-supplied time string to the meeting id.
	 */
	public static String acceptMeetingInvite(String pin, NavTrackDevice navTrackDevice, String meetingId, String time) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		nameValuePairs.add(new BasicNameValuePair("meetingId", meetingId));
		nameValuePairs.add(new BasicNameValuePair("time", time));
		nameValuePairs.add(new BasicNameValuePair("action", "acceptMeetingInvite"));

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_MEETINGS);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}
	
	/**
	 * Declines an invite, with the same fields as acceptMeetingInvite and action
	 * "declineMeetingInvite".
	 */
	public static String declineMeetingInvite(String pin, NavTrackDevice navTrackDevice, String meetingId, String time) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		nameValuePairs.add(new BasicNameValuePair("meetingId", meetingId));
		nameValuePairs.add(new BasicNameValuePair("time", time));
		nameValuePairs.add(new BasicNameValuePair("action", "declineMeetingInvite"));

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_MEETINGS);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Requests the host device's last location for a meeting. The action value sent,
	 * getHostDeviceLocation, differs from the method name.
	 */
	public static String meetingGetHostDeviceLastLocation(String pin, NavTrackDevice navTrackDevice, String meetingId) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		nameValuePairs.add(new BasicNameValuePair("meetingId", meetingId));
		nameValuePairs.add(new BasicNameValuePair("action", "getHostDeviceLocation"));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_MEETINGS);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Fetches a meeting's checklist by meeting id.
	 */
	public static String getMeetingChecklist(String pin, NavTrackDevice navTrackDevice, String meetingId) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		nameValuePairs.add(new BasicNameValuePair("meetingId", meetingId));
		nameValuePairs.add(new BasicNameValuePair("action", "getMeetingChecklist"));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_MEETINGS);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Fetches locations of the devices in a meeting, under action "getLocationOfDevices".
	 */
	public static String getLocationOfDevicesForMeeting(String pin, NavTrackDevice navTrackDevice, String meetingId) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		nameValuePairs.add(new BasicNameValuePair("meetingId", meetingId));
		nameValuePairs.add(new BasicNameValuePair("action", "getLocationOfDevices"));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_MEETINGS);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Fetches pending queue entries for this device with action "getQueues". confirmQueue then
	 * confirms an entry by its id.
	 */
	public static String getDeviceQueue(String pin, NavTrackDevice navTrackDevice) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("action", "getQueues"));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_DEVICE_QUEUE);

		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}
	
	/**
	 * Confirms one queue entry. The reply is read but discarded, and failures are only printed, so
	 * the caller gets no indication of success.
	 */
	public static void confirmQueue(String pin, NavTrackDevice navTrackDevice, String queueId) {
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("pin", pin));
		nameValuePairs.add(new BasicNameValuePair("osId", navTrackDevice.getOsId()));
		nameValuePairs.add(new BasicNameValuePair("phoneNumber", navTrackDevice.getPhone()));
		nameValuePairs.add(new BasicNameValuePair("mac", navTrackDevice.getMac()));
		nameValuePairs.add(new BasicNameValuePair("imei", navTrackDevice.getImei()));
		// The queue id is sent under the name recordId, which is what the server's confirm action
		// reads.
		nameValuePairs.add(new BasicNameValuePair("recordId", queueId));
		// The confirmation time is the device's current clock in epoch milliseconds, for example
		// "1700000000000", not a caller-supplied value.
		nameValuePairs.add(new BasicNameValuePair("time", String.valueOf(new Date().getTime())));
		nameValuePairs.add(new BasicNameValuePair("action", "confirm"));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_DEVICE_QUEUE);

		try {
			ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The first of five appointment lookups that pass a Context. On failure they return the last
	 * cached reply for the same URL and parameters instead of an empty string.
	 */
	public static String getAppointment(String appointmentSetupId, Context context) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("appointmentSetupId", appointmentSetupId));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_GET_APPOINTMENT);		
		
		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
	
	/**
	 * Fetches appointment dates for a professional. Both Long parameters are turned into decimal
	 * strings before the try, so a null one throws a NullPointerException to the caller.
	 */
	public static String getAppointmentDates(Long professionalId, Long date, Context context) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("professionalId", professionalId.toString()));
		nameValuePairs.add(new BasicNameValuePair("date", date.toString()));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_GET_APPOINTMENT_DATES);		
		
		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
	
	/**
	 * Same parameters as getAppointmentDates but posted to the appointments-today endpoint. The
	 * date value decides which day is returned, whatever the URL name says.
	 */
	public static String getAppointmentsForProfessionalOnDate(Long professionalId, Long date, Context context) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("professionalId", professionalId.toString()));
		nameValuePairs.add(new BasicNameValuePair("date", date.toString()));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_GET_APPOINTMENTS_TODAY);		
		
		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
	
	/**
	 * Fetches one appointment session's details, with cache fallback through the Context.
	 */
	public static String getAppointmentDetails(Long appointmentSessionId, Context context) {

		isConnected(context);
		
		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("appointmentSessionId", appointmentSessionId.toString()));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_GET_APPOINTMENT_DETAILS);		
		
		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
	
	/**
	 * Lists cancelled appointments for an appointment setup history id, with cache fallback.
	 */
	public static String getListOfCancelledAppointments(Long appointmentSetupHistoryId, Context context) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("appointmentSetupHistoryId", appointmentSetupHistoryId.toString()));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_GET_CANCELLED_APPOINTMENTS);		
		
		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
	
	/**
	 * Confirms a queue record through the push-callback endpoint using a JSON body. Unlike
	 * confirmQueue, it returns the reply and sends no PIN or device fields.
	 */
	public static String confirmDeviceQueue(Long recordId, Long time) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_TE_PUSH_CALL_BACK);
		
		String response = null;
		JSONObject json;
		try {
			json = new JSONObject();
			  json.put("actionName", "confirmDeviceQueue");
			  // Long values are written as JSON numbers; a null recordId or time removes that key
			  // from the body rather than sending null.
			  json.put("recordId", recordId);
			  json.put("time", time);
			  
			  response = ServerUtil.doJSONPost(json, httpClient, httpPost);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
	
	/**
	 * Reschedules a session. It passes no Context, so the result is not cached and a failure
	 * returns "".
	 */
	public static String rescheduleAppointment(Long appointmentSessionId, Date date, String timeslot, String comment) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("appointmentSessionId", appointmentSessionId.toString()));
		// The new date goes out as epoch milliseconds; a null date throws before the request is
		// built.
		nameValuePairs.add(new BasicNameValuePair("date", String.valueOf(date.getTime())));
		nameValuePairs.add(new BasicNameValuePair("timeslot", timeslot));
		nameValuePairs.add(new BasicNameValuePair("comment", comment));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_RESCHEDULE_APPOINTMENT);
		
		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}

	/**
	 * Cancels a session with a free-text reason. The result is not cached.
	 */
	public static String cancelAppointment(Long appointmentSessionId, String cancelReason) {

		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("appointmentSessionId", appointmentSessionId.toString()));
		nameValuePairs.add(new BasicNameValuePair("cancelReason", cancelReason));
		
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_ANDROID_CANCEL_APPOINTMENT);
		
		try {
			response = ServerUtil.doPost(nameValuePairs, httpClient, httpPost, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}

	/**
	 * Looks up a stored reply using the same two keys saveCache received in doPost: the request
	 * URL string and the parameter JSON text. Two requests match only if both strings are equal,
	 * so the same parameters in a different order give a different key.
	 */
	private static String getCachedResponse(JSONObject paramsJson, HttpPost httpPost,
			Context context) {
		CacheDAO cacheDAO = new CacheDAO().getInstance(context);
		return cacheDAO.getCache(httpPost.getURI().toString(), paramsJson.toString());
	}
	
	/**
	 * Starts trip tracking for a trip number. The reply body is returned as the reference trip id
	 * that saveFleetTripPoint later sends back as refTripId.
	 */
	public static String startTrackingTrip(String pin, String tripNumber, NavTrackDevice navTrackDevice) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_TRIP_TRACKING);
		
		String refTripId = null;
		JSONObject json;
		try {
			json = new JSONObject();
			json.put("action", "startTrackingTrip");
			json.put("pin", pin);
			json.put("tripNumber", tripNumber);
			json.put("osId", navTrackDevice.getOsId());
			json.put("phoneNumber", navTrackDevice.getPhone());
			json.put("mac", navTrackDevice.getMac());
			json.put("imei", navTrackDevice.getImei());
			// Whatever doJSONPost returns is taken as the id, so a non-200 reply yields "" rather
			// than null.
			refTripId = ServerUtil.doJSONPost(json, httpClient, httpPost);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return refTripId;
	}
	
	/**
	 * Uploads a batch of fleet trip points for a reference trip as one JSON body with action
	 * "saveTripPoints". A null points list throws inside the try and yields null without sending.
	 */
	public static String saveFleetTripPoint(NavTrackDevice navTrackDevice, String pin, String refTripId, List<NavTrackPoint> points) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_TRIP_TRACKING);
		
		String response = null;
		JSONObject json;
		try {
			json = new JSONObject();
			json.put("action", "saveTripPoints");
			json.put("pin", pin);
			json.put("refTripId", refTripId);
			json.put("osId", navTrackDevice.getOsId());
			json.put("phoneNumber", navTrackDevice.getPhone());
			json.put("mac", navTrackDevice.getMac());
			json.put("imei", navTrackDevice.getImei());
			JSONArray jsonPoints = new JSONArray();
			JSONObject jsonPoint;
			// Keeps the list's order. An empty list sends an empty points array rather than
			// skipping the request.
			for (Iterator<NavTrackPoint> iterator = points.iterator(); iterator.hasNext();) {
				NavTrackPoint point = iterator.next();
				// Each point becomes an object with lat, lng and date keys, holding whatever the
				// point's getters return.
				jsonPoint = new JSONObject().put("lat", point.getLat()).put("lng", point.getLng()).put("date", point.getDate());
				jsonPoints.put(jsonPoint);
			}
			json.put("points", jsonPoints);
			response = ServerUtil.doJSONPost(json, httpClient, httpPost);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Links a driver id to this device through the trip-tracking endpoint with action
	 * "connectDriver", and returns the reply as-is.
	 */
	public static String connectDriver(String driverId, String pin, NavTrackDevice navTrackDevice) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(URL_TRIP_TRACKING);
		
		String response = null;
		JSONObject json;
		try {
			json = new JSONObject();
			json.put("action", "connectDriver");
			json.put("pin", pin);
			json.put("driverId", driverId);
			json.put("osId", navTrackDevice.getOsId());
			json.put("phoneNumber", navTrackDevice.getPhone());
			json.put("mac", navTrackDevice.getMac());
			json.put("imei", navTrackDevice.getImei());
			response = ServerUtil.doJSONPost(json, httpClient, httpPost);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}
}
