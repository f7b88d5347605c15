/*
 * Loads the manager's devices from the server in a background task and shows them in a list, using
 * the Raleway fonts loaded in onCreate. The first load starts in onCreate, and each
 * swipe-to-refresh starts another. The result handler parses the JSON into NavTrackDevice objects
 * and installs a new DevicesAdapter on the list view. Tapping a row opens ManagerDeviceActivity
 * for that device, and the button opens ManagerViewAllDevicesActivity.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvomex.navtrack.AlertHelper;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.controller.ManagerDeviceActivity;
import com.jalvomex.navtrack.controller.ManagerViewAllDevicesActivity;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerDevicesFragment extends Fragment {
	public static final String LOGTAG = "ManagerDevicesFragment";
	/**
	 * Assigned in onCreateView and read by HttpGetDevices.onPostExecute when it installs each new
	 * adapter.
	 */
	ListView activeDevices;
 	Button viewAll;
    /**
     * Its spinner is turned on by the refresh listener and turned off by onPostExecute, whether
     * parsing succeeds or fails.
     */
    SwipeRefreshLayout swipeView;
    /**
     * Both fonts are loaded once in onCreate, and DevicesAdapter applies them to every row it
     * builds.
     */
    private Typeface regularTF;
    private Typeface boldTF;
    private View view;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //get font
        regularTF = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Raleway-Regular.ttf");
		boldTF = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Raleway-Bold.ttf");
		
        //confirm that we have a connection
        if (!ServerUtil.isConnected(getActivity())) {
        	AlertHelper.notConnectedAlert(getActivity()).show();
		}
        // The result is delivered later on the main thread, and its handler uses activeDevices and
        // swipeView, which onCreateView assigns.
        new HttpGetDevices().execute();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflate the layout.
        view = inflater.inflate(R.layout.fragment_manager_view_devices, parent, false);
        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.manager_devices_layout);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
        	@Override
			public void onRefresh() {
        		swipeView.setRefreshing(true);
				// A new task is made on every refresh, because an AsyncTask instance can be
				// executed only once.
				new HttpGetDevices().execute();
			}
        });
        
 		viewAll = (Button) view.findViewById(R.id.view_all);
        
        activeDevices = (ListView) view.findViewById(R.id.listView1);
        
        
        viewAll.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		 Intent intent = new Intent(getActivity(), ManagerViewAllDevicesActivity.class);
        		 startActivity(intent);
        	}    
        });
        
        //on item click
        activeDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            	//show an activity with that particular device.
            	NavTrackDevice clickedDevice = (NavTrackDevice) adapterView.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), ManagerDeviceActivity.class);
                // The numeric id set from "deviceId" in onPostExecute is sent as a string under
                // this extra key.
                intent.putExtra("com.titantech.navtrack.device", clickedDevice.getDeviceId().toString());
                startActivity(intent);
            }
        });
        
        return view;
    }
    
    //adapter used by list view
    public class DevicesAdapter extends ArrayAdapter<NavTrackDevice> {
    	private final Context context;
        private final List<NavTrackDevice> devices;

        public DevicesAdapter(Context context, List<NavTrackDevice> activeDevices) {
            // The same list goes to the superclass and to the devices field, so the row count and
            // getItem read the same data.
            super(context, R.layout.list_item_device, activeDevices);
            this.context = context;
            this.devices = activeDevices;
        }
        
        /**
         * The ViewHolder warning is suppressed because every call inflates a new row and ignores
         * convertView.
         */
        @SuppressLint("ViewHolder")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {

            NavTrackDevice device = devices.get(position);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.list_item_device, parent, false);
            TextView device_id = (TextView) rowView.findViewById(R.id.device_id); 
            device_id.setText(device.getOsId());
            device_id.setTypeface(regularTF);
            
            TextView last_update = (TextView) rowView.findViewById(R.id.device_last_update);
            last_update.setText(device.getLastConnect());
            last_update.setTypeface(regularTF);            
            
            TextView device_name = (TextView) rowView.findViewById(R.id.device_name);
            // Only the tag is shown in bold; the OS id, last connect time and phone number use the
            // regular font.
            device_name.setText(device.getDeviceTag());
            device_name.setTypeface(boldTF);
            
            TextView device_phone = (TextView) rowView.findViewById(R.id.device_phone);
            device_phone.setText(device.getPhone());
            device_phone.setTypeface(regularTF);
            
            return rowView;
        }
    
		@Override
        public NavTrackDevice getItem(int position) {
            return this.devices.get(position);
        }
    }
    
    /**
     * Takes no parameters: doInBackground builds the request from stored preferences and returns
     * the raw server text, and onPostExecute parses it on the main thread.
     */
    private class HttpGetDevices extends AsyncTask<String, Void, String> {
		// Taken when the task is made on the main thread: if the fragment is detached by the time
		// the task runs, getActivity() returns null there.
		private final Context context = getActivity();

		@Override
		protected String doInBackground(String... params) {
			//get password and organization from shared prefs
			SharedPreferences sharedpreferences = context.getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);
			// "def" is sent to the server when no manager password or organization has been saved.
			String managerPassword = sharedpreferences.getString("managerPassword", "def");
			String organizationPin = sharedpreferences.getString("organization", "def");
			NavTrackDevice device = DeviceUtil.getDeviceInfo(context);
			return ServerUtil.getDevices(organizationPin, managerPassword, device);
		}
		
		@Override
        protected void onPostExecute(String jsonDevices) {
			try {
				
				// Expects an array of objects, each with the keys connect, phone, osId, tag and
				// deviceId. A missing key or a response that is not such an array throws, and the
				// catch below handles it.
				JSONArray json_active_devices = new JSONArray(jsonDevices);
				
				List<NavTrackDevice> devices = new ArrayList<NavTrackDevice>();
				for(int i = 0; i < json_active_devices.length(); i++ ){
					
					//create a device object from deviceJson
					JSONObject deviceJson = json_active_devices.getJSONObject(i);
					NavTrackDevice device = new NavTrackDevice();
					device.setLastConnect(deviceJson.getString("connect"));
					device.setPhone(deviceJson.getString("phone"));
					device.setOsId(deviceJson.getString("osId"));
					device.setDeviceTag(deviceJson.getString("tag"));
					device.setDeviceId(deviceJson.getLong("deviceId"));
					
					//add it to the list
					devices.add(device);
					
				}
				
				// Each load replaces the previous adapter, and an empty array leaves the list
				// empty.
				DevicesAdapter activeDevicesAdapter = new DevicesAdapter(context, devices);
		        activeDevices.setAdapter(activeDevicesAdapter);
		        swipeView.setRefreshing(false);
			} catch (Exception e) {
				// On failure the spinner still stops, and the list keeps whatever adapter it had
				// before.
				swipeView.setRefreshing(false);
				e.printStackTrace();
			}
        }
	}
//end of ManagerDevicesFragment class.
}
