/*
 * Shows the recorded locations of one device on a map for a manager. onCreate only warns when
 * offline. onCreateView takes the map from the nested map fragment and starts
 * HttpGetDeviceLocationTask. That task fetches the locations using the stored manager password and
 * organization and the device id from the activity's intent. It adds one marker per location and
 * centres the camera on the last one at zoom 8.
 */
package com.jalvomex.navtrack.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalvomex.navtrack.AlertHelper;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;

import org.json.JSONArray;

public class ManagerDeviceLocationFragment extends Fragment {

	private GoogleMap map;
	/**
	 * Position of the most recently added marker, used to place the camera; null until a location
	 * has been parsed.
	 */
	private Double lastLat;
	private Double lastLong;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This only warns; onCreateView still sends the request.
		if(!ServerUtil.isConnected(getActivity())){
			AlertHelper.notConnectedAlert(getActivity()).show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_manager_device_location, parent, false);
		loadMap();
		// No parameters are passed; the task reads the device id and credentials itself.
		new HttpGetDeviceLocationTask().execute();
		return v;
	}

	private void loadMap() {
		SupportMapFragment smFrag = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map));
		map = smFrag.getMap();
	}

	private class HttpGetDeviceLocationTask extends AsyncTask<String, Void, String> {
		// Taken when the task is made on the main thread: once the user leaves the screen,
		// getActivity() returns null on the worker thread.
		private final Activity activity = getActivity();

		@Override
		protected String doInBackground(String... params) {
			SharedPreferences sharedpreferences = activity.getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);
			// "def" is used for both password and organization when nothing is stored.
			String password = sharedpreferences.getString("managerPassword","def");
			String organization = sharedpreferences.getString("organization","def");
			NavTrackDevice dInfo = DeviceUtil.getDeviceInfo(activity);
			// The device id comes from this extra on the hosting activity's intent and is null
			// when the extra is absent.
			String deviceId = activity.getIntent().getStringExtra("com.titantech.navtrack.device");
			return ServerUtil.managerGetDeviceLocationsFromServer(deviceId, organization, password, dInfo);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// The reply must be a JSON array of objects with numeric latitude and longitude
				// fields; each one becomes a marker.
				JSONArray locationArray = new JSONArray(result);
				for (int i = 0; i < locationArray.length(); i++) {
					MarkerOptions markerOptions = new MarkerOptions();
					// Each pass overwrites the fields, so after the loop they hold the last
					// element; with three locations, the camera goes to the third.
					lastLat = locationArray.getJSONObject(i).getDouble("latitude");
					lastLong = locationArray.getJSONObject(i).getDouble("longitude");
					markerOptions.position(new LatLng(lastLat, lastLong));
					markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.trucky_marker_48));
					map.addMarker(markerOptions);
				}

				// If the array is empty, lastLat is still null and the camera stays where it is.
				if (lastLat != null) {
					CameraPosition cameraPosition = new CameraPosition.Builder()
							.target(new LatLng(lastLat, lastLong)).zoom(8).build();
					// moveCamera jumps without animation.
					map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Parse or map errors are reported with a toast on the activity captured when the
				// task was created.
				Toast.makeText(activity, activity.getText(R.string.error), Toast.LENGTH_LONG).show();
			}
		}
	}

}
