/*
 * Shows the details of one device fetched from the server. onCreate reads the device id from the
 * launching intent; if there is none, it closes the activity. Otherwise it starts a background
 * request that sends the stored organization pin, manager password and this device's own info. The
 * JSON reply is copied into a NavTrackDevice, and mapToView writes it into text views that
 * onCreateView inflated. The reply is applied asynchronously, so mapToView relies on view already
 * being set.
 */
package com.jalvomex.navtrack.fragment;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.jalvomex.navtrack.valueobject.NavTrackDevice;

import org.json.JSONObject;

public class ViewDeviceInfoFragment extends Fragment {

	private View view;
	private Typeface regularTF;
	private Typeface boldTF;
	
	@Override 
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Both typefaces are built once per onCreate from the bundled assets and reused for every
		// field.
		regularTF = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf");
		boldTF = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Bold.ttf");
		
		// Check if can connect
        if(!ServerUtil.isConnected(getActivity())){
        	AlertHelper.notConnectedAlert(getActivity()).show();
        }
		
		// Get device id from intent
        String deviceId = getActivity().getIntent().getStringExtra("com.titantech.navtrack.device");
        // A null or empty id closes the hosting activity without making any request.
        if(deviceId!=null && !deviceId.isEmpty()){
        	new HttpGetDeviceInfoTask().execute(deviceId);
        }
        else{
        	getActivity().finish();
        }
	}
	
	@Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.fragment_view_device_info, parent, false);
		
		return view;
		
	}
	
	/**
	 * Writes each field's value into its text view in the regular face and makes the description
	 * labels bold. It needs the layout inflated in onCreateView.
	 */
	public void mapToView(NavTrackDevice device){
		
		setDescriptionsFont();
		
		setTextElement(R.id.device_tag,device.getDeviceTag());
		setTextElement(R.id.device_phone_number,device.getPhone());
		setTextElement(R.id.device_last_connect,device.getLastConnect());
		setTextElement(R.id.device_connected_since,device.getJoinDate());
		setTextElement(R.id.device_id,device.getOsId());
	}
	
	/**
	 * Looks up the text view by resource id within this fragment's view, then sets its text and
	 * the regular typeface.
	 */
	private void setTextElement(Integer id, String text){
		TextView textView = (TextView) view.findViewById(id);
		textView.setText(text);
		textView.setTypeface(regularTF);
	}
	
	/**
	 * Only the tag, phone and id labels are set bold here. The other labels keep the font set by
	 * the layout.
	 */
	private void setDescriptionsFont(){
		TextView tagDescriptionView = (TextView) view.findViewById(R.id.device_tag_description);
		tagDescriptionView.setTypeface(boldTF);
		
		TextView phoneDescriptionView = (TextView) view.findViewById(R.id.device_phone_number_description);
		phoneDescriptionView.setTypeface(boldTF);
		
		TextView idDescriptionView = (TextView) view.findViewById(R.id.device_id_description);
		idDescriptionView.setTypeface(boldTF);
	}
	
	private class HttpGetDeviceInfoTask extends AsyncTask<String, Void, String> {
		@Override
        protected String doInBackground(String... params) {
			SharedPreferences sharedpreferences = getActivity().getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);
			// Stored credentials fall back to "def" when never saved. params[0] is the device id
			// passed to execute.
			String managerPassword = sharedpreferences.getString("managerPassword","def");
		    String organizationPin = sharedpreferences.getString("organization","def");
		    NavTrackDevice device = DeviceUtil.getDeviceInfo(getActivity());
			return ServerUtil.getDeviceInfo(params[0], organizationPin, managerPassword, device);
		}
		@Override 
		protected void onPostExecute(String result){
			try{
				// Each of the five keys must be present, or getString throws. The catch then only
				// logs, and the fields stay as inflated.
				JSONObject json = new JSONObject(result);
				
				NavTrackDevice device = new NavTrackDevice();
				device.setDeviceTag(json.getString("tag"));
				device.setPhone(json.getString("phone"));
				device.setOsId(json.getString("osId"));
				device.setJoinDate(json.getString("joined"));
				device.setLastConnect(json.getString("connected"));
				
				mapToView(device);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
