/*
 * Shows the details of one trip in this fragment's layout. On each resume it picks a trip id from
 * the intent, or from LogonDAO when that returns a row. For a live trip it first tries the JSON
 * cached in the private file "tripFile", and uses it only when the cached tripId matches.
 * Otherwise HttpGetTripInfoTask fetches the trip from the server, rewrites that cache file and
 * fills the view. getTrip and getLocation turn the JSON into value objects, and mapToView writes
 * them into the view set in onCreateView, using the fonts loaded in onCreate.
 */
package com.jalvomex.navtrack.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvomex.navtrack.AlertHelper;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.sqlite.LogonDAO;
import com.jalvomex.navtrack.valueobject.NavTrackAddress;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;
import com.jalvomex.navtrack.valueobject.NavTrackLocation;
import com.jalvomex.navtrack.valueobject.NavTrackTrip;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewTripInfoFragment extends Fragment {

	/**
	 * Intent extra key for the trip id; when it is absent onResume falls back to 0, which later
	 * code treats as no known trip.
	 */
	public static final String EXTRA_TRIP_ID = "com.titantech.navtrack.trip_id";

	/**
	 * Both fonts are loaded once in onCreate: regular for values, bold for the description labels.
	 */
	private Typeface regularTF;
	private Typeface boldTF;
	/**
	 * Root of the inflated layout; it is null until onCreateView runs, and mapToView needs it for
	 * every lookup.
	 */
	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		regularTF = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Raleway-Regular.ttf");
		boldTF = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Raleway-Bold.ttf");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// parent itself.
		view = inflater.inflate(R.layout.fragment_view_trip_info, parent, false);
		return view;
	}

	/**
	 * This runs on every resume, so the trip is reloaded from the cache or the server each time
	 * the screen comes back.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Long tripId = getActivity().getIntent()
				.getLongExtra(EXTRA_TRIP_ID, 0l);

		//if we are checking last trip
		LogonDAO db = new LogonDAO().getInstance(getActivity());
		// A non-null result overrides the intent's id; its first element is parsed as the trip id,
		// for example "42" becomes 42.
		String[] tripInfo = db.getTripTrailer();
		if (tripInfo != null) {
			tripId = Long.valueOf(tripInfo[0]);
		}

		// Records whether the cached trip reached the view; it decides below whether a server
		// fetch is needed.
		Boolean savedTrip = false;
		//if we are viewing a live trip, read the saved file
		if (getActivity().getIntent().getBooleanExtra("com.titantech.navtrack.isLiveTrip", false)) {
			// If no "tripFile" exists yet, openFileInput throws, the catch leaves savedTrip false,
			// and control falls through to the server fetch.
			try {
				//Read a file from the device
				FileInputStream fin = getActivity().openFileInput("tripFile");
				BufferedInputStream bis = new BufferedInputStream(fin);
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				// Copies the file one byte at a time until read returns -1; the buffered stream
				// keeps each read from going to the file.
				for (int result = bis.read(); result != -1; result = bis.read()) {
					buf.write((byte) result);
				}
				// Decodes the bytes with the platform default charset.
				String jsonString = new String(buf.toByteArray());

				JSONObject obj = new JSONObject(jsonString);
				//if there is a tripId and we are looking at a known trip
				if (obj.has("tripId") && !tripId.equals(0L)) {
					//Get the tripId out of the saved trip
					Long savedTripId = obj.getLong("tripId");
					//if this trip id matches the saved trip we are looking at
					if (savedTripId.equals(tripId)) {
						NavTrackTrip trip = getTrip(obj);	//read the info into an object
						mapToView(trip);	//add the info to the view
						savedTrip = true;	//saved trip has been put in the view
					} else {
						//otherwise, the saved trip does not match, so delete the saved file
						getActivity().deleteFile("tripFile");
					}
				}
				else {
					//otherwise, the saved trip is no good, delete the saved file
					getActivity().deleteFile("tripFile");
				}
				buf.close();
				fin.close();
				bis.close();
			} catch (Exception  e) {
				// Any failure lands here: a missing file, malformed JSON, or a required key
				// missing in getTrip. Each leaves savedTrip false so the server path runs.
				savedTrip = false;
			}
		}

		//if the saved trip wasn't shown and there is a connection, load it from the server
		if (!savedTrip) {
			if (ServerUtil.isConnected(getActivity())) {
				// The id is sent as its decimal string, for example 42 becomes "42", and 0 is sent
				// as "0" when no id was found.
				new HttpGetTripInfoTask().execute(tripId.toString());
			} else {
				//show an alert dialog if trip isn't saved and we aren't connected.
				AlertHelper.notConnectedAlert(getActivity()).show();
			}
		}

	}

	/**
	 * Requires onCreateView to have run, since every setTextElement looks up widgets in view. Each
	 * address's third line is built as "city, region postal".
	 */
	public void mapToView(NavTrackTrip trip) {
		setDescriptionsFont();
		setTextElement(R.id.path_name, trip.getPathName());
		setTextElement(R.id.assigner, trip.getAssignedBy());
		setTextElement(R.id.organization, trip.getOrganizationName());
		setTextElement(R.id.trip_number, trip.getTripNumber());
		setTextElement(R.id.trailer_number, trip.getTrailerNumber());
		setTextElement(R.id.from_location, trip.getStartLocationVO().getLocationName());
		setTextElement(R.id.from_location_2, trip.getStartLocationVO().getAddress().getAddressLine1());
		setTextElement(R.id.from_location_3, trip.getStartLocationVO().getAddress().getCity()+", "
				+trip.getStartLocationVO().getAddress().getRegion()+" "
				+trip.getStartLocationVO().getAddress().getPostalCode());
		setTextElement(R.id.to_location, trip.getEndLocationVO().getLocationName());
		setTextElement(R.id.to_location_2, trip.getEndLocationVO().getAddress().getAddressLine1());
		setTextElement(R.id.to_location_3, trip.getEndLocationVO().getAddress().getCity()+", "
				+trip.getEndLocationVO().getAddress().getRegion()+" "
				+trip.getEndLocationVO().getAddress().getPostalCode());
		// Notes are always shown as "N/A"; the trip JSON carries no notes field here.
		setTextElement(R.id.notes, "N/A");
		// The total-distance field shows the trip's remaining distance string.
		setTextElement(R.id.total_distance, trip.getRemainingDistance());

		// startTime is null when the JSON had no start-time key (see getTrip), so a placeholder is
		// shown instead.
		if (trip.getStartTime() != null) {
			setTextElement(R.id.start_time, trip.getStartTime());
		} else {
			setTextElement(R.id.start_time, "N/A");
		}

		if (trip.getEndTime() != null) {
			setTextElement(R.id.end_time, trip.getEndTime());
		} else {
			setTextElement(R.id.end_time, "N/A");
		}
	}

	/**
	 * Every value set here also gets the regular font, while labels are bolded separately in
	 * setDescriptionsFont.
	 */
	private void setTextElement(Integer id, String text) {
		TextView textView = (TextView) view.findViewById(id);
		textView.setText(text);
		textView.setTypeface(regularTF);
	}

	/**
	 * Fetches one trip's JSON off the main thread; the String result is the raw server response.
	 */
	private class HttpGetTripInfoTask extends AsyncTask<String, Void, String> {
		// Taken when the task is made on the main thread: once the user leaves the screen,
		// getActivity() returns null on the worker thread.
		private final Context context = getActivity();

		@Override
		protected String doInBackground(String... params) {
			// The stored "organization" value, or "def" when none is saved, is sent to the server
			// as the pin.
			String pin = context.getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS)
					.getString("organization", "def");

			NavTrackDevice device = DeviceUtil.getDeviceInfo(context);
			// params[0] is the trip id string passed to execute in onResume.
			return ServerUtil.getTripInfo(params[0], pin, device);
		}

		@Override
		protected void onPostExecute(String result) {
			JSONObject obj;
			try {
				// Parsing happens before the null check, so a null or non-JSON response throws
				// here. The catch only prints it, leaving the view unfilled and the cache
				// unwritten.
				obj = new JSONObject(result);
				if (result != null && !result.isEmpty()) {
					//Write to file
					FileOutputStream fos = getActivity().openFileOutput("tripFile", Context.MODE_PRIVATE);
					fos.write(result.getBytes());
					fos.close();
				}

				NavTrackTrip trip = getTrip(obj);
				mapToView(trip);
			} catch (Exception e) {
				e.printStackTrace();
			}


		}

	}

	/**
	 * Keys read with getString, getLong, getDouble or getJSONObject are required and throw
	 * JSONException when missing. Only the start and end times are optional and stay null.
	 */
	private NavTrackTrip getTrip(JSONObject obj) throws JSONException {
		Long tripId = obj.getLong(NavTrackTrip.JSON_TRIP_ID);
		String pathName = obj.getString(NavTrackTrip.JSON_PATH_NAME);
		String assignedBy = obj.getString(NavTrackTrip.JSON_ASSIGNED_BY);
		String tripNumber = obj.getString(NavTrackTrip.JSON_TRIP_NUMBER);
		String trailerNumber = obj.getString(NavTrackTrip.JSON_TRAILER_NUMBER);
		String organizationName = obj.getString(NavTrackTrip.JSON_ORGANIZATION_NAME);
		String startTime = null;
		if(obj.has(NavTrackTrip.JSON_START_TIME))
			startTime = obj.getString(NavTrackTrip.JSON_START_TIME);
		String endTime = null;
		if(obj.has(NavTrackTrip.JSON_END_TIME))
			endTime = obj.getString(NavTrackTrip.JSON_END_TIME);
		NavTrackLocation startLocation = getLocation(obj.getJSONObject(NavTrackTrip.JSON_START_LOCATION));
		NavTrackLocation endLocation = getLocation(obj.getJSONObject(NavTrackTrip.JSON_END_LOCATION));
		String remainingDistance = obj.getString(NavTrackTrip.JSON_REMAINING_DISTANCE);
		// The destination coordinates become the trip's last location through setLastLocation
		// rather than constructor arguments.
		Double lastLat = obj.getDouble(NavTrackTrip.JSON_DESTINATION_LATITUDE);
		Double lastLng = obj.getDouble(NavTrackTrip.JSON_DESTINATION_LONGITUDE);

		NavTrackTrip trip = new NavTrackTrip(tripId, pathName, assignedBy, startLocation, endLocation, startTime,
				endTime, trailerNumber, tripNumber, organizationName, remainingDistance);
		trip.setLastLocation(lastLat, lastLng);
		return trip;
	}

	/**
	 * Builds a location and its address from one nested JSON object. Every field is required
	 * except the postal code.
	 */
	private NavTrackLocation getLocation(JSONObject json ) throws JSONException {
		NavTrackLocation location = new NavTrackLocation();
		location.setLocationName(json.getString(NavTrackLocation.JSON_LOCATION_NAME));
		location.setLocationType(json.getString(NavTrackLocation.JSON_LOCATION_TYPE));

		NavTrackAddress address = new NavTrackAddress();

		address.setAddressLine1(json.getString(NavTrackAddress.JSON_ADDRESS_LINE_1));
		address.setCity(json.getString(NavTrackAddress.JSON_CITY));
		address.setRegion(json.getString(NavTrackAddress.JSON_REGION));
		// When the key is absent, setPostalCode is never called, so the address keeps whatever
		// default NavTrackAddress has.
		if(json.has(NavTrackAddress.JSON_POSTAL_CODE)) {
			if (json.get(NavTrackAddress.JSON_POSTAL_CODE) != null)
				address.setPostalCode(json.getString(NavTrackAddress.JSON_POSTAL_CODE));
		}
		address.setLatitude(json.getDouble(NavTrackAddress.JSON_LATITUDE));
		address.setLongitude(json.getDouble(NavTrackAddress.JSON_LONGITUDE));

		location.setAddress(address);

		return location;
	}

	/**
	 * Bolds the fixed description labels. mapToView calls it on every fill, so it runs each time
	 * the trip is shown.
	 */
	private void setDescriptionsFont() {
		TextView pathName = (TextView) view.findViewById(R.id.path_name_description);
		pathName.setTypeface(boldTF);

		TextView organization = (TextView) view.findViewById(R.id.organization_description);
		organization.setTypeface(boldTF);

		TextView assignedBy = (TextView) view.findViewById(R.id.assigner_description);
		assignedBy.setTypeface(boldTF);

		TextView tripNumber = (TextView) view.findViewById(R.id.trip_number_description);
		tripNumber.setTypeface(boldTF);

		TextView trailerNumber = (TextView) view.findViewById(R.id.trailer_number_description);
		trailerNumber.setTypeface(boldTF);

		TextView fromLocation = (TextView) view.findViewById(R.id.from_location_description);
		fromLocation.setTypeface(boldTF);

		TextView toLocation = (TextView) view.findViewById(R.id.to_location_description);
		toLocation.setTypeface(boldTF);

		TextView startTime = (TextView) view.findViewById(R.id.start_time_description);
		startTime.setTypeface(boldTF);

		TextView endTime = (TextView) view.findViewById(R.id.end_time_description);
		endTime.setTypeface(boldTF);

		TextView notes = (TextView) view.findViewById(R.id.notes_description);
		notes.setTypeface(boldTF);

		TextView totalDistance = (TextView) view.findViewById(R.id.total_distance_description);
		totalDistance.setTypeface(boldTF);
	}

}
