/*
 * Shows one meeting on a Google map and keeps it current by polling. onCreate loads the meeting
 * from the local database by the id in the launching intent. onCreateView draws the fixed meeting
 * zone and marker, if the meeting has an address, and then starts the polling loop. Each round
 * starts background tasks that fetch the host's and other devices' locations from the server and
 * an ETA from the directions utility. Their onPostExecute callbacks run on the UI thread and share
 * the map, zone, marker and marker-cache fields, creating each shape once and then moving it.
 */
package com.jalvomex.navtrack.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalvomex.navtrack.AppConstants;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.GoogleDirectionsAPIUtil;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.sqlite.MeetingDAO;
import com.jalvomex.navtrack.sqlite.TripPointsDAO;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;
import com.jalvomex.navtrack.valueobject.NavTrackMeeting;
import com.jalvomex.navtrack.valueobject.NavTrackPoint;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeetingMapFragment extends Fragment {

	private final static String LOGTAG = MeetingMapFragment.class.getSimpleName();
	
	private Activity activity;
	
	private View view;
	
	private NavTrackMeeting meeting;
	
	private GoogleMap map;
	
	private ImageButton locationButton;
	
	private TextView durationText;
	
	/**
	 * Set by loadMap when the meeting has an address; otherwise it is created by the first
	 * successful host-location poll. The location button does nothing while this is null.
	 */
	private Circle meetingZone;
	
	/**
	 * Holds the address marker or, for a non-host without an address, the host device's position.
	 * It is created once and moved afterwards.
	 */
	private Marker meetingMarker;
	
	/**
	 * Used only when the meeting has a fixed address, to show the host device apart from the
	 * meeting marker.
	 */
	private Marker hostDeviceMarker;
	
	/**
	 * Caches one marker per server deviceId, so each poll moves an existing marker instead of
	 * adding a duplicate. Markers for devices missing from a later response stay where they were.
	 */
	private LongSparseArray<Marker> devicesMarkersMap;
	
	private Handler handler;

	private int intervalMillis = 60000;
	
	/**
	 * Polling cycle: which location requests run depends on the sharing mode, and the ETA request
	 * runs every time; the loop then reschedules itself after intervalMillis (60000 ms, one
	 * minute). onCreateView starts it and onDestroyView stops it.
	 */
	private Runnable runnable = new Runnable(){
		@Override
		public void run(){
			Log.d(LOGTAG,"runnable...");
			
			// The host always fetches both the host and device locations, whatever the mode. A
			// non-host in any mode other than see-all or see-host fetches no locations and gets
			// only the ETA.
			if("see-all".equals(meeting.getLocationSharingMode()) || meeting.getIsHost()){
				Log.d(LOGTAG,"see all or is host device");
				new HttpGetHostDeviceLastLocationTask().execute();
				new HttpGetLocationOfDevicesTask().execute();
			}
			else if("see-host".equals(meeting.getLocationSharingMode())){
				Log.d(LOGTAG,"see host");
				new HttpGetHostDeviceLastLocationTask().execute();
			}
			
			new HttpGetETAFromGoogleTask().execute();

			// Repeat periodically
			handler.postDelayed(runnable, intervalMillis);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set activity
		activity = getActivity();
		
		// Get meeting
		Long meetingId = getActivity().getIntent().getLongExtra("com.titantech.navtrack.meeting", -1);
		// When the intent lacks the extra, the id defaults to -1 and that value is passed to
		// getMeeting.
		meeting = new MeetingDAO().getInstance(getActivity()).getMeeting(meetingId);
		
		// Instantiate Handler
		handler = new Handler();
		
		// Instantiate variables
		devicesMarkersMap = new LongSparseArray<Marker>();
	}

	@Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The same view object is returned on later onCreateView calls, and a view may have only
		// one parent, so it is detached from the old container first.
		if(view != null) {
	        ViewGroup parent = (ViewGroup) view.getParent();
	        if (parent != null)
	            parent.removeView(view);
	    }
	    try {
	        view = inflater.inflate(R.layout.fragment_meeting_map, container, false);
	    } catch (InflateException e) {
	    	// Map already inflated; keep the previous view
	    }
		 
		// Set up Buttons and Actions
	    locationButton = (ImageButton) view.findViewById(R.id.location_button);
	    locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(meetingZone!=null){
					// Uses zoom 14, the same level loadMap uses, so the button restores the
					// initial framing around the zone's current centre.
					CameraPosition cameraPosition = new CameraPosition.Builder().target(meetingZone.getCenter()).zoom(14).build();
					map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				}
			}
		});
	    
	    // Duration text
	    durationText = (TextView) view.findViewById(R.id.duration);
	    
	    loadMap();
		
		// Runs the first round immediately on the UI thread, and that round schedules the next
		// one. Because onDestroyView removes the callback, recreating the view does not leave two
		// loops running.
		runnable.run();
	        
		return view;
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// stop polling with the view; the next onCreateView starts it again
		handler.removeCallbacks(runnable);
	}
	
	private void loadMap(){
		// The map lives in a fragment nested in this fragment's layout, so it is looked up through
		// the child fragment manager. loadMap must run before any task result arrives, since the
		// callbacks use map.
		SupportMapFragment smFrag = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
	    map = smFrag.getMap();
	    map.setMyLocationEnabled(true);
	    // Map
	    if(meeting.getAddress()!=null){
	    	// Centering onto the meeting location
		    LatLng meetingLatLng = new LatLng(meeting.getAddress().getLatitude(), meeting.getAddress().getLongitude());
		    CameraPosition cameraPosition = new CameraPosition.Builder().target(meetingLatLng).zoom(14).build();
			map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			
			// Meeting zone circle
	    	CircleOptions circleOptions = new CircleOptions();
	    	// Fill and stroke share one colour and the stroke width is zero, so the zone draws as
	    	// a flat disc. The radius is in metres.
	    	circleOptions.fillColor(Color.parseColor(AppConstants.MEETING_ZONE_COLOR));
	    	circleOptions.strokeColor(Color.parseColor(AppConstants.MEETING_ZONE_COLOR));
	    	circleOptions.strokeWidth(0.0f);
	    	circleOptions.radius(meeting.getRadius());
	    	circleOptions.center(meetingLatLng);
	    	meetingZone = map.addCircle(circleOptions);
	    	
	    	// Meeting marker
	        String addressString = meeting.getAddress().getAddressLine1() + "\n" + meeting.getAddress().getCity() + ", " + meeting.getAddress().getRegion()
	        		+ (meeting.getAddress().getPostalCode()!=null?" " + meeting.getAddress().getPostalCode():"");
	        // The title reads "line1\ncity, region postal", and the postal code and its leading
	        // space are dropped when the postal code is null.
	        meetingMarker = map.addMarker(new MarkerOptions()
			.position(meetingLatLng)
			.title(addressString));
	    }
	}
	
	/**
	 * Works out the travel time from the last stored trip point to the meeting address. The result
	 * is the raw directions JSON, and only routes[0].legs[0].duration.text is shown.
	 */
	private class HttpGetETAFromGoogleTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// No ETA when the meeting has no fixed address
			if(meeting.getAddress()==null){
				return null;
			}
			NavTrackPoint lastPoint = new TripPointsDAO().getInstance(activity).getLastPoint();
			// No ETA either while no trip point is stored
			if(lastPoint==null){
				return null;
			}
			return GoogleDirectionsAPIUtil.getJsonString(lastPoint.getLatitude(), lastPoint.getLongitude(), meeting.getAddress().getLatitude(), meeting.getAddress().getLongitude());
		}
		@Override 
		protected void onPostExecute(String result){
			if(result != null && !result.isEmpty()){
				JSONObject json;
				try {
					json = new JSONObject(result);
					// If the status is not OK, the text view keeps its previous ETA or stays as
					// laid out. A missing key throws and lands in the catch.
					if(json.getString("status").equals("OK")){
			    		JSONObject duration = json.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONObject("duration");
			    		durationText.setText(getText(R.string.meeting_eta_text) + "\n" + duration.getString("text"));
			    		durationText.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class HttpGetLocationOfDevicesTask extends AsyncTask<Void, Void, String> {
		@Override
	    protected String doInBackground(Void... params) {
			SharedPreferences sharedpreferences = activity.getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);
		    // Both server tasks read the organization pin from "MyPrefs" and fall back to "def"
		    // when it was never stored.
		    String pin = sharedpreferences.getString("organization", "def");
		    NavTrackDevice device = DeviceUtil.getDeviceInfo(activity);
		    return ServerUtil.getLocationOfDevicesForMeeting(pin, device, String.valueOf(meeting.getMeetingId()));
		}
		@Override 
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			if(result!=null){
				JSONObject json;
				// Any malformed entry throws out of the loop, so the devices after it are not
				// updated in that round.
				try {
					json = new JSONObject(result);
					// Get deviceLocations array from json
					JSONArray deviceLocations = json.getJSONArray("deviceLocations");
					for(int i=0; i<deviceLocations.length(); i++){
						JSONObject deviceLocation = deviceLocations.getJSONObject(i);
						
						// If the device marker has not been created.
						if(devicesMarkersMap.get(deviceLocation.getLong("deviceId"))==null){
							LatLng latLng = new LatLng(deviceLocation.getDouble("latitude"), deviceLocation.getDouble("longitude"));
							String title = (deviceLocation.has("deviceTag") && !deviceLocation.isNull("deviceTag")? deviceLocation.getString("deviceTag") : getText(R.string.unnamed_device).toString() + " (ID: "+String.valueOf(deviceLocation.getLong("deviceId"))+")" );
							Date timestampDate = new Date(deviceLocation.getLong("time"));
							String timeString = activity.getText(R.string.time) + ": " + AppConstants.LOCATION_TIME_FORMAT.format(timestampDate);	
							Marker m = map.addMarker(new MarkerOptions().position(latLng).title(title).snippet(timeString));
							
							devicesMarkersMap.put(deviceLocation.getLong("deviceId"), m);
						}
						else{
							LatLng latLng = new LatLng(deviceLocation.getDouble("latitude"), deviceLocation.getDouble("longitude"));
							Date timestampDate = new Date(deviceLocation.getLong("time"));
							String timeString = activity.getText(R.string.time) + ": " + AppConstants.LOCATION_TIME_FORMAT.format(timestampDate);
							Marker m = devicesMarkersMap.get(deviceLocation.getLong("deviceId"));
							m.setPosition(latLng);
							m.setSnippet(timeString);
						}
					
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private class HttpGetHostDeviceLastLocationTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			SharedPreferences sharedpreferences = activity.getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);
		    String pin = sharedpreferences.getString("organization", "def");
		    NavTrackDevice device = DeviceUtil.getDeviceInfo(activity);
			return ServerUtil.meetingGetHostDeviceLastLocation(pin, device, String.valueOf(meeting.getMeetingId()));
		}
		@Override 
		protected void onPostExecute(String result){
			Log.d(LOGTAG,"onPostExecute");
			
			try{
				if(result!=null){
					JSONObject json = new JSONObject(result);
					
					if(json.has("hostDeviceLocation") && !json.isNull("hostDeviceLocation")){
						JSONObject hostDeviceLocation = json.getJSONObject("hostDeviceLocation");
						
						// Coordinates are fetched with getString and parsed with Double.valueOf. A
						// non-numeric value throws, and that round's update is skipped.
						LatLng hostDeviceLatLng = new LatLng(Double.valueOf(hostDeviceLocation.getString("latitude")), Double.valueOf(hostDeviceLocation.getString("longitude")));
						
						// If the meeting address has not been set
						if(meeting.getAddress()==null){
							Log.d(LOGTAG,"meeting location is the host device");
							// Update meeting zone location
							if(meetingZone==null){
								CircleOptions circleOptions = new CircleOptions();
						    	circleOptions.fillColor(Color.parseColor(AppConstants.MEETING_ZONE_COLOR));
						    	circleOptions.strokeColor(Color.parseColor(AppConstants.MEETING_ZONE_COLOR));
						    	circleOptions.strokeWidth(0.0f);
						    	circleOptions.radius(meeting.getRadius());
						    	circleOptions.center(hostDeviceLatLng);
						    	meetingZone = map.addCircle(circleOptions);
							}
							else{
								meetingZone.setCenter(hostDeviceLatLng);
							}
							// If the user is not the host user
							if(!meeting.getIsHost()){
								// Add a marker for the host device (meeting location)
								if(meetingMarker==null){
									meetingMarker = map.addMarker(new MarkerOptions()
					    			.position(hostDeviceLatLng)
					    			.title("Host Device"));
								}
								else{
									meetingMarker.setPosition(hostDeviceLatLng);
								}
							}
						}
						else{
							// With a fixed address, the host device gets its own marker, separate
							// from the meeting marker.
							if(hostDeviceMarker==null){
								hostDeviceMarker = map.addMarker(new MarkerOptions()
				    			.position(hostDeviceLatLng)
				    			.title("Host Device"));
							}
							else{
								hostDeviceMarker.setPosition(hostDeviceLatLng);
							}
						}
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			

		}
	}
}
