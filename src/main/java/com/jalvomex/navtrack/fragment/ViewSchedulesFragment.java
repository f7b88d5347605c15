/*
 * Lists the trips scheduled for the logged-in user and opens the chosen trip in another screen.
 * The driverLogin intent extra decides which server query is sent: a driver is looked up by driver
 * PIN, anyone else by the stored trip and trailer numbers, all read from the "MyPrefs"
 * preferences. HttpAsyncTask runs that query in the background and turns the JSON array it returns
 * into NavTrackTrip objects, which mapToView hands to ViewSchedulesAdapter for display. onCreate
 * starts the first query, and the swipe-to-refresh gesture starts later ones.
 */
package com.jalvomex.navtrack.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvomex.navtrack.AlertHelper;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.controller.AddTripActivity;
import com.jalvomex.navtrack.controller.LiveTripActivity;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;
import com.jalvomex.navtrack.valueobject.NavTrackTrip;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ViewSchedulesFragment extends ListFragment {
	/**
	 * Shared by the background task, the refresh runnable and the click handler; it is set in
	 * onCreate, so none of them may run before that.
	 */
	private SharedPreferences sharedpreferences;

	/**
	 * Chooses the query in onCreate and in the refresh runnable, and is read again in
	 * doInBackground to decide how to interpret params.
	 */
	private boolean isDriverLogin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isDriverLogin = this.getActivity().getIntent()
				.getBooleanExtra("com.titantech.navtrack.driverLogin", false);
		sharedpreferences = this.getActivity().getSharedPreferences("MyPrefs",
				Context.MODE_MULTI_PROCESS);
		// Only this first load checks connectivity and shows an alert when offline; the refresh
		// gesture starts its request without that check.
		if (ServerUtil.isConnected(ViewSchedulesFragment.this.getActivity())) {
			if (isDriverLogin) {
				// get driverPin value from shared preferences
				String driverPin = sharedpreferences.getString("driverPin", "");
				new HttpAsyncTask().execute(driverPin);
			} else {
				// get tripNumber and trailerNumber value from shared
				// preferences
				String tripNumber = sharedpreferences
						.getString("tripNumber", "");
				String trailerNumber = sharedpreferences.getString(
						"trailerNumber", "");
				new HttpAsyncTask().execute(tripNumber, trailerNumber);
			}
		} else
			AlertHelper.notConnectedAlert(
					ViewSchedulesFragment.this.getActivity()).show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.fragment_view_schedules, parent, false);
		final SwipeRefreshLayout swipeView = (SwipeRefreshLayout) v
				.findViewById(R.id.swipe);
		swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// The request starts 3000 ms after the pull, and the spinner stays on during that
				// wait.
				swipeView.setRefreshing(true);
				(new Handler()).postDelayed(new Runnable() {

					@Override
					public void run() {
						if (isDriverLogin) {
							// get driverPin value from shared preferences
							String driverPin = sharedpreferences.getString(
									"driverPin", "");
							new HttpAsyncTask().execute(driverPin);
						} else {
							// get tripNumber and trailerNumber value from
							// shared
							// preferences
							String tripNumber = sharedpreferences.getString(
									"tripNumber", "");
							String trailerNumber = sharedpreferences.getString(
									"trailerNumber", "");
							new HttpAsyncTask().execute(tripNumber,
									trailerNumber);
						}
						// Cleared right after the task is started, so the spinner does not wait
						// for the server's answer.
						swipeView.setRefreshing(false);
					}
				}, 3000);
			}
		});

		return v;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes the list most recently passed to mapToView.
		NavTrackTrip trip = ((ViewSchedulesAdapter) this.getListAdapter())
				.getItem(position);

		// userId falls back to 0 when none is stored, and it is passed on in both branches.
		Long userId = sharedpreferences.getLong("userId", 0);

		String logonTrailer = sharedpreferences.getString("trailerNumber", "");
		String logonTrip = sharedpreferences.getString("tripNumber", "");

		Intent i;
		// A trip or trailer number containing "DEMO" or "demo" (other casings do not match) opens
		// AddTripActivity with the logon values as they were stored. Any other value opens
		// LiveTripActivity with the selected trip's own number and trailer.
		if (logonTrip.contains("DEMO") || logonTrip.contains("demo")
				|| logonTrailer.contains("DEMO")
				|| logonTrailer.contains("demo")) {
			i = new Intent(getActivity(), AddTripActivity.class);
			i.putExtra("com.titantech.navtrack.trip_id", trip.getTripId());
			i.putExtra("com.titantech.navtrack.logon_trip_id", logonTrip);
			i.putExtra("com.titantech.navtrack.logon_trailer_id", logonTrailer);
			i.putExtra("com.titantech.navtrack.user_id", userId);
			startActivity(i);
		} else {
			i = new Intent(getActivity(), LiveTripActivity.class);
			i.putExtra("com.titantech.navtrack.trip_id", trip.getTripId());
			i.putExtra("com.titantech.navtrack.logon_trip_id",
					trip.getTripNumber());
			i.putExtra("com.titantech.navtrack.logon_trailer_id",
					trip.getTrailerNumber());

			i.putExtra("com.titantech.navtrack.user_id", userId);
			startActivity(i);
		}
	}

	/**
	 * Builds a new adapter for each result, so the whole list is replaced rather than merged.
	 */
	public void mapToView(List<NavTrackTrip> list) {
		ViewSchedulesAdapter adapter = new ViewSchedulesAdapter(list);
		setListAdapter(adapter);
	}

	/**
	 * Passes layout id 0 to ArrayAdapter because getView inflates list_item_schedule itself and
	 * never uses a default layout.
	 */
	public class ViewSchedulesAdapter extends ArrayAdapter<NavTrackTrip> {
		public ViewSchedulesAdapter(List<NavTrackTrip> trips) {
			super(getActivity(), 0, trips);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a view is inflated only when none is supplied, and every field
			// below is rewritten so no text from an earlier trip remains.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.list_item_schedule, null);
			}

			NavTrackTrip trip = getItem(position);

			String text;
			TextView pathNameTextView = (TextView) convertView
					.findViewById(R.id.schedule_list_item_path_name);
			text = getText(R.string.path_name) + ": " + trip.getPathName();
			pathNameTextView.setText(text);

			TextView assignerTextView = (TextView) convertView
					.findViewById(R.id.schedule_list_item_assigner);
			text = getText(R.string.assigner) + ": " + trip.getAssignedBy();
			assignerTextView.setText(text);

			TextView startLocationTextView = (TextView) convertView
					.findViewById(R.id.schedule_list_item_from_location);
			text = getText(R.string.from) + ": " + trip.getStartLocation();
			startLocationTextView.setText(text);

			TextView endLocationTextView = (TextView) convertView
					.findViewById(R.id.schedule_list_item_to_location);
			text = getText(R.string.to) + ": " + trip.getEndLocation();
			endLocationTextView.setText(text);

			TextView startTimeTextView = (TextView) convertView
					.findViewById(R.id.schedule_list_item_start_time);
			// Start and end times are optional in the server data and show "N/A" when absent; the
			// other fields are concatenated as they are, so a null value appears as "null".
			if (trip.getStartTime() != null) {
				text = getText(R.string.start_time) + ": "
						+ trip.getStartTime();
				startTimeTextView.setText(text);
			} else {
				text = getText(R.string.start_time) + ": N/A";
				startTimeTextView.setText(text);
			}

			TextView endTimeTextView = (TextView) convertView
					.findViewById(R.id.schedule_list_item_end_time);
			if (trip.getEndTime() != null) {
				text = getText(R.string.end_time) + ": " + trip.getEndTime();
				endTimeTextView.setText(text);
			} else {
				text = getText(R.string.end_time) + ": N/A";
				endTimeTextView.setText(text);
			}
			return convertView;
		}
	}

	/**
	 * params holds one value, the driver PIN, for a driver login, and two values, trip number then
	 * trailer number, otherwise.
	 */
	private class HttpAsyncTask extends AsyncTask<String, Void, String> {
		// Taken when the task is made on the main thread: once the user leaves the screen,
		// getActivity() returns null on the worker thread.
		private final Context context = ViewSchedulesFragment.this.getActivity();

		@Override
		protected String doInBackground(String... params) {
			// The organization defaults to "def" when unset, and the query slots the current login
			// mode does not use are sent as null.
			String pin = sharedpreferences
					.getString("organization", "def");
			NavTrackDevice device = DeviceUtil
					.getDeviceInfo(context);
			return isDriverLogin ? ServerUtil.getSchedulesFromServer(null,
					null, params[0], pin, device) : ServerUtil
					.getSchedulesFromServer(params[0], params[1], null, pin,
							device);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Each element must carry trip id, path name, assigner, trip and trailer numbers,
				// organization and both locations; a missing field or a null result throws, and
				// the catch drops the whole response and leaves the list unchanged. Start and end
				// times are read only when their keys exist.
				JSONArray array = new JSONArray(result);
				List<NavTrackTrip> list = new ArrayList<NavTrackTrip>();
				for (int i = 0; i < array.length(); i++) {
					Long tripId = array.getJSONObject(i).getLong(
							NavTrackTrip.JSON_TRIP_ID);
					String pathName = array.getJSONObject(i).getString(
							NavTrackTrip.JSON_PATH_NAME);
					String assignedBy = array.getJSONObject(i).getString(
							NavTrackTrip.JSON_ASSIGNED_BY);
					String tripNumber = array.getJSONObject(i).getString(
							NavTrackTrip.JSON_TRIP_NUMBER);
					String trailerNumber = array.getJSONObject(i).getString(
							NavTrackTrip.JSON_TRAILER_NUMBER);
					String organizationName = array.getJSONObject(i).getString(
							NavTrackTrip.JSON_ORGANIZATION_NAME);
					String startTime = null;
					if (array.getJSONObject(i).has(
							NavTrackTrip.JSON_START_TIME))
						startTime = array.getJSONObject(i).getString(
								NavTrackTrip.JSON_START_TIME);
					String endTime = null;
					if (array.getJSONObject(i).has(
							NavTrackTrip.JSON_END_TIME))
						endTime = array.getJSONObject(i).getString(
								NavTrackTrip.JSON_END_TIME);
					String startLocation = array.getJSONObject(i).getString(
							NavTrackTrip.JSON_START_LOCATION);
					String endLocation = array.getJSONObject(i).getString(
							NavTrackTrip.JSON_END_LOCATION);
					NavTrackTrip trip = new NavTrackTrip(tripId, pathName,
							assignedBy, startLocation, endLocation, startTime,
							endTime, trailerNumber, tripNumber,
							organizationName, null);
					list.add(trip);
				}
				mapToView(list);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
