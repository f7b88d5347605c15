/*
 * Shows a live trip on two pages, an info page and a map page, with the action bar tabs and the
 * swipe pager each setting the other's selection. While a trip is open, the menu lets the user
 * open messages or end or transfer the trip. Ending or transferring first uploads the unconfirmed
 * trip points in batches on a background task behind a progress dialog, and only then asks for
 * confirmation. The trip id is read from shared preferences each time it is needed, and an empty
 * or "def" value counts as no open trip.
 */
package com.jalvomex.navtrack.controller;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

import com.jalvomex.navtrack.AlertHelper;
import com.jalvomex.navtrack.AppConstants;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.MenuFontCreator;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.SessionManager;
import com.jalvomex.navtrack.fragment.LiveTripFragment;
import com.jalvomex.navtrack.fragment.ViewTripInfoFragment;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;
import com.jalvomex.navtrack.sqlite.TripPointsDAO;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;
import com.jalvomex.navtrack.valueobject.NavTrackPoint;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveTripActivity extends FragmentActivity {
	private static final String LOGTAG = "LiveTripActivity";
	/**
	 * Its length also sets the pager's page count, so it must match the number and order of the
	 * fragments built in setViewElements.
	 */
	private static String[] tabs=new String[] {"Info","Map"};
	LiveTripAdapter tripAdapter;
	ViewPager tripPager;
	private ActionBar actionBar;
	private BroadcastReceiver receiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setViewElements();

		// Registered in code because the system only delivers ACTION_SCREEN_OFF to receivers
		// registered at runtime; it is unregistered in onBackPressed or onDestroy.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if(action.equals(Intent.ACTION_SCREEN_OFF)){
					// Sends the whole task behind other tasks without finishing this activity, so
					// the trip screens stay alive while the screen is off.
					moveTaskToBack(true);
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(receiver, intentFilter);
	}


	private void setViewElements(){
		setContentView(R.layout.fragment_pager);
		// The title joins the tracking label with the name of the active subscription from
		// SubscriptionDAO.
		String title=getText(R.string.track_ensure)+" ("+new SubscriptionDAO().getInstance(this).getActiveName()+")";
		this.setTitle(MenuFontCreator.createText(this, title));
		ImageView img = (ImageView)findViewById(android.R.id.home);
		img.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.trip_logo));
		tripPager = (ViewPager)findViewById(R.id.pager);

		actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		//Enable Up button
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Tab selection moves the pager, and the page listener below moves the tab selection, so a
		// swipe and a tab tap leave both on the same position.
		ActionBar.TabListener tabListener= new ActionBar.TabListener() {

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				ViewPager pager = (ViewPager)findViewById(R.id.pager);
				pager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};

		for(String tab:tabs){
			actionBar.addTab(actionBar.newTab().setText(tab).setTabListener(tabListener));
		}

		// Index 0 is the info page and index 1 the map page, matching the order of tabs.
		List<Fragment> fragments=new Vector<Fragment>();
		fragments.add(new ViewTripInfoFragment());
		fragments.add(new LiveTripFragment());
		tripAdapter=new LiveTripAdapter(super.getSupportFragmentManager(),fragments);
		tripPager.setAdapter(tripAdapter);
		tripPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			@Override
			public void onPageSelected(int position){
				actionBar.setSelectedNavigationItem(position);
			}
		});
	}
	
	private static class LiveTripAdapter extends FragmentPagerAdapter{
		private List<Fragment> fragments;
		public LiveTripAdapter(FragmentManager fm,List<Fragment> fragments){
			super(fm);
			this.fragments=fragments;
		}
		@Override
		public int getCount() {
			// The count comes from tabs rather than from the list, so getItem would fail if fewer
			// fragments than tabs were added.
			return tabs.length;
		}
		@Override
		public Fragment getItem(int position) {
			return this.fragments.get(position);
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();

		try{
			// onBackPressed may already have unregistered the receiver, and a second unregister
			// throws, so the failure is caught and only logged.
			unregisterReceiver(receiver);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.trip_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		String tripId=getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS).getString("tripId", "def");

		// Without an open trip, the messages, transfer and end items are removed each time the
		// menu is prepared, so they reappear once a trip id is stored.
		if(tripId.isEmpty()||tripId.equals("def")){
			menu.removeItem(R.id.action_messages);
			menu.removeItem(R.id.action_transfer_trip);
			menu.removeItem(R.id.action_end_trip);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.action_messages:{
				openMessages();
				break;
			}

			case R.id.action_end_trip:{
				// The boolean passed on becomes isTransferTrip: false ends the trip, true
				// transfers it, and onPostExecute picks the matching confirm alert.
				new SendUnconfirmedTripPointsTask().execute(false);
				break;
			}
			
			case R.id.action_transfer_trip:{
				new SendUnconfirmedTripPointsTask().execute(true);
				break;
			}

			case android.R.id.home:{
				// Up goes to the main menu by starting it and finishing this activity.
				Intent i=new Intent(this, MainMenuActivity.class);
				startActivity(i);
				finish();
				break;
			}

			default:{
				handled=super.onOptionsItemSelected(item);
				break;
			}
		}

		return handled;
	}

	@Override
	public void onBackPressed(){
		String tripId=getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS).getString("tripId", "def");

		try{
			// Unregistered here before leaving; the try covers the case where it is already gone.
			unregisterReceiver(receiver);
		}catch(Exception e){
			e.printStackTrace();
		}

		// With no open trip, back acts as normal; with a trip, it opens the main menu instead of
		// the previous screen.
		if(tripId.isEmpty()||tripId.equals("def")){
			super.onBackPressed();
			finish();
		}
		else{
			Intent intent = new Intent(this, MainMenuActivity.class);
			startActivity(intent);
			finish();
		}

	}

	private void openMessages(){
		Intent i=new Intent(this, MessagesActivity.class);
		startActivity(i);
	}

	private class SendUnconfirmedTripPointsTask extends AsyncTask<Boolean, Integer, Void> {
		private ProgressDialog progressDialog;
		/**
		 * Stays null until the first batch, then holds the starting count used as the base for
		 * every progress percentage.
		 */
		private Long totalUnconfirmedPoints;
		private TripPointsDAO tripPointsDAO;
		private Boolean isTransferTrip;
		/**
		 * Set only by the final call of recursePoints, and read in onPostExecute to choose between
		 * the error and the confirm alert.
		 */
		private Boolean allPointsSent;
		
		public SendUnconfirmedTripPointsTask(){
			super();
			progressDialog=new ProgressDialog(LiveTripActivity.this);
			totalUnconfirmedPoints=null;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setTitle(getText(R.string.sending_points));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			// cancel(false) does not interrupt an upload in progress; the current batch finishes,
			// recursePoints then sees the cancel and stops, and onPostExecute is skipped.
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getText(R.string.cancel), 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancel(false);
					dialog.dismiss();
				}
			});
			progressDialog.show();
		}
		@Override
		protected Void doInBackground(Boolean... params) {
			this.isTransferTrip=params[0];
			// Marks in SessionManager that points are being dumped; the mark is removed in
			// onPostExecute or when recursePoints sees the task was cancelled.
			SessionManager.setDumpingUnconfirmedPoints(getApplicationContext());
			recursePoints();
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			progressDialog.setProgress(progress[0]);
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs only when the task was not cancelled. When every point was sent the confirm alert
			// for ending or transferring the trip is shown, else an error, and the trip stays open.
			SessionManager.removeDumpingUnconfirmedPoints(LiveTripActivity.this);
			progressDialog.dismiss();
			String tripId=getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS).getString("tripId", "def");
			if(!allPointsSent)
				AlertHelper.infoAlert(LiveTripActivity.this,getText(R.string.error),getText(R.string.failed_to_connect_to_server)).show();
			else if(isTransferTrip)
				AlertHelper.confirmTransferTripAlert(LiveTripActivity.this,tripId).show();
			else
				AlertHelper.confirmEndTripAlert(LiveTripActivity.this,tripId).show();
		}
		
		/**
		 * Sends one batch of unconfirmed points per call, then calls itself again while the server
		 * confirmed the batch and more than 100 points were counted before it. A batch the server
		 * does not confirm is not marked and ends the sending, so its points stay for a later send.
		 */
		private void recursePoints(){
			tripPointsDAO = new TripPointsDAO().getInstance(LiveTripActivity.this);
			String tripId=getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS).getString("tripId", "def");
			// Read again on each call, so after a confirmed batch it is lower by that batch's
			// size.
			Long remainingNumOfPoints=tripPointsDAO.getNumberOfUnconfirmedTripPoints(true);
			if(totalUnconfirmedPoints==null){
				totalUnconfirmedPoints=remainingNumOfPoints;
			}
			List<NavTrackPoint> unconfirmedPoints = tripPointsDAO.getUnconfirmedTripPoints(true);
			Boolean isLastBatch=false;
			Boolean confirmed=false;
			// With a chunk size C, a count of C+5 is not the last batch; after it is confirmed the
			// count is 5, so the next call tells the server it is sending the last batch.
			if(remainingNumOfPoints<=Integer.valueOf(AppConstants.TRIP_POINT_CHUNK_NUMBER)){
				isLastBatch=true;
			}
			Log.d(LOGTAG,"SendUnconfirmedTripPointsTask: total unconfirmed points: "+totalUnconfirmedPoints.toString());
			Log.d(LOGTAG,"SendUnconfirmedTripPointsTask: points remaining: "+remainingNumOfPoints.toString());
			Log.d(LOGTAG,"SendUnconfirmedTripPointsTask: sending "+unconfirmedPoints.size()+" points to server");
			try {
				NavTrackDevice device=DeviceUtil.getDeviceInfo(LiveTripActivity.this);
				String result = ServerUtil.saveUnconfirmedTripPoints(tripId, getTripPointsJson(unconfirmedPoints).toString(), device, isLastBatch);
				JSONObject json = new JSONObject(result);

				if(json.has("confirmed")&&json.getBoolean("confirmed")){
					confirmed=true;
					if(!unconfirmedPoints.isEmpty())
						tripPointsDAO.confirmChunkOfTripPoints(unconfirmedPoints.get(unconfirmedPoints.size()-1),true);
					// Uses the count from before this batch, so the first batch reports 0; with
					// 250 at the start and 150 left at the next call it reports 40. A start count
					// of 0 gives NaN, which the int cast turns into 0.
					Integer progress = (int)(((totalUnconfirmedPoints.doubleValue()-remainingNumOfPoints.doubleValue())/totalUnconfirmedPoints.doubleValue())*100);
					publishProgress(progress);
					Log.d(LOGTAG,"SendUnconfirmedTripPointsTask: confirmed");
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}finally{
				// The DAO is closed after every batch, success or not; the next call gets it again
				// through getInstance.
				tripPointsDAO.baseDAO.close();
				if(this.isCancelled()){
					SessionManager.removeDumpingUnconfirmedPoints(LiveTripActivity.this);
				}else{
					// Another batch is sent only after a confirmed batch that was not the last. A
					// failed request or an exception leaves confirmed false, so sending stops and
					// allPointsSent is false unless there were no points to send.
					if(confirmed&&remainingNumOfPoints>Integer.valueOf(AppConstants.TRIP_POINT_CHUNK_NUMBER))
						recursePoints();
					else
						allPointsSent=confirmed||unconfirmedPoints.isEmpty();
				}
			}
		}
		/**
		 * Latitude and longitude are sent as strings and the date as returned by getDate, one
		 * object per point in list order.
		 */
		private JSONArray getTripPointsJson(List<NavTrackPoint> points) throws JSONException{
			JSONArray result=new JSONArray();
			for (NavTrackPoint point : points) {
				JSONObject pointJson=new JSONObject();
				pointJson.put(NavTrackPoint.JSON_LATITUDE,point.getLatitude().toString());
				pointJson.put(NavTrackPoint.JSON_LONGITUDE,point.getLongitude().toString());
				pointJson.put(NavTrackPoint.JSON_DATE,point.getDate());
				result.put(pointJson);
			}
			return result;
		}
	}
}
