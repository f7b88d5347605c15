/*
 * Shows a manager's trips in a pull-to-refresh list. onCreate loads two fonts and starts a
 * background download. onPostExecute turns the returned JSON array into NavTrackTrip objects and
 * installs a fresh TripsAdapter. Pulling down starts the same download again, and tapping a row
 * opens ManagerTripActivity for that trip. The adapter's rows read the fonts set in onCreate, and
 * onPostExecute writes into the list and swipe views found in onCreateView, so it depends on those
 * fields being set by the time a download finishes.
 */
package com.jalvomex.navtrack.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvomex.navtrack.AlertHelper;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.controller.ManagerTripActivity;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;
import com.jalvomex.navtrack.valueobject.NavTrackTrip;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerTripsFragment extends Fragment {
    /**
     * Replaced with a new TripsAdapter on every successful download; the click listener reads
     * trips back through whatever adapter is current.
     */
    ListView activeTrips;
	SwipeRefreshLayout swipeView;
    private View view;
    private Typeface boldTF;
    private Typeface regularTF;
    
    /**
     * Backs the list with the parsed trips. getView builds each row from scratch, and the
     * completion value is shown with a suffix, e.g. a "complete" value of "40" reads "40%
     * complete".
     */
    public class TripsAdapter extends ArrayAdapter<NavTrackTrip> {
	    private final Context context;
	    private final List<NavTrackTrip> trips;
	 
	    public TripsAdapter(Context context, List<NavTrackTrip> activeTrips) {
	        super(context, R.layout.list_item_trip, activeTrips);
	        this.context = context;
	        trips = activeTrips;
	    }
	 
	    // Called for every row in the trip list
	    @SuppressLint("ViewHolder")
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// position indexes the same list that was handed to super, so it stays within
	    	// getCount.
	    	NavTrackTrip trip = trips.get(position);
	    	
	        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View rowView = inflator.inflate(R.layout.list_item_trip, parent, false);
	        
	        TextView trailerView = (TextView) rowView.findViewById(R.id.trip_trailer);
	        trailerView.setText(trip.getTrailerNumber());
	        // regularTF and boldTF are fields of the enclosing fragment, set in onCreate before
	        // any download can deliver rows.
	        trailerView.setTypeface(regularTF);
	        
	        TextView tripView = (TextView) rowView.findViewById(R.id.trip_trip);
	        tripView.setText(trip.getTripNumber());
	        tripView.setTypeface(regularTF);
	        
	        TextView createdView = (TextView) rowView.findViewById(R.id.trip_created);
	        createdView.setText(trip.getCreateDate());
	        createdView.setTypeface(regularTF);
	        
	        TextView completedView = (TextView) rowView.findViewById(R.id.trip_completed);
			completedView.setText(trip.getPercentComplete()+"% complete");
			completedView.setTypeface(boldTF);
	        
	        return rowView;
	    }
	 
	    /**
	     * Reads the backing list directly; onItemClick's getItemAtPosition ends up here, which is
	     * why its cast to NavTrackTrip holds.
	     */
	    @Override
		public NavTrackTrip getItem(int position) {
	        return trips.get(position);
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Loaded here so both typefaces exist before any row is inflated.
	    regularTF = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf");
	    boldTF = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Bold.ttf");
	    
	    // The alert only warns; the download below still runs when offline, and onPostExecute
	    // then shows an error.
	    if (!ServerUtil.isConnected(getActivity())) {
	    	AlertHelper.notConnectedAlert(getActivity()).show();
	    }
	    
	    // The first download starts at creation, before onCreateView has built the views.
	    new HttpGetTrips().execute();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_manager_view_trips, parent, false);
        
        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.manager_trips_layout);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        	@Override
        	public void onRefresh() {
        		// The spinner stays on until onPostExecute switches it off, which both its success
        		// and error paths do.
        		swipeView.setRefreshing(true);
        		new HttpGetTrips().execute();
        	}
    	});
        
        activeTrips = (ListView) view.findViewById(R.id.listView2);
        
        // Add click listener
        activeTrips.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View itemView, int index, long rowId) {
				NavTrackTrip trip = (NavTrackTrip) adapter.getItemAtPosition(index);
				Intent intent = new Intent(getActivity(), ManagerTripActivity.class);
				// The id travels as a decimal string, e.g. 1234 becomes "1234", so the receiving
				// activity must read a string extra under this key.
				intent.putExtra("com.titantech.navtrack.trip", trip.getTripId().toString());
                startActivity(intent);
			}
        	
        });
        
        return view;
	}
    
	/**
	 * Reads the stored manager credentials and device info off the main thread, asks the server
	 * for trips, and hands the raw JSON text to onPostExecute on the main thread.
	 */
	private class HttpGetTrips extends AsyncTask<String, Void, String> {
		// Taken when the task is made on the main thread: if the fragment is detached by the time
		// the task runs, getActivity() returns null there.
		private final Context context = getActivity();
		
		@Override
		protected String doInBackground(String... params) {
			// Keys absent from "MyPrefs" fall back to the string "def" for both the password and
			// the organization pin.
			SharedPreferences sharedpreferences = context.getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);
        	
    		// get credentials
    		String password = sharedpreferences.getString("managerPassword", "def");
    		String pin = sharedpreferences.getString("organization", "def");
    		NavTrackDevice device = DeviceUtil.getDeviceInfo(context);

    		// The server's text is passed on unparsed; all parsing and error handling happen in
    		// onPostExecute.
    		return ServerUtil.getTrips(pin, password, device);
		}
		
		@Override
	  	protected void onPostExecute(String result) {
	    	try {
	    		// A null or non-array result throws here and lands in the catch, which stops the
	    		// spinner and shows an error, leaving the old list in place.
	    		JSONArray array = new JSONArray(result);
	    		List<NavTrackTrip> trips = new ArrayList<NavTrackTrip>();
	    		
				// Every element needs created, complete, trip, trailer and tripId. One missing key
				// throws and abandons the whole batch, so a partial list is never shown.
				for (int i = 0; i< array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					
					NavTrackTrip trip = new NavTrackTrip();
					trip.setCreateDate(obj.getString("created"));
					trip.setPercentComplete(obj.getString("complete"));
					trip.setTripNumber(obj.getString("trip"));
					trip.setTrailerNumber(obj.getString("trailer"));
					trip.setTripId(obj.getLong("tripId"));
					
					trips.add(trip);
				}
				
	    		// A new adapter replaces the old list rather than merging with it; an empty array
	    		// yields an empty list.
	    		TripsAdapter activeTripsAdapter = new TripsAdapter(context, trips);
	    		activeTrips.setAdapter(activeTripsAdapter);
				swipeView.setRefreshing(false);
	    		
	    	} catch (Exception e) {
	    		swipeView.setRefreshing(false);
	    		e.printStackTrace();
	    		Toast.makeText(context, context.getText(R.string.error), Toast.LENGTH_LONG).show();
	    	}
	 	}
	}
	
}
