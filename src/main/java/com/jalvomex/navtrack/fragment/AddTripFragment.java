/*
 * Replays a trip on the map and reports positions to the server. onCreate picks the trip id, trip
 * and trailer, either from the stored logon record or from the intent. It chooses the points to
 * replay (stored or predefined) and starts HttpGetPathTask. That task parses the path and zones
 * and calls mapToView, which draws them, creates the marker and travelled line, and shows Start.
 * startTrip saves the trip record and chains camera animations through one callback. Each step
 * moves the marker along the current segment using the shared currIndex and step counters, and
 * each finished segment is reported with HttpCurrentLocationAsyncTask.
 */
package com.jalvomex.navtrack.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalvomex.navtrack.AlertHelper;
import com.jalvomex.navtrack.AppConstants;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.sqlite.LogonDAO;
import com.jalvomex.navtrack.sqlite.TripPointsDAO;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;
import com.jalvomex.navtrack.valueobject.NavTrackPoint;
import com.jalvomex.navtrack.valueobject.NavTrackZone;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddTripFragment extends Fragment {

	public static final String EXTRA_TRIP_ID = "com.titantech.navtrack.trip_id";
	public static final String EXTRA_USER_ID = "com.titantech.navtrack.user_id";
	public static final String LOGON_TRAILER_ID = "com.titantech.navtrack.logon_trailer_id";
	public static final String LOGON_TRIP_ID = "com.titantech.navtrack.logon_trip_id";
	private Polyline polyLine;
	private Marker marker;

	/**
	 * Default points, kept for DEMO trailers and used whenever the stored points come back empty.
	 */
	private List<NavTrackPoint> currentExample = AppConstants.PREDEFINED_TRIP;
	/**
	 * currIndex is the start point of the segment being replayed; step counts hundredths of that
	 * segment, from 0 to 99.
	 */
	private int currIndex = 0;
	private int step = 0;
	private String logonTrailer;
	private String logonTrip;
	private Long tripId;

	private GoogleMap map;
	private ImageButton continueButton;
	private ImageButton navigateButton;
	private Button startButton;
	private GoogleMap.CancelableCallback callBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logonTrailer = getActivity().getIntent().getStringExtra(LOGON_TRAILER_ID);
		logonTrip = getActivity().getIntent().getStringExtra(LOGON_TRIP_ID);
		// Falls back to 0 when the intent has no trip id.
		tripId = getActivity().getIntent().getLongExtra(EXTRA_TRIP_ID, 0);
		LogonDAO dao = new LogonDAO().getInstance(getActivity());
		// A stored trip record takes priority over the intent extras; it holds the trip id, trip
		// and trailer, and a DEMO value at index 2 keeps the predefined points.
		String[] tripInfo = dao.getTripTrailer();
		if (tripInfo != null) {
			// Long.valueOf throws NumberFormatException if the stored trip id is not numeric.
			tripId = Long.valueOf(tripInfo[0]);
			logonTrip = tripInfo[1];
			logonTrailer = tripInfo[2];
			if (!tripInfo[2].contains("DEMO")) {
				TripPointsDAO tripPointDao = new TripPointsDAO().getInstance(getActivity());
				currentExample = tripPointDao.getTripPoints();
			}
		} else {
			// In this branch the trailer comes only from the intent, so the LOGON_TRAILER_ID extra
			// has to be present.
			if (!logonTrailer.contains("DEMO")) {
				TripPointsDAO tripPointDao = new TripPointsDAO().getInstance(getActivity());
				currentExample = tripPointDao.getTripPoints();
			}
		}
		// startTrip and mapToView read index 0, so an empty stored list is replaced by the
		// predefined points.
		if (currentExample.isEmpty()) {
			currentExample = AppConstants.PREDEFINED_TRIP;
		}
		// The path is only requested when connected; offline, mapToView never runs and Start stays
		// hidden.
		if (ServerUtil.isConnected(getActivity())) {
			new HttpGetPathTask().execute(tripId.toString());
		} else {
			AlertHelper.notConnectedAlert(getActivity()).show();
		}

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_trip_map, parent, false);
		FragmentManager sfManager = getChildFragmentManager();
		SupportMapFragment smFrag = ((SupportMapFragment) sfManager.findFragmentById(R.id.map));
		map = smFrag.getMap();
		map.setMyLocationEnabled(true);

		continueButton = (ImageButton) v.findViewById(R.id.my_location);
		continueButton.setVisibility(View.GONE);
		TextView distanceRemaining = (TextView) v.findViewById(R.id.distance_remaining);
		distanceRemaining.setVisibility(View.GONE);
		navigateButton = (ImageButton) v.findViewById(R.id.navigate);
		navigateButton.setVisibility(View.GONE);

		startButton = (Button) v.findViewById(R.id.start);
		// Start is shown by mapToView, once the marker and line that the replay moves exist.
		startButton.setVisibility(View.GONE);
		startButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				startButton.setVisibility(View.GONE);
				startTrip();
			}
		});
		return v;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void startTrip() {
		LogonDAO dao = new LogonDAO().getInstance(getActivity());
		// The trip tables are cleared before the current trip is written; onCreate reads this
		// record back on a later start and prefers it over the intent.
		dao.resetTripTables();
		dao.setTripTrailer(tripId.toString(), logonTrip, logonTrailer);
		// The first target is the trip's first point, with a fixed bearing of 45 and tilt of 90
		// while keeping the current zoom.
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(currentExample.get(0).getLatitude(), currentExample.get(0).getLongitude()))
				.bearing(45)
				.tilt(90)
				.zoom(map.getCameraPosition().zoom)
				.build();
		Double lat = currentExample.get(currIndex).getLatitude();
		Double lng = currentExample.get(currIndex).getLongitude();
		// Reports the starting position, at index 0 on a first run; the arguments are trip id,
		// latitude, longitude and the current time in milliseconds.
		new HttpCurrentLocationAsyncTask().execute(tripId.toString(), lat.toString(), lng.toString(), String.valueOf(new Date().getTime()));
		// The callback passes itself to each new animation, so each finished 25 ms animation
		// triggers the next step.
		callBack = new GoogleMap.CancelableCallback() {
			@Override
			public void onFinish() {
				// Stops once the last segment is finished or the screen is left; returning without a
				// new animation ends the chain.
				if (isAdded() && currIndex < currentExample.size() - 1) {
					// Move one percent further along the current segment on each animation step
					Double lat = currentExample.get(currIndex).getLatitude() + (currentExample.get(currIndex + 1).getLatitude() - currentExample.get(currIndex).getLatitude()) * step / 100;
					// For example, a segment from (10.0, 20.0) to (10.2, 20.4) at step 25 gives
					// latitude 10.05 and longitude 20.1.
					Double lng = currentExample.get(currIndex).getLongitude() + (currentExample.get(currIndex + 1).getLongitude() - currentExample.get(currIndex).getLongitude()) * step / 100;

					LatLng currPosition = new LatLng(lat, lng);

					marker.setPosition(currPosition);

					// The changed list is handed back through setPoints; the line grows by one
					// vertex per step, about 100 per segment.
					List<LatLng> points = polyLine.getPoints();
					points.add(currPosition);
					polyLine.setPoints(points);

					CameraPosition cameraPosition = new CameraPosition.Builder()
							.target(currPosition)
							.bearing(45)
							.tilt(90)
							.zoom(map.getCameraPosition().zoom)
							.build();

					// At 25 ms per step, one segment takes at least 100 × 25 ms = 2.5 s.
					map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 25, callBack);

					step++;
					// The position reported here was computed at step 99, i.e. 99% along the
					// finished segment; the next onFinish starts exactly at the new currIndex
					// point.
					if (step == 100) {
						step = 0;
						currIndex++;
						new HttpCurrentLocationAsyncTask().execute(tripId.toString(), lat.toString(), lng.toString(), String.valueOf(new Date().getTime()));
					}
				}
			}

			@Override
			public void onCancel() {}
		};
		// The first move takes 1000 ms to reach the start point; marker and polyLine were created
		// by mapToView, which shows the start button.
		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1000, callBack);
	}

	/**
	 * Draws the path area and the zones, then places the marker and the empty travelled line at
	 * the trip's first point and shows the start button.
	 */
	private void mapToView(List<NavTrackPoint> pathGeomPoints, List<NavTrackZone> navTrackZoneArray) {

		PolygonOptions pathPolygonOptions = new PolygonOptions();
		pathPolygonOptions.fillColor(Color.parseColor("#5000FF00"));
		pathPolygonOptions.fillColor(Color.parseColor("#5000FF00"));
		// A zero stroke width leaves only the translucent fill of the path area visible.
		pathPolygonOptions.strokeWidth(0);
		for (NavTrackPoint point : pathGeomPoints) {
			pathPolygonOptions.add(new LatLng(point.getLatitude(), point.getLongitude()));
		}
		map.addPolygon(pathPolygonOptions);

		for (NavTrackZone zone : navTrackZoneArray) {
			// The zone shape string selects the drawing; a missing or other shape draws nothing
			// for that zone.
			if ("polygon".equals(zone.getZoneShape())) {
				PolygonOptions polygonOptions = new PolygonOptions();
				polygonOptions.fillColor(Color.parseColor(zone.getArgbColor()));
				polygonOptions.strokeColor(Color.parseColor(zone.getArgbColor()));
				polygonOptions.strokeWidth(0);

				for (NavTrackPoint point : zone.getZonePoints()) {
					polygonOptions.add(new LatLng(point.getLatitude(), point.getLongitude()));
				}
				map.addPolygon(polygonOptions);
			} else if ("rectangle".equals(zone.getZoneShape())) {
				PolygonOptions polygonOptions = new PolygonOptions();
				polygonOptions.fillColor(Color.parseColor(zone.getArgbColor()));
				polygonOptions.strokeColor(Color.parseColor(zone.getArgbColor()));
				polygonOptions.strokeWidth(0);

				// A rectangle comes from two opposite corners; for example, (1, 2) and (3, 4)
				// yield (1, 2), (1, 4), (3, 4), (3, 2).
				NavTrackPoint point1 = zone.getZonePoints().get(0);
				NavTrackPoint point2 = zone.getZonePoints().get(1);
				polygonOptions.add(new LatLng(point1.getLatitude(), point1.getLongitude()));
				polygonOptions.add(new LatLng(point1.getLatitude(), point2.getLongitude()));
				polygonOptions.add(new LatLng(point2.getLatitude(), point2.getLongitude()));
				polygonOptions.add(new LatLng(point2.getLatitude(), point1.getLongitude()));
				map.addPolygon(polygonOptions);
			} else if ("circle".equals(zone.getZoneShape())) {
				NavTrackPoint point1 = zone.getZonePoints().get(0);
				CircleOptions circleOptions = new CircleOptions();
				circleOptions.fillColor(Color.parseColor(zone.getArgbColor()));
				circleOptions.strokeColor(Color.parseColor(zone.getArgbColor()));
				circleOptions.strokeWidth(0);
				// Radius is in metres and comes from the first zone point; the parser sets 1000.0
				// when the JSON has none.
				circleOptions.radius(point1.getRadius());
				circleOptions.center(new LatLng(point1.getLatitude(), point1.getLongitude()));
				map.addCircle(circleOptions);

			}
		}

		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(new LatLng(currentExample.get(0).getLatitude(), currentExample.get(0).getLongitude()));
		markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.trucky_marker_48));
		marker = map.addMarker(markerOptions);

		// The travelled line starts with only the first point; each replay step appends one
		// vertex.
		polyLine = map.addPolyline(new PolylineOptions().add(new LatLng(currentExample.get(0).getLatitude(), currentExample.get(0).getLongitude()))
				.width(5)
				.color(Color.BLUE));

		// startTrip keeps this zoom level of 12 because it reads the current camera zoom.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentExample.get(0).getLatitude(), currentExample.get(0).getLongitude()), 12.0f));

		map.getUiSettings().setMyLocationButtonEnabled(false);
		// The my-location layer enabled in onCreateView is turned off, so only the replay marker
		// shows a position during the replay.
		map.setMyLocationEnabled(false);
		startButton.setVisibility(View.VISIBLE);
	}

	private class HttpGetPathTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {

			// "def" is used as the organization when none is stored.
			String organization = getActivity().
					getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS).
					getString("organization", "def");
			NavTrackDevice dInfo = DeviceUtil.getDeviceInfo(getActivity());
			// params[0] is the trip id string passed from onCreate.
			return ServerUtil.getPathFromServer(params[0], organization, dInfo);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jsonPath = new JSONObject(result);

				List<NavTrackPoint> pathGeomPoints = new ArrayList<>();
				JSONArray jsonCoordinates = jsonPath.getJSONArray("coordinates");
				for (int i = 0; i < jsonCoordinates.length(); i++) {
					// Path coordinates are read as numbers under the NavTrackPoint key constants,
					// while zone points below use literal keys and parse string values.
					NavTrackPoint point = new NavTrackPoint(jsonCoordinates.getJSONObject(i).getDouble(NavTrackPoint.JSON_LATITUDE),
							jsonCoordinates.getJSONObject(i).getDouble(NavTrackPoint.JSON_LONGITUDE));
					pathGeomPoints.add(point);
				}

				List<NavTrackZone> navTrackZoneArray = new ArrayList<>();
				JSONArray jsonZoneArray = jsonPath.getJSONArray("zones");
				for (int i = 0; i < jsonZoneArray.length(); i++) {
					NavTrackZone zone = new NavTrackZone();
					JSONObject jsonZone = jsonZoneArray.getJSONObject(i);

					// Each optional zone field is set only when present and not JSON null;
					// otherwise the zone keeps whatever value it has by default.
					if (jsonZone.has("zoneId") && !jsonZone.isNull("zoneId")) {
						zone.setZoneId(jsonZone.getLong("zoneId"));
					}
					if (jsonZone.has("pathId")
							&& !jsonZone.isNull("pathId")) {
						zone.setPathId(jsonZone.getLong("pathId"));
					}
					if (jsonZone.has("zoneType")
							&& !jsonZone.isNull("zoneType")) {
						zone.setZoneType(jsonZone.getString("zoneType"));
					}
					if (jsonZone.has("color")
							&& !jsonZone.isNull("color")) {
						zone.setColor(jsonZone.getString("color"));
					}
					if (jsonZone.has("argbColor")
							&& !jsonZone.isNull("argbColor")) {
						zone.setArgbColor(jsonZone.getString("argbColor"));
					}
					if (jsonZone.has("zoneShape")
							&& !jsonZone.isNull("zoneShape")) {
						zone.setZoneShape(jsonZone.getString("zoneShape"));
					}
					if (jsonZone.has("zonePoints")
							&& !jsonZone.isNull("zonePoints")) {
						JSONArray jsonZonePoints = jsonZone.getJSONArray("zonePoints");
						List<NavTrackPoint> zoneAreaPoints = new ArrayList<>();
						for (int j = 0; j < jsonZonePoints.length(); j++) {
							// getString also returns numeric JSON values as text, so
							// Double.valueOf accepts both quoted and plain numbers.
							Double latitude = Double.valueOf(jsonZonePoints.getJSONObject(j).getString("latitude"));
							Double longitude = Double.valueOf(jsonZonePoints.getJSONObject(j).getString("longitude"));
							Double radius;
							if (jsonZonePoints.getJSONObject(j).has("radius")
									&& !jsonZonePoints.getJSONObject(j).isNull("radius")) {
								radius = Double.valueOf(jsonZonePoints.getJSONObject(j).getString("radius"));
							} else {
								radius = 1000.0;
							}
							NavTrackPoint point = new NavTrackPoint(latitude, longitude, radius);
							zoneAreaPoints.add(point);
						}
						zone.setZonePoints(zoneAreaPoints);
					}
					navTrackZoneArray.add(zone);
				}
				// mapToView runs inside this try, so a bad colour string or a rectangle with fewer
				// than two points is only logged, and the marker and Start button are never added.
				mapToView(pathGeomPoints, navTrackZoneArray);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class HttpCurrentLocationAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {

			NavTrackDevice dInfo = DeviceUtil.getDeviceInfo(getActivity());
			String organization = getActivity().
					getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS).
					getString("organization", "def");
			// The server call takes the organization first, then trip id, latitude, longitude and
			// timestamp.
			return ServerUtil.savePoint(organization, params[0], params[1], params[2], params[3], dInfo);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// A reply that does not parse as a JSON object is logged, and the replay carries
				// on.
				JSONObject jsonObject = new JSONObject(result);
				jsonObject.has("status");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
