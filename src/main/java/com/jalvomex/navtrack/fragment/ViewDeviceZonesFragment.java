/*
 * Shows a device's geographic zones on a map, along with a marker for the device's latest
 * position. Zones arrive as JSON from one of two sources: the server, through
 * HttpGetDeviceZonesTask, or the private file "zoneFile", which is read only when the intent marks
 * the activity as a device and which the task rewrites whenever a download returns non-empty text.
 * Both paths go through getZones, which turns the JSON into NavTrackZone objects, and then
 * mapToView, which clears the map, places the marker through updateMap and draws each polygon,
 * rectangle or circle. The map field must be set in onCreateView before any drawing, and the
 * marker field is shared between updateMap and the camera callback.
 */
package com.jalvomex.navtrack.fragment;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.jalvomex.navtrack.AlertHelper;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.sqlite.TripPointsDAO;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;
import com.jalvomex.navtrack.valueobject.NavTrackPoint;
import com.jalvomex.navtrack.valueobject.NavTrackZone;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewDeviceZonesFragment extends Fragment {
	/**
	 * Set by loadMap during onCreateView; every drawing method below uses it without a null check.
	 */
	private GoogleMap map;
	/**
	 * Latitude and longitude of the marker, refreshed on each updateMap call from the stored trip
	 * point or from a provider's last known location.
	 */
	private Double lastLat;
	private Double lastLong;
	/**
	 * Most recently added marker; the camera callback removes it before updateMap adds the next
	 * one, so that chain keeps a single marker on the map.
	 */
	private Marker marker = null;
	
	/**
	 * Drops a marker at the last stored trip point, or at a provider's last known location when
	 * none is stored, then animates the camera there. When no provider is enabled or it has no
	 * last known location, the marker falls back to (0.0, 0.0).
	 */
	private void updateMap() {
		NavTrackPoint lastPoint = new TripPointsDAO().getInstance(
				ViewDeviceZonesFragment.this.getActivity()).getLastPoint();
		LatLng loc;
		if (lastPoint != null) {
			loc = new LatLng(lastPoint.getLatitude(), lastPoint.getLongitude());
			lastLat = lastPoint.getLatitude();
			lastLong = lastPoint.getLongitude();

		} else {
			LocationManager locManager = (LocationManager) getActivity()
					.getSystemService(Context.LOCATION_SERVICE);
			Boolean isGPSEnabled = locManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			Boolean isNetworkEnabled = locManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			Boolean isPassiveEnabled = locManager
					.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);

			if ((!isGPSEnabled) && (!isNetworkEnabled) && (!isPassiveEnabled)) {
				lastLat = 0.0;
				lastLong = 0.0;
				loc = new LatLng(lastLat, lastLong);
			} else {
				// Providers are tried in the order GPS, network, passive, and only the first
				// enabled one is read. getLastKnownLocation may return null even for an enabled
				// provider, e.g. after a reboot; the marker then falls back to (0.0, 0.0) too.
				if (isGPSEnabled) {
					Location gpsLoc = locManager
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					loc = gpsLoc == null ? new LatLng(0.0, 0.0) : new LatLng(gpsLoc.getLatitude(), gpsLoc
							.getLongitude());
				} else if (isNetworkEnabled) {
					Location netLoc = locManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					loc = netLoc == null ? new LatLng(0.0, 0.0) : new LatLng(netLoc.getLatitude(), netLoc
							.getLongitude());
				} else {
					Location passLoc = locManager
							.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
					loc = passLoc == null ? new LatLng(0.0, 0.0) : new LatLng(passLoc.getLatitude(), passLoc
							.getLongitude());
				}
				lastLat = loc.latitude;
				lastLong = loc.longitude;
			}
		}

		MarkerOptions options = new MarkerOptions();
		options.position(new LatLng(lastLat, lastLong));
		options.icon(BitmapDescriptorFactory
				.fromResource(R.drawable.trucky_marker_48));

		marker = map.addMarker(options);
		marker.setPosition(loc);

		// A bearing of 45 degrees, a tilt of 90 and the map's maximum zoom give a close, angled
		// view centered on the marker.
		CameraPosition cameraPosition = new CameraPosition.Builder().target(loc)
				.bearing(45).tilt(90).zoom(map.getMaxZoomLevel()).build();

		// The 1000 ms animation reports to callBack, whose onFinish calls updateMap again, so once
		// started the marker is redrawn and the camera re-animated about every second, each time
		// from the latest stored point.
		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),
				1000, callBack);
	}
	/**
	 * Warns as soon as the fragment is created; onResume checks connectivity again before it
	 * fetches.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!ServerUtil.isConnected(this.getActivity()))
			AlertHelper.notConnectedAlert(ViewDeviceZonesFragment.this.getActivity()).show();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		// Reuses the trip map layout, so its navigation controls are hidden and only the map is
		// used here.
		View v = inflater.inflate(R.layout.fragment_trip_map, parent, false);
		((ImageButton) v.findViewById(R.id.my_location)).setVisibility(View.GONE);
		((TextView) v.findViewById(R.id.distance_remaining)).setVisibility(View.GONE);
		((ImageButton) v.findViewById(R.id.navigate)).setVisibility(View.GONE);
		((Button) v.findViewById(R.id.start)).setVisibility(View.GONE);
		// Must run before onResume, because mapToView and updateMap need map to be set.
		loadMap();
		return v;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Stays false unless the cached zones were read and drawn without error; it suppresses the
		// offline alert when the cache already gave the user something to see.
		Boolean fileLoaded = false;
		if(this.getActivity().getIntent().getBooleanExtra("com.titantech.navtrack.isDevice", false)){
			try {
			
			// Only devices keep a cache: the file is read byte by byte into memory and decoded
			// with the platform default charset before parsing.
			FileInputStream in = this.getActivity().openFileInput("zoneFile");
			BufferedInputStream bis = new BufferedInputStream(in);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			for (int result = bis.read(); result != -1; result = bis.read()) {
			     buf.write((byte) result);
			}
			String strFile = new String(buf.toByteArray());
			JSONObject obj = new JSONObject(strFile);
			List<NavTrackZone> pathZones = getZones(obj);
			this.mapToView(pathZones);
			buf.close();
			in.close();
			bis.close();
			fileLoaded = true;
			}
			catch(Exception e){
				// Any failure, such as a missing file, bad JSON or a drawing error, deletes the
				// cache so the same file is not read again.
				fileLoaded = false;
				this.getActivity().deleteFile("zoneFile");
			}
		}
		// A live fetch runs whenever the device is online, even after the cache was drawn, and its
		// result redraws the map; offline, the alert appears only when nothing came from the
		// cache.
		if (ServerUtil.isConnected(this.getActivity()))
			new HttpGetDeviceZonesTask().execute();
		else if(!fileLoaded)
			AlertHelper.notConnectedAlert(ViewDeviceZonesFragment.this.getActivity()).show();
	}
	/**
	 * onFinish chains a new marker and animation after each one ends; onCancel does nothing, so an
	 * animation stopped by another camera move ends the chain.
	 */
	private GoogleMap.CancelableCallback callBack = new GoogleMap.CancelableCallback() {

		@Override
		public void onFinish() {
			if (marker != null)
				marker.remove();
			updateMap();
		}

		@Override
		public void onCancel() {

		}
	};

	private void loadMap() {
		SupportMapFragment smFrag = (SupportMapFragment) getChildFragmentManager()
				.findFragmentById(R.id.map);
		map = smFrag.getMap();
	}
	/**
	 * Clears all markers and shapes first, so each call replaces what an earlier call drew; it
	 * then re-places the marker and adds one shape per zone. Zones whose shape is anything other
	 * than polygon, rectangle or circle, or that have no shape, are skipped.
	 */
	public void mapToView(List<NavTrackZone> pathZones) {
		map.clear();
		updateMap();
		for (NavTrackZone zone : pathZones) {
			if ("polygon".equals(zone.getZoneShape())) {
				PolygonOptions options = new PolygonOptions();
				// argbColor goes to Color.parseColor, which takes forms such as "#RRGGBB" or
				// "#AARRGGBB"; fill and stroke share the color, and a width of 0 draws no visible
				// outline.
				options.fillColor(Color.parseColor(zone.getArgbColor()));
				options.strokeColor(Color.parseColor(zone.getArgbColor()));
				options.strokeWidth(0);

				for (NavTrackPoint point : zone.getZonePoints()) {
					options.add(new LatLng(point.getLatitude(), point
							.getLongitude()));
				}
				map.addPolygon(options);
			} else if ("rectangle".equals(zone.getZoneShape())) {
				PolygonOptions options = new PolygonOptions();
				options.fillColor(Color.parseColor(zone.getArgbColor()));
				options.strokeColor(Color.parseColor(zone.getArgbColor()));
				options.strokeWidth(0);
				// A rectangle uses only its first two points as opposite corners and builds the
				// other two; e.g. topLeft (10, 20) and bottomRight (5, 25) give corners (10, 20),
				// (10, 25), (5, 25), (5, 20), in order around the edge.
				NavTrackPoint topLeft = zone.getZonePoints().get(0);
				NavTrackPoint bottomRight = zone.getZonePoints().get(1);

				options.add(new LatLng(topLeft.getLatitude(), topLeft
						.getLongitude()));
				options.add(new LatLng(topLeft.getLatitude(), bottomRight
						.getLongitude()));
				options.add(new LatLng(bottomRight.getLatitude(), bottomRight
						.getLongitude()));
				options.add(new LatLng(bottomRight.getLatitude(), topLeft
						.getLongitude()));
				map.addPolygon(options);

			} else if ("circle".equals(zone.getZoneShape())) {
				// A circle uses its first point as the center; the radius comes from getZones,
				// which puts 1000.0 where the JSON gives none, and CircleOptions reads it in
				// meters.
				NavTrackPoint center = zone.getZonePoints().get(0);
				CircleOptions options = new CircleOptions();
				options.fillColor(Color.parseColor(zone.getArgbColor()));
				options.strokeColor(Color.parseColor(zone.getArgbColor()));
				options.strokeWidth(0);
				options.radius(center.getRadius());
				options.center(new LatLng(center.getLatitude(), center
						.getLongitude()));
				map.addCircle(options);

			}
		}
	}
	
	/**
	 * Expects an object with a "zones" array. Each zone field is set only when it is present and
	 * not JSON null, so absent fields keep NavTrackZone's defaults. Point latitude, longitude and
	 * radius are read as strings and then parsed, so both numbers and numeric strings work; a
	 * point without latitude or longitude throws and aborts the whole parse.
	 */
	private List<NavTrackZone> getZones(JSONObject obj) throws JSONException {
		List<NavTrackZone> pathZones = new ArrayList<NavTrackZone>();
		JSONArray jsonZones = obj.getJSONArray("zones");
		for (int j = 0; j < jsonZones.length(); j++) {
			NavTrackZone zone = new NavTrackZone();
			JSONObject jsonZone = jsonZones.getJSONObject(j);
			if (jsonZone.has("zoneId")
					&& !jsonZone.isNull("zoneId"))
				zone.setZoneId(jsonZone.getLong("zoneId"));
			if (jsonZone.has("pathId") && !jsonZone.isNull("pathId"))
				zone.setPathId(jsonZone.getLong("pathId"));
			if (jsonZone.has("zoneType")
					&& !jsonZone.isNull("zoneType"))
				zone.setZoneType(jsonZone.getString("zoneType"));
			if (jsonZone.has("color") && !jsonZone.isNull("color"))
				zone.setColor(jsonZone.getString("color"));
			if (jsonZone.has("argbColor")
					&& !jsonZone.isNull("argbColor"))
				zone.setArgbColor(jsonZone.getString("argbColor"));
			if (jsonZone.has("zoneShape")
					&& !jsonZone.isNull("zoneShape"))
				zone.setZoneShape(jsonZone.getString("zoneShape"));
			if (jsonZone.has("zonePoints")
					&& !jsonZone.isNull("zonePoints")) {
				JSONArray jsonZonePoints = jsonZone
						.getJSONArray("zonePoints");
				List<NavTrackPoint> zonePoints = new ArrayList<NavTrackPoint>();
				for (int k = 0; k < jsonZonePoints.length(); k++) {
					Double lat = Double.valueOf(jsonZonePoints.getJSONObject(
							k).getString("latitude"));
					Double lon = Double.valueOf(jsonZonePoints.getJSONObject(
							k).getString("longitude"));
					Double rad;
					if (jsonZonePoints.getJSONObject(k).has("radius")
							&& !jsonZonePoints.getJSONObject(k).isNull(
									"radius"))
						rad = Double.valueOf(jsonZonePoints
								.getJSONObject(k).getString("radius"));
					else
						rad = 1000.0;
					zonePoints.add(new NavTrackPoint(lat, lon, rad));
				}
				zone.setZonePoints(zonePoints);
			}
			pathZones.add(zone);
		}
		return pathZones;
	}
	private class HttpGetDeviceZonesTask extends AsyncTask<String, Void, String> {
		// Taken when the task is made on the main thread: once the user leaves the screen,
		// getActivity() returns null on the worker thread.
		private final Context context = ViewDeviceZonesFragment.this.getActivity();

		@Override
		protected String doInBackground(String... params) {
			String pin = context
					.getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS).getString("organization",
							"def");
			NavTrackDevice device = DeviceUtil
					.getDeviceInfo(context);
			return ServerUtil.getDeviceZones(pin, device);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if(ViewDeviceZonesFragment.this.getActivity().getIntent().getBooleanExtra("com.titantech.navtrack.isDevice", false)){
					// For devices the old cache is deleted first, so a null or empty response
					// leaves no cache rather than a stale one; non-empty text is saved as
					// received, before it is parsed.
					ViewDeviceZonesFragment.this.getActivity().deleteFile("zoneFile");
					if(result != null && !result.isEmpty()){
					FileOutputStream fos = ViewDeviceZonesFragment.this.getActivity().openFileOutput("zoneFile", Context.MODE_PRIVATE);
					fos.write(result.getBytes());
					fos.close();
					}
				}
				// A null or unparseable result throws here and is only logged by the catch below,
				// so the map keeps what was drawn before.
				JSONObject obj = new JSONObject(result);
				List<NavTrackZone> pathZones = getZones(obj);
				mapToView(pathZones);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
