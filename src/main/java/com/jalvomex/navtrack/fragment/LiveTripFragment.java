/*
 * Shows one trip on a Google map: the device marker, a blue line of recorded trip points, and the
 * planned path with its zones and start and end markers. The path JSON comes from the private file
 * "pathFile" when it holds the current tripId, and otherwise from the server through
 * HttpGetPathTask, which caches it there. Starting a trip stores the trip and trailer, starts a
 * location service and sends the first point. Camera following runs as a chain of animations that
 * each refresh the map from the latest stored point; when an animation is cancelled, a background
 * thread posts a redraw every 5 seconds instead. When the stored trip is complete, unconfirmed
 * points are uploaded in batches, and redraws pause while that runs.
 */
package com.jalvomex.navtrack.fragment;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalvomex.navtrack.AlertHelper;
import com.jalvomex.navtrack.AppConstants;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.SessionManager;
import com.jalvomex.navtrack.service.LocationProcess;
import com.jalvomex.navtrack.service.LocationService;
import com.jalvomex.navtrack.sqlite.LogonDAO;
import com.jalvomex.navtrack.sqlite.TripPointsDAO;
import com.jalvomex.navtrack.valueobject.NavTrackAddress;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;
import com.jalvomex.navtrack.valueobject.NavTrackLocation;
import com.jalvomex.navtrack.valueobject.NavTrackPoint;
import com.jalvomex.navtrack.valueobject.NavTrackTrip;
import com.jalvomex.navtrack.valueobject.NavTrackZone;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveTripFragment  extends Fragment {
	
	private static final String LOGTAG = "LiveTripFragment";
	/**
	 * Keys of the launching activity's intent extras that onCreate reads.
	 */
	public final static String EXTRA_TRIP_ID = "com.titantech.navtrack.trip_id";
	public final static String LOGON_TRAILER_ID = "com.titantech.navtrack.logon_trailer_id";
	public final static String LOGON_TRIP_ID = "com.titantech.navtrack.logon_trip_id";
	public final static String EXTRA_USER_ID = "com.titantech.navtrack.user_id";
	/**
	 * Blue line of recorded trip points; each updateMap call appends the current position to it.
	 */
	private Polyline polyLine;
	/**
	 * Planned path area and its wide line, both drawn by mapToView and removed by clearMap.
	 */
	private Polygon pathPolygon;
	private Polyline pathPolyline;
	/**
	 * Zone overlays from mapToView; clearMap sets both lists to null after removing their shapes.
	 */
	private List<Polygon> polygonZones;
	private List<Circle> circleZones;
	private Marker startMarker;
	private Marker endMarker;
	/**
	 * Device marker, moved by updateMap; clearMap does not remove it.
	 */
	private Marker marker;
	private String logonTrailer;
	private String logonTrip;
	private Long tripId;
	/**
	 * Null until a position is known. animateMap and startTrip unbox both, so the start button is
	 * enabled only once lastLat is set.
	 */
	private Double lastLat;
	private Double lastLong;
	private GoogleMap map;
	private Button startButton;
	private ImageButton navigateButton;
	/**
	 * Created on the main thread in onCreate, so runnables posted from the redraw thread run
	 * updateMap on the UI thread.
	 */
	private Handler handler;
	private ImageButton continueButton;
	private TextView distanceRemaining;
	private CharSequence distRemainingString;
	private SharedPreferences sharedpreferences; 
	/**
	 * Redraw loop started by callBack.onCancel; interrupting it ends the loop.
	 */
	private Thread thread;
	private Typeface regularTF;
	/**
	 * First point of the trip; HttpSavePointTask marks it confirmed when the server confirms it.
	 */
	private Location startLocation;
	private Boolean tripInProgress = false;
	/**
	 * Exists only when no stored point was found in onCreateView; onDestroy removes it from
	 * location updates.
	 */
	private CurrentLocation currentLocation;
	/**
	 * Holds the upload task once it has started, so updateMap starts the upload at most once per
	 * fragment instance.
	 */
	AsyncTask<Void,Integer,Void> sendUnconfirmedTripPointsTask = null; 

	
	/**
	 * Rebuilds the overlays on each resume: clearMap removes the old ones, the stored trip points
	 * become a new blue line, and the path is taken from the cache file or fetched from the
	 * server.
	 */
	public void onResume() {
		Log.d(LOGTAG, "onResume");
		super.onResume();
		
		clearMap();
		
		List<NavTrackPoint> existingPoints =
				new TripPointsDAO().getInstance(getActivity()).getTripPoints();
		
		polyLine = map.addPolyline(
				new PolylineOptions()
					.width(5)
					.color(Color.BLUE));
			List<LatLng> points = new ArrayList<LatLng>();
			for(NavTrackPoint pnt : existingPoints) {
				// Points whose trip id is 0 are left out of the line.
				if(!pnt.getTripId().equals(0L))
				points.add(new LatLng(pnt.getLatitude(), pnt.getLongitude()));
			}
			polyLine.setPoints(points);
		
		// Stays false when the file is missing, unreadable or malformed, or when it belongs to
		// another trip.
		Boolean savedPath = false;
		try {
			FileInputStream path = 
					getActivity().openFileInput("pathFile");
			BufferedInputStream is = new BufferedInputStream(path);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b=0;
			while((b=is.read()) != -1) {
				bytes.write(b);
			}
			String json = new String(bytes.toByteArray());
			JSONObject obj = new JSONObject(json);
			if(obj.has("tripId")) {
				Long savedTripId = obj.getLong("tripId");
				// A cached path is used only for the current trip; a file from another trip, or
				// one with no tripId, is deleted so the path is fetched again.
				if(savedTripId.equals(tripId)) {
					List<NavTrackPoint> pathGeomPoints = getPathGeomPoints(obj);
					List<NavTrackZone> pathZones = getPathZones(obj);
					List<NavTrackPoint> pathLinePoints = getPathLinePoints(obj);
					NavTrackLocation startLocation = getStartLocation(obj);
					NavTrackLocation endLocation = getEndLocation(obj);
					mapToView(pathGeomPoints,pathZones,pathLinePoints,startLocation,endLocation);
					savedPath = true;
				}
				else {
					getActivity().deleteFile("pathFile");
				}
			}
			else {
				getActivity().deleteFile("pathFile");
			}
			bytes.close();
			path.close();
			is.close();	
		}
		catch (Exception e) {
			// A missing file lands here too, because openFileInput throws, so the first visit to a
			// trip always falls through to the server.
			savedPath = false;
		}
		
		// The path is fetched only when nothing was drawn from the cache and the device is online;
		// offline with no cache shows an alert instead.
		if(!savedPath && ServerUtil.isConnected(getActivity())) {
			new HttpGetPathTask().execute(new String[] {tripId.toString()});
		}
		else if(!savedPath) {
			AlertHelper.notConnectedAlert(getActivity()).show();
		}
		
	}
	
	/**
	 * Removes every overlay this fragment added except the device marker. It runs at the start of
	 * onResume, before the overlays are added again.
	 */
	private void clearMap() {
		Log.d(LOGTAG,"clearMap");
		if(polyLine != null)
			polyLine.remove();
		if(pathPolygon != null)
			pathPolygon.remove();
		if(pathPolyline != null)
			pathPolyline.remove();
		if(polygonZones != null) {
			for(Polygon p : polygonZones) {
				if(p != null)
					p.remove();
			}
			polygonZones = null;
		}
		if(circleZones != null) {
			for(Circle c : circleZones) {
				if(c != null)
					c.remove();
			}
			circleZones = null;
		}
		if(startMarker != null)
			startMarker.remove();
		if(endMarker != null)
			endMarker.remove();
   		
	}
	
	
	/**
	 * tripId comes from the intent, with 0 when it is absent. A stored trip trailer overrides it
	 * and marks a trip in progress (tripInProgress), which hides the start button and starts camera following
	 * at once.
	 */
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOGTAG,"onCreate");
		super.onCreate(savedInstanceState);
		logonTrailer = getActivity().getIntent().getStringExtra(LOGON_TRAILER_ID);
		logonTrip = getActivity().getIntent().getStringExtra(LOGON_TRIP_ID);
		tripId = getActivity().getIntent().getLongExtra(EXTRA_TRIP_ID,0);

		
		distRemainingString = getActivity().getText(R.string.distance_remaining);
		// Index 0 is parsed as the trip id; startTrip stores the trip id first when it calls
		// setTripTrailer.
		String[] tripTrailer = new LogonDAO().getInstance(getActivity()).getTripTrailer();

		if(tripTrailer != null) {
			tripId = Long.valueOf(tripTrailer[0]);
			tripInProgress = true;
		}
		regularTF = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf");
		handler = new Handler();
		// MODE_MULTI_PROCESS makes the preference file be reread when another process has changed
		// it, which matters for the dumping flag that updateMap checks.
		sharedpreferences = getActivity().getSharedPreferences("MyPrefs", 
	               Context.MODE_MULTI_PROCESS);
	}
	
	/**
	 * Interrupting the redraw thread ends its loop, so no more redraws are posted after the
	 * fragment is gone. A single fix still awaited is no longer wanted either.
	 */
	public void onDestroy() {
		Log.d(LOGTAG,"onDestroy");
		try {
			if(thread != null) 
				thread.interrupt();
			if(currentLocation != null)
				currentLocation.locationManager.removeUpdates(currentLocation);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
    /**
     * Inflates the layout, takes the map from the child map fragment, wires the buttons, and
     * places the device either at the last stored point or through a new CurrentLocation.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		Log.d(LOGTAG,"onCreateView");
		View v = inflater.inflate(R.layout.fragment_trip_map,parent,false);
		FragmentManager sfManager = getChildFragmentManager();
		SupportMapFragment smFrag = (SupportMapFragment)sfManager.findFragmentById(R.id.map);
		map = smFrag.getMap();
		// The start button gets a click handler only when no trip is in progress; otherwise it is
		// hidden at once.
		if(!tripInProgress) {
			startButton = (Button)v.findViewById(R.id.start);
			 startButton.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 // The button is hidden before startTrip runs, so the trip cannot be started a
					 // second time from this view.
					 startButton.setVisibility(View.GONE);
					 startTrip();
				 }
			 });
		}
		else {
			startButton = (Button)v.findViewById(R.id.start);
			startButton.setVisibility(View.GONE);
		}
		 // Hidden at first; callBack.onCancel shows it. A tap ends the 5 second redraw loop and
		 // resumes camera following.
		 continueButton = (ImageButton)v.findViewById(R.id.my_location);
		 continueButton.setVisibility(View.GONE);
		 continueButton.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 continueButton.setVisibility(View.GONE);
				 // thread is set whenever this button is visible, because onCancel shows the
				 // button and creates the thread in the same call.
				 thread.interrupt(); 
				 animateMap();
			 }
		 });
		 distanceRemaining	= (TextView)v.findViewById(R.id.distance_remaining);
		 distanceRemaining.setTypeface(regularTF);
		 distanceRemaining.setVisibility(View.GONE);
		 
		 navigateButton = (ImageButton)v.findViewById(R.id.navigate);
		 // The navigate button appears only when "tripFile" gives a destination for this trip.
		 setLinkToNav();
		 
		NavTrackPoint point  = new TripPointsDAO().getInstance(getActivity()).getLastPoint();
		if(point == null) {
		    Intent i = new Intent(getActivity(),Activity.class);
		    // The constructor asks for a single fix, which onLocationChanged receives, and draws the
		    // initial marker and line at the last known location. Start and, on a trip in progress,
		    // following wait for a location.
		    currentLocation = new CurrentLocation(PendingIntent.getActivity(getActivity(),0 , i,PendingIntent.FLAG_CANCEL_CURRENT));
		    startButton.setEnabled(lastLat != null);
			if(tripInProgress && lastLat != null) {
				animateMap();
			}
		}
		else {
			// With a stored point, the camera jumps there with no animation, the recorded line is
			// drawn, and animateMap starts following whether or not a trip is in progress.
			lastLat = point.getLatitude();
			lastLong = point.getLongitude();
			MarkerOptions markerOptions = new MarkerOptions();
		    markerOptions.position(new LatLng(point.getLatitude(),point.getLongitude()));
		    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.trucky_marker_48));
		    marker = map.addMarker(markerOptions);
		   
		    polyLine = map.addPolyline(
					new PolylineOptions()
						.width(5)
						.color(Color.BLUE));
				List<NavTrackPoint> existingPoints =
						new TripPointsDAO().getInstance(getActivity()).getTripPoints();

				List<LatLng> points = new ArrayList<LatLng>();
				for(NavTrackPoint pnt : existingPoints) {
					if(!pnt.getTripId().equals(0L))
					points.add(new LatLng(pnt.getLatitude(), pnt.getLongitude()));
				}
				
				polyLine.setPoints(points);
			
			CameraPosition cameraPosition = new CameraPosition.Builder()
		    .target(new LatLng(lastLat, lastLong ))      // Sets the center of the map to location user
		    .bearing(45)                // Sets the orientation of the camera to north-east
		    .tilt(90)                    // Sets the tilt of the camera to 90 degrees
		    .zoom(map.getMaxZoomLevel())                   // Sets the zoom
		    .build();                   // Creates a CameraPosition from the builder
			map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			animateMap();
			

		}
		return v;
	}
    
    /**
     * Shows the navigate button only when getEndLocation finds a destination. A tap opens
     * turn-by-turn navigation to that point through the "google.navigation:q=lat,lng" URI, limited
     * to the Google Maps package. HttpSavePointTask calls this again after the first point is
     * sent.
     */
    private void setLinkToNav() {
    	final NavTrackPoint endlocation = getEndLocation();
    	if(endlocation == null) {
    		navigateButton.setVisibility(View.GONE);
    	}
    	else {
    		navigateButton.setVisibility(View.VISIBLE);
    		navigateButton.setOnClickListener(new View.OnClickListener() {
    			 @Override
    			 public void onClick(View v) {
    				Intent i = new Intent(
    					    android.content.Intent.ACTION_VIEW, 
    					    Uri.parse("google.navigation:q=" + endlocation.getLatitude() 
    					    		+ "," + 
    					    		endlocation.getLongitude()));
    					i.setPackage("com.google.android.apps.maps");
    					startActivity(i);
    			 }
    		 });
    	}
    }
    
    /**
     * Reads "tripFile" and returns its destination only when the file's tripId equals the current
     * tripId and that id is not 0. It returns null on any mismatch and on any read or parse error,
     * which is logged.
     */
    private NavTrackPoint getEndLocation() {
    	NavTrackPoint endLocation = null;
		try {
			FileInputStream path = 
					getActivity().openFileInput("tripFile");
			BufferedInputStream is = new BufferedInputStream(path);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b=0;
			while((b=is.read()) != -1) {
				bytes.write(b);
			}
			String json = new String(bytes.toByteArray());
			JSONObject obj = new JSONObject(json);
			if(obj.has("tripId")) {
				// A tripId of 0 means no trip was given, so it never matches a stored file.
				if(!tripId.equals(0L)) {
					Long savedTripId = obj.getLong("tripId");
					if(savedTripId.equals(tripId)) {
						endLocation = new NavTrackPoint();
						endLocation.setLatitude(obj.getDouble(NavTrackTrip.JSON_DESTINATION_LATITUDE));
						endLocation.setLongitude(obj.getDouble(NavTrackTrip.JSON_DESTINATION_LONGITUDE));
					}
				}
			}
			bytes.close();
			path.close();
			is.close();	
			
		}
		catch (Exception e) {
			Log.e(LOGTAG,"error in getLocation: " + e.getMessage());
		}
		
		return endLocation;
    }
   
    
    /**
     * The trip tables are reset before the new trip and trailer are stored, and the session is
     * updated with the same three values. It then starts the location service chosen by the
     * session setting, sends the current position as the first point stamped with the current
     * time, and starts camera following.
     */
    private void startTrip() {
		LogonDAO dao = new LogonDAO().getInstance(getActivity());
		dao.resetTripTables();
		dao.setTripTrailer(tripId.toString(), logonTrip, logonTrailer);
		String[] logonInfo = new String[] {tripId.toString(),logonTrip,logonTrailer};
		SessionManager.updateTrip(getActivity(), logonInfo);
		// Rebuilds the options menu so it reflects the new trip state in the session.
		getActivity().invalidateOptionsMenu();
		Log.d(LOGTAG,"startTrip: logonInfo set: tripId" + logonInfo[0] + " tripId" + logonInfo[1] + 
				" trailerId" + logonInfo[2]);
		if(SessionManager.useFusedLocationProvider(getActivity())) { 
			Log.d(LOGTAG,"startTrip: starting LocationService");
			Intent intent = new Intent(getActivity(), LocationService.class);
			getActivity().startService(intent);
		}
		else {
			Log.d(LOGTAG,"startTrip: starting LocationProcess");
			Intent intent = new Intent(getActivity(), LocationProcess.class);
			getActivity().startService(intent);
		}
		// "passive" is only the provider label of this Location; its coordinates come from lastLat
		// and lastLong.
		startLocation = new Location("passive");
		startLocation.setLatitude(lastLat);
		startLocation.setLongitude(lastLong);
		Long startTime = new Date().getTime();
		startLocation.setTime(startTime);
		// The order is trip id, latitude, longitude and time in milliseconds since the epoch,
		// which HttpSavePointTask hands to savePoint as params[0] to params[3].
		new HttpSavePointTask().execute(new String[] {tripId.toString(),lastLat.toString(),lastLong.toString(),
   			    startTime.toString()});
		animateMap();
		
    }

	/**
	 * Refreshes the marker and line, then animates the camera over 1000 ms to the current position
	 * at maximum zoom. callBack.onFinish calls this again, so the camera keeps following the
	 * latest stored point until an animation is cancelled.
	 */
	private void animateMap() {
		updateMap();
		
		LatLng currPosition = new LatLng(lastLat, lastLong);
		CameraPosition cameraPosition = new CameraPosition.Builder()
	    .target(currPosition)      // Sets the center of the map to location user
	    .bearing(45)                // Sets the orientation of the camera to north-east
	    .tilt(90)                    // Sets the tilt of the camera to 90 degrees
	    .zoom(map.getMaxZoomLevel())                   // Sets the zoom
	    .build();                   // Creates a CameraPosition from the builder
		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1000, callBack);

		
	}
	
	 /**
	  * onFinish continues the follow chain. onCancel ends it, shows the continue button and starts
	  * the 5 second redraw loop.
	  */
	 private GoogleMap.CancelableCallback callBack = new GoogleMap.CancelableCallback() {
		 @Override 
		 public void onFinish() {
			 animateMap();
		 }
		 @Override
		 public void onCancel() {
			 continueButton.setVisibility(View.VISIBLE);
			 // A redraw loop left from an earlier gesture is ended before the new one replaces it.
			 if(thread != null)
				 thread.interrupt();
			 thread = new Thread(backgroundDraw);
			 thread.start();
		 }
	 };
	
	/**
	 * Does nothing while the dumping flag is set. Otherwise it starts the upload once the stored
	 * trip is complete, and refreshes the distance label, the marker and the line from the last
	 * stored point.
	 */
	private void updateMap() {
		Boolean isInDump = sharedpreferences.getBoolean("dumpingUncofirmedPoints", false);
		if(!isInDump) {
			NavTrackPoint point = new TripPointsDAO().getInstance(getActivity()).getLastPoint();
			String[] trip = new LogonDAO().getInstance(getActivity()).getTripTrailer();
			Boolean isTripComplete = new LogonDAO().getInstance(getActivity()).isCurrentTripComplete();
			// The upload starts only while the field is still null, so it starts at most once per
			// fragment instance.
			if(isTripComplete && sendUnconfirmedTripPointsTask == null) 
				sendUnconfirmedTripPointsTask = new SendUnconfirmedTripPointsTask().execute();
			// For a trip that was in progress when the fragment was created, redraws stop once its
			// stored trailer is gone. Before any trip starts, the marker still moves.
			if(!tripInProgress || trip  != null) 
			{	
				if(point != null) {
					
					lastLat = point.getLatitude();
					lastLong = point.getLongitude();
					// The label is shown only for a positive distance; null or 0 hides it. A
					// distance of 12.5 shows as the distance_remaining text followed by ": 12.5
					// KM".
					if(point.getDistanceRemaining() != null && point.getDistanceRemaining() > 0) {
						distanceRemaining.setVisibility(View.VISIBLE);
						CharSequence dist = distRemainingString + ": " + point.getDistanceRemaining() + " KM";
						distanceRemaining.setText(dist);
				 	}
					
					else {
						distanceRemaining.setVisibility(View.GONE);
					}
				}
				LatLng location = new LatLng(lastLat, lastLong);
				marker.setPosition(location);
				// The position is appended on every call, even when it has not changed, so the
				// line gains one vertex per redraw.
				List<LatLng> points = polyLine.getPoints();
				points.add(location);
				polyLine.setPoints(points);
			}
		}
	}
	
	
	
	 /**
	  * Sleeps 5 seconds, then posts a redraw, until interrupted. An interrupt that arrives outside
	  * sleep sets the thread's flag, so the next sleep throws at once and the loop returns.
	  */
	 private Runnable backgroundDraw = new Runnable() {
	     @Override
	     public void run() {
	     	while(true) {
	     		try {
		     		Thread.sleep(5000);
		         	handler.post(draw);
	     		}
	     		catch(InterruptedException e) {
	     			return;
	     		}
	     	}
	     }
	};
		
	/**
	 * Posted through handler, so updateMap touches the views and map on the main thread.
	 */
	private Runnable draw = new Runnable() {
	     public void run() {
	    	 updateMap();
	     }
	};
	
	public void mapToView(
			List<NavTrackPoint> pathGeomPoints,
			List<NavTrackZone> pathZones,
			List<NavTrackPoint> pathLinePoints,
			NavTrackLocation startLocation,
			NavTrackLocation endLocation) {
		
	        PolygonOptions pathPolygonOptions = new PolygonOptions();
			pathPolygonOptions.fillColor(Color.parseColor("#5000FF00"));
			pathPolygonOptions.fillColor(Color.parseColor("#5000FF00"));
			pathPolygonOptions.strokeWidth(0);
			for(NavTrackPoint point : pathGeomPoints) {
				pathPolygonOptions.add(new LatLng(point.getLatitude(),point.getLongitude()));
			}
			
			pathPolygon = map.addPolygon(pathPolygonOptions);
			
			PolylineOptions pathPolylineOpts = new PolylineOptions();
			pathPolylineOpts.color(Color.parseColor("#50008000"));
			pathPolylineOpts.width(80);
			for(NavTrackPoint point : pathLinePoints) {
				pathPolylineOpts.add(new LatLng(point.getLatitude(),point.getLongitude()));
			}
			pathPolyline = map.addPolyline(pathPolylineOpts);
			polygonZones = new ArrayList<Polygon>();
			circleZones = new ArrayList<Circle>();
			for(NavTrackZone zone : pathZones) {
				if("polygon".equals(zone.getZoneShape())) {
					PolygonOptions polygonOptions = new PolygonOptions();
					// Color.parseColor takes "#RRGGBB" or "#AARRGGBB" and throws
					// IllegalArgumentException for other text.
					polygonOptions.fillColor(Color.parseColor(zone.getArgbColor()));
					polygonOptions.strokeColor(Color.parseColor(zone.getArgbColor()));
					polygonOptions.strokeWidth(0);
					for(NavTrackPoint point : zone.getZonePoints()) {
						polygonOptions.add(new LatLng(point.getLatitude(),point.getLongitude()));
					}
					Polygon polygon = map.addPolygon(polygonOptions);
					polygonZones.add(polygon);
				}
				else if("rectangle".equals(zone.getZoneShape())) {
					PolygonOptions polygonOptions = new PolygonOptions();
					polygonOptions.fillColor(Color.parseColor(zone.getArgbColor()));
					polygonOptions.strokeColor(Color.parseColor(zone.getArgbColor()));
					polygonOptions.strokeWidth(0);
					// A rectangle has two opposite corners, and the other two corners come from
					// mixing their coordinates. Corners (10,20) and (11,22) give (10,20), (10,22),
					// (11,22) and (11,20).
					NavTrackPoint point1 = zone.getZonePoints().get(0);
					NavTrackPoint point2 = zone.getZonePoints().get(1);
					polygonOptions.add(new LatLng(point1.getLatitude(),point1.getLongitude()));
					polygonOptions.add(new LatLng(point1.getLatitude(),point2.getLongitude()));
					polygonOptions.add(new LatLng(point2.getLatitude(),point2.getLongitude()));
					polygonOptions.add(new LatLng(point2.getLatitude(),point1.getLongitude()));
					Polygon polygon = map.addPolygon(polygonOptions);
					polygonZones.add(polygon);
				}
				else if("circle".equals(zone.getZoneShape())) {
					// A circle uses its first point as the center and that point's radius, which
					// the map reads in meters; getPathZones sets 1000.0 when the radius is
					// missing.
					NavTrackPoint point = zone.getZonePoints().get(0);
					CircleOptions circleOptions = new CircleOptions();
					circleOptions.fillColor(Color.parseColor(zone.getArgbColor()));
					circleOptions.strokeColor(Color.parseColor(zone.getArgbColor()));
					circleOptions.strokeWidth(0);
					circleOptions.radius(point.getRadius());
					circleOptions.center(new LatLng(point.getLatitude(),point.getLongitude()));
					Circle circle = map.addCircle(circleOptions);
					circleZones.add(circle);
				}	
			}
			
			// The snippet reads "line1,city,region postal"; getLocation sets a missing region or
			// postal code to "".
			MarkerOptions startLocationMarker = new MarkerOptions()
				.position(new LatLng(startLocation.getAddress().getLatitude(),startLocation.getAddress().getLongitude()))
				.title(startLocation.getLocationName())
				.snippet(startLocation.getAddress().getAddressLine1()
						+ ","
						+ startLocation.getAddress().getCity()
						+ ","
						+ startLocation.getAddress().getRegion()
						+ " "
						+ startLocation.getAddress().getPostalCode())
				.icon(BitmapDescriptorFactory.fromResource(
						NavTrackLocation.markersMap.get(
								startLocation.getLocationType())));
			startMarker = map.addMarker(startLocationMarker);

			MarkerOptions endLocationMarker = new MarkerOptions()
				.position(new LatLng(endLocation.getAddress().getLatitude(),endLocation.getAddress().getLongitude()))
				.title(endLocation.getLocationName())
				.snippet(endLocation.getAddress().getAddressLine1()
						+ ","
						+ endLocation.getAddress().getCity()
						+ ","
						+ endLocation.getAddress().getRegion()
						+ " "
						+ endLocation.getAddress().getPostalCode())
				.icon(BitmapDescriptorFactory.fromResource(
						NavTrackLocation.markersMap.get(
								endLocation.getLocationType())));
			endMarker = map.addMarker(endLocationMarker);
		
	}
	
	/**
	 * Each zone field is optional, and a missing or null field stays unset on the zone. Point
	 * coordinates are read as strings and parsed, so both numbers and numeric strings are
	 * accepted.
	 */
	private List<NavTrackZone> getPathZones(JSONObject jsonPath) throws JSONException {
		
		List<NavTrackZone> pathZones = new ArrayList<NavTrackZone>();
		JSONArray jsonZones = jsonPath.getJSONArray("zones");
		for(int i=0; i<jsonZones.length(); i++) {
			NavTrackZone zone = new NavTrackZone();
			JSONObject jsonZone = jsonZones.getJSONObject(i);
			if(jsonZone.has("zoneId") && !jsonZone.isNull("zoneId")) {
				zone.setZoneId(jsonZone.getLong("zoneId"));
			}
			if(jsonZone.has("pathId") && !jsonZone.isNull("pathId")) {
				zone.setPathId(jsonZone.getLong("pathId"));
			}
			if(jsonZone.has("zoneType") && !jsonZone.isNull("zoneType")) {
				zone.setZoneType(jsonZone.getString("zoneType"));
			}
			if(jsonZone.has("color") && !jsonZone.isNull("color")) {
				zone.setColor(jsonZone.getString("color"));
			}
			if(jsonZone.has("argbColor") && !jsonZone.isNull("argbColor")) {
				zone.setArgbColor(jsonZone.getString("argbColor"));
			}
			if(jsonZone.has("zoneShape") && !jsonZone.isNull("zoneShape")) {
				zone.setZoneShape(jsonZone.getString("zoneShape"));
			}
			if(jsonZone.has("zonePoints") && !jsonZone.isNull("zonePoints")) {
				JSONArray jsonZonePoints = jsonZone.getJSONArray("zonePoints");
				List<NavTrackPoint> zonePoints = new ArrayList<NavTrackPoint>();
				for(int j=0; j<jsonZonePoints.length(); j++) {
					Double latitude = Double.valueOf(jsonZonePoints.getJSONObject(j).getString("latitude"));
					Double longitude = Double.valueOf(jsonZonePoints.getJSONObject(j).getString("longitude"));
					Double radius;
					if(jsonZonePoints.getJSONObject(j).has("radius") && !jsonZonePoints.getJSONObject(j).isNull("radius")) {
							radius = Double.valueOf(jsonZonePoints.getJSONObject(j).getString("radius"));
					}
					else {
						// Default radius for zone points that give none; only circle zones use a
						// radius.
						radius = 1000.0;
					}
					zonePoints.add(new NavTrackPoint(latitude,longitude,radius));
				}
				zone.setZonePoints(zonePoints);
			}
			pathZones.add(zone);
		}
		return pathZones;
	}
	
	/**
	 * Outline of the path area, read from the "coordinates" array; a missing array throws
	 * JSONException.
	 */
	private List<NavTrackPoint> getPathGeomPoints(JSONObject jsonPath) throws JSONException {
		List<NavTrackPoint> pathGeomPoints = new ArrayList<NavTrackPoint>();
		JSONArray jsonCoordinates = jsonPath.getJSONArray("coordinates"); 
				
		for(int i=0; i< jsonCoordinates.length(); i++) {
			NavTrackPoint point = new NavTrackPoint(
					Double.valueOf(
							jsonCoordinates.getJSONObject(i).getDouble(
									NavTrackPoint.JSON_LATITUDE)),
									Double.valueOf(
											jsonCoordinates.getJSONObject(i).getDouble(
													NavTrackPoint.JSON_LONGITUDE)));
			pathGeomPoints.add(point);
		}
		return pathGeomPoints;
	}
	
	/**
	 * Points of the wide path line, read from the "pathLineCoords" array.
	 */
	private List<NavTrackPoint> getPathLinePoints(JSONObject jsonPath) throws JSONException {
		List<NavTrackPoint> pathGeomPoints = new ArrayList<NavTrackPoint>();
		JSONArray jsonCoordinates = jsonPath.getJSONArray("pathLineCoords"); 
				
		for(int i=0; i< jsonCoordinates.length(); i++) {
			NavTrackPoint point = new NavTrackPoint(
					Double.valueOf(
							jsonCoordinates.getJSONObject(i).getDouble(
									NavTrackPoint.JSON_LATITUDE)),
									Double.valueOf(
											jsonCoordinates.getJSONObject(i).getDouble(
													NavTrackPoint.JSON_LONGITUDE)));
			pathGeomPoints.add(point);
		}
		return pathGeomPoints;
	}
	
	/**
	 * Reads the end location from the path JSON, unlike the no-argument getEndLocation, which
	 * reads the destination from "tripFile".
	 */
	private NavTrackLocation getEndLocation(JSONObject json) throws JSONException {
		JSONObject jsonEndLocation = json.getJSONObject("endLocation");
		return getLocation(jsonEndLocation);
			
	}
	
	private NavTrackLocation getStartLocation(JSONObject json) throws JSONException {
		JSONObject jsonStartLocation = json.getJSONObject("startLocation");
		return getLocation(jsonStartLocation);
	}
	
	private NavTrackLocation getLocation(JSONObject json) throws JSONException {
		
		NavTrackLocation location = new NavTrackLocation();
		location.setLocationName(json.getString(NavTrackLocation.JSON_LOCATION_NAME));
		location.setLocationType(json.getString(NavTrackLocation.JSON_LOCATION_TYPE));
		NavTrackAddress address = new NavTrackAddress();
		address.setAddressLine1(json.getString(NavTrackAddress.JSON_ADDRESS_LINE_1));
		address.setCity(json.getString(NavTrackAddress.JSON_CITY));
		if (json.has(NavTrackAddress.JSON_REGION) && !
				json.isNull(NavTrackAddress.JSON_REGION)) {
			address.setRegion(json.getString(NavTrackAddress.JSON_REGION));
		} else {
			address.setRegion("");
		}
		if (json.has(NavTrackAddress.JSON_POSTAL_CODE) && !
				json.isNull(NavTrackAddress.JSON_POSTAL_CODE)) {
			address.setPostalCode(json.getString(NavTrackAddress.JSON_POSTAL_CODE));
		} else {
			address.setPostalCode("");
		}
		address.setLatitude(json.getDouble(NavTrackAddress.JSON_LATITUDE));
		address.setLongitude(json.getDouble(NavTrackAddress.JSON_LONGITUDE));
		
		location.setAddress(address);
		
		return location;
	}
	
		
	/**
	 * Shows a progress dialog the user cannot cancel, sets the dumping flag, sends the unconfirmed
	 * points in batches, then clears the flag and shows the trip completed alert.
	 */
	private class SendUnconfirmedTripPointsTask extends AsyncTask<Void,Integer,Void> {
		private TripPointsDAO tripPointsDAO;
		/**
		 * Created together with the task, which updateMap builds on the UI thread.
		 */
		private ProgressDialog progressDialog =  new ProgressDialog(getActivity());
		/**
		 * Count taken before the first batch and kept as the fixed base for progress.
		 */
		private Long totalUnconfirmedPoints = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setTitle(getActivity().getText(R.string.sending_points));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// While this flag is set, updateMap skips its redraws.
			SessionManager.setDumpingUnconfirmedPoints(getActivity().getApplicationContext());
			recursePoints();
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progressDialog.setProgress(values[0]);
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			SessionManager.removeDumpingUnconfirmedPoints(getActivity());
			progressDialog.dismiss();
			AlertHelper.tripCompleted(getActivity()).show();
		}
		
		/**
		 * Sends one batch per call and calls itself again from the finally block while the server
		 * confirmed the batch and more than 100 points remained before it. A batch is the last one
		 * when 100 or fewer remain. For example, 250 points are sent as batches with 250, 150 and
		 * 50 remaining. A batch that is not confirmed ends the sending; its points stay unconfirmed.
		 */
		private void recursePoints() {
			tripPointsDAO = new TripPointsDAO().getInstance(getActivity());
			// The trip id comes from the shared preference "tripId", which falls back to "def"
			// when missing.
			String tripId = getActivity().getSharedPreferences("MyPrefs",Context.MODE_MULTI_PROCESS).getString("tripId", "def");
			Long remainingNumOfPoints = tripPointsDAO.getNumberOfUnconfirmedTripPoints(true);
			if(totalUnconfirmedPoints == null) 
				totalUnconfirmedPoints = remainingNumOfPoints;
			List<NavTrackPoint> unconfirmedPoints = tripPointsDAO.getUnconfirmedTripPoints(true);
			Boolean isLastBatch = false;
			Boolean isConfirmed = false;
			if(remainingNumOfPoints <= Integer.valueOf(AppConstants.TRIP_POINT_CHUNK_NUMBER).intValue())
				isLastBatch = true;
			Log.d("SendUnconfirmedTripPointsTask","total unconfirmed points: " + totalUnconfirmedPoints.toString());
			Log.d("SendUnconfirmedTripPointsTask","points remaining: " + remainingNumOfPoints.toString());
			Log.d("SendUnconfirmedTripPointsTask","sending " + unconfirmedPoints.size() + " points to server");
			try {
				NavTrackDevice device = DeviceUtil.getDeviceInfo(getActivity());
				String result = ServerUtil.saveUnconfirmedTripPoints(tripId,
						getTripPointsJson(unconfirmedPoints).toString(),device,isLastBatch);
				JSONObject json = new JSONObject(result);
				if(json.has("confirmed") && 
						json.getBoolean("confirmed")) {
					// Only a reply with "confirmed" true marks points up to the last point of the
					// batch as confirmed and lets the next batch be sent.
					tripPointsDAO.confirmChunkOfTripPoints(
							unconfirmedPoints.get(unconfirmedPoints.size()-1),true);
					// Progress uses the count before this batch. With 250 points in total, batches
					// that start with 250, 150 and 50 remaining report 0, 40 and 80.
					Integer progress = (int)
							(((totalUnconfirmedPoints.doubleValue() - 
							remainingNumOfPoints.doubleValue())
							/totalUnconfirmedPoints.doubleValue())*100);
					publishProgress(progress);
					isConfirmed = true;
					Log.d("SendUnconfirmedTripPointsTask","confirmed");
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally {
				// The DAO is closed after every batch, before the next call, and each call fetches
				// the DAO again.
				tripPointsDAO.baseDAO.close();	
				// A cancelled task gets no onPostExecute call from AsyncTask, so the dumping flag
				// is cleared here.
				if(isCancelled()) {
					SessionManager.removeDumpingUnconfirmedPoints(getActivity());
				}
				else if(isConfirmed && remainingNumOfPoints > Integer.valueOf(AppConstants.TRIP_POINT_CHUNK_NUMBER).intValue()) {
					recursePoints();
				}
			}
		}
		
		/**
		 * Latitude and longitude are sent as strings, and the date as stored on the point.
		 */
		private JSONArray getTripPointsJson(List<NavTrackPoint> points) 
				throws JSONException {
			JSONArray result = new JSONArray();
			for(NavTrackPoint point : points) {
	    		JSONObject obj = new JSONObject();
	    		obj.put(NavTrackPoint.JSON_LATITUDE, point.getLatitude().toString());
				obj.put(NavTrackPoint.JSON_LONGITUDE, point.getLongitude().toString());
				obj.put(NavTrackPoint.JSON_DATE, point.getDate());
				result.put(obj);
	    	}
			return result;
		}
	}
	
	
	/**
	 * Sends the first trip point with the organization pin and the device info. On a "confirmed"
	 * reply the point is marked confirmed. The navigate link is then refreshed, but only when the
	 * reply parsed. A null or malformed reply throws, and the error is printed.
	 */
	private class HttpSavePointTask extends AsyncTask<String,Void,String> {
		@Override
		protected String doInBackground(String... params) {
			NavTrackDevice device = DeviceUtil.getDeviceInfo(getActivity());
			// Organization pin from preferences, falling back to "def".
			String pin = getActivity().getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS).getString("organization", "def");
			return ServerUtil.savePoint(pin,params[0],params[1],params[2],params[3], device);
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject obj = new JSONObject(result);
				if(obj.has("confirmed") && 
						obj.getBoolean("confirmed")) {
					new TripPointsDAO().getInstance(getActivity()).confirmTripPoint(
							new NavTrackPoint(startLocation));
				}
				setLinkToNav();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The constructor asks for one update, which onLocationChanged receives, and draws the last
	 * known location. Of GPS, network and passive, in that order, only the first enabled
	 * provider is asked.
	 */
	private class CurrentLocation extends Service implements LocationListener {

	    private boolean isGPSEnabled = false;

	    private boolean isNetworkEnabled = false;
	    
	    private boolean isPassiveEnabled = false;

	    /**
	     * Kept so onDestroy can remove this listener.
	     */
	    protected LocationManager locationManager;
	    
		public CurrentLocation(PendingIntent pendingIntent) {

	        try {
	            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

	            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

	            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	            
	            isPassiveEnabled  = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);

	            // When no provider is enabled, no update is requested, but the last known location
	            // is still tried.
	            if (isGPSEnabled || isNetworkEnabled || isPassiveEnabled) {
	            
	                if (isGPSEnabled) {
	                    locationManager.requestSingleUpdate(
	                    		LocationManager.GPS_PROVIDER,
	                            this, null);
	                }

	                if (isNetworkEnabled && !isGPSEnabled) {

	                    locationManager.requestSingleUpdate(
	                    		LocationManager.NETWORK_PROVIDER,
	                            this, null);
	                }
	                
	                if (isPassiveEnabled && !isNetworkEnabled && !isGPSEnabled) {

	                    locationManager.requestSingleUpdate(
	                    		LocationManager.PASSIVE_PROVIDER,
	                            this, null);
	                }
	                
	            }
	            // getBestProvider with true picks only enabled providers. When there is no last
	            // known location, reading it throws, the catch skips the drawing, and lastLat
	            // stays null.
	            Criteria criteria = new Criteria();
	            Location location = locationManager.getLastKnownLocation(locationManager.
	            		getBestProvider(criteria, true));
	            lastLat = location.getLatitude();
	            lastLong = location.getLongitude();
	            CameraPosition cameraPosition = new CameraPosition.Builder()
			    .target(new LatLng(location.getLatitude(), location.getLongitude() ))      // Sets the center of the map to location user
			    .bearing(45)                // Sets the orientation of the camera to north-east
			    .tilt(90)                    // Sets the tilt of the camera to 90 degrees
			    .zoom(map.getMaxZoomLevel())                   // Sets the zoom
			    .build();                   // Creates a CameraPosition from the builder
				MarkerOptions markerOptions = new MarkerOptions();
	            markerOptions.position(new LatLng(location.getLatitude(),location.getLongitude()));
	            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.trucky_marker_48));
	            marker = map.addMarker(markerOptions);
				map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1000, null);
				polyLine = map.addPolyline(
						new PolylineOptions()
				.add(new LatLng(lastLat, lastLong))
				.width(5)
				.color(Color.BLUE));
	            
	            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLat,lastLong),12.0f));
	            
	            
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    @Override
	    public void onLocationChanged(Location location) {
	    	// Following starts here on a trip in progress that had no location before this fix.
	    	Boolean follow = tripInProgress && lastLat == null;
	    	lastLat = location.getLatitude();
            lastLong = location.getLongitude();
            CameraPosition cameraPosition = new CameraPosition.Builder()
		    .target(new LatLng(location.getLatitude(), location.getLongitude() ))      // Sets the center of the map to location user
		    .bearing(45)                // Sets the orientation of the camera to north-east
		    .tilt(90)                    // Sets the tilt of the camera to 90 degrees
		    .zoom(map.getMaxZoomLevel())                   // Sets the zoom
		    .build();                   // Creates a CameraPosition from the builder
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(location.getLatitude(),location.getLongitude()));
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.trucky_marker_48));
            // The marker drawn at the last known location is replaced by this one.
            if(marker != null)
            	marker.remove();
            marker = map.addMarker(markerOptions);
			map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1000, null);
			polyLine = map.addPolyline(
				new PolylineOptions()
		.add(new LatLng(lastLat, lastLong))
		.width(5)
		.color(Color.BLUE));
			
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLat,lastLong),12.0f));
			// A position is now known, so startTrip can unbox lastLat and lastLong.
			startButton.setEnabled(true);
			if(follow) {
				animateMap();
			}
	    	
	    }
	    
		@Override
		public void onProviderDisabled(String provider) {
		}
		@Override
		public void onProviderEnabled(String provider) {
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

	}
	
	/**
	 * Fetches the planned path for the trip id in params[0], using the organization pin and the
	 * device info.
	 */
	private class HttpGetPathTask extends AsyncTask<String,Void,String> {
		@Override
		protected String doInBackground(String... params) {
			String pin = getActivity().getSharedPreferences("MyPrefs",
    		            Context.MODE_MULTI_PROCESS).getString("organization", "def");
			NavTrackDevice device = DeviceUtil.getDeviceInfo(getActivity());
			return ServerUtil.getPathFromServer(params[0],pin,device);
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
				// The reply is parsed before it is cached, so text that is not valid JSON is never
				// written to "pathFile". onResume later uses the file only when it contains the
				// current tripId.
				JSONObject jsonPath = new JSONObject(result); 
				
				if(result != null && !result.isEmpty()) {
			    	FileOutputStream fos = 
			        		getActivity().openFileOutput("pathFile", Context.MODE_PRIVATE);
			    	fos.write(result.getBytes());
			    	fos.close();
				}

				List<NavTrackPoint> pathGeomPoints = getPathGeomPoints(jsonPath);
				List<NavTrackZone> pathZones = getPathZones(jsonPath);
				List<NavTrackPoint> pathLinePoints = getPathLinePoints(jsonPath);
				NavTrackLocation startLocation = getStartLocation(jsonPath);
				NavTrackLocation endLocation = getEndLocation(jsonPath);
				mapToView(pathGeomPoints, pathZones, pathLinePoints, startLocation, endLocation);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
