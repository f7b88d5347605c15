/*
 * Lists the organization subscriptions stored locally and lets the user make one active. Tapping a
 * row sends the device details with that row's pin to the server through
 * HttpChangeOrganizationTask. On success, the returned pin and authorization status are marked
 * active in SubscriptionDAO, the session is re-instantiated and the main menu opens. On a failed
 * response the list and title are still rebuilt and the screen stays. The SwipeRefreshLayout only
 * serves as a busy indicator, turned on at the tap and off when the task ends.
 */
package com.jalvomex.navtrack.controller;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvomex.navtrack.AlertHelper;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.MenuFontCreator;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.SessionManager;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;
import com.jalvomex.navtrack.valueobject.NavTrackSubscription;

import java.util.List;

import org.json.JSONObject;

public class ManagePinsActivity extends ListActivity{
	
	/**
	 * Used only through setRefreshing, as a busy indicator for the change task.
	 */
	private SwipeRefreshLayout swipeView;
	private Typeface regularTF;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		regularTF = Typeface.createFromAsset(
				this.getAssets(),
				"fonts/Raleway-Regular.ttf");
		setContentView(R.layout.activity_manage_pins);
		String title = getText(R.string.track_ensure) + " ("
				+ new SubscriptionDAO().getInstance(this).getActiveName() + ")";
		setTitle(MenuFontCreator.createText(this, title));
		
		swipeView = (SwipeRefreshLayout) findViewById(R.id.manage_pins);
		// The Up arrow arrives in onOptionsItemSelected as android.R.id.home and opens
		// MainMenuActivity without finishing this screen.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The subscriptions come from the local database, so they are listed with no connection
		// too.
		List<NavTrackSubscription> pins = new SubscriptionDAO()
				.getInstance(this).getSubscriptions();

		ViewPinsAdapter adapter = new ViewPinsAdapter(this, pins);

		setListAdapter(adapter);
		if (!ServerUtil.isConnected(this)) {
			AlertHelper.notConnectedAlert(this).show();
		}
		
		
		
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.actionbar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Every item but add_organization is removed, which leaves that item as the only
		// app-specific action.
		menu.removeItem(R.id.action_messages);
		menu.removeItem(R.id.action_settings);
		menu.removeItem(R.id.change_pin);
		menu.removeItem(R.id.view_zones);
		menu.removeItem(R.id.action_end_trip);
		menu.removeItem(R.id.view_tracking_schedule);
		menu.removeItem(R.id.view_projects);
		menu.removeItem(R.id.view_current_project);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent i = new Intent(this, MainMenuActivity.class);
			startActivity(i);
			break;
		case R.id.add_organization:
			// The "back" extra holds Class.toString, that is "class " followed by the fully
			// qualified name.
			i = new Intent(this, EnterPinActivity.class);
			i.putExtra("com.titantech.navtrack.back",
					ManagePinsActivity.class.toString());
			startActivity(i);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	/**
	 * Redefine onBackPressed to redirect to Main menu Activity
	 */
	@Override
    public void onBackPressed() {
    	// super.onBackPressed finishes this screen first. MainMenuActivity is then started, so
    	// back always lands on the main menu.
    	super.onBackPressed();
    	
    	Intent intent = new Intent(this, MainMenuActivity.class);
    	startActivity(intent);
    	finish();
    }
	
	/**
	 * List Adapter for Pins.
	 * Shows all subscriptions on
	 * NavTrack.
	 */
	public class ViewPinsAdapter extends ArrayAdapter<NavTrackSubscription> {
		private final Context context;
		private final List<NavTrackSubscription> pins;

		public ViewPinsAdapter(Context context,
				List<NavTrackSubscription> pins) {
			super(context, R.layout.list_item_pin, pins);
			this.context = context;
			this.pins = pins;
		}

		@Override
		@SuppressLint("ViewHolder")
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored. Each row's
			// listener captures its own subscription.
			final NavTrackSubscription pin = pins.get(position);

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.list_item_pin,
					parent, false);
			TextView organization = (TextView) rowView
					.findViewById(R.id.pin_list_organization_name);
			organization.setText(pin.getName());
			organization.setTypeface(regularTF);

			/**
			 * Select and activate organization by clicking on an item.
			 */
			rowView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Change organization in session/shared preference
					swipeView.setRefreshing(true);
					NavTrackDevice device = DeviceUtil.getDeviceInfo(ManagePinsActivity.this);
					if (ServerUtil.isConnected(ManagePinsActivity.this)) {
						// The last argument is the tapped subscription's pin, converted with
						// toString.
						new HttpChangeOrganizationTask().execute(
								device.getVersion(), device.getOsId(),
								device.getPhone(), device.getMac(), device.getImei(),
								pin.getPin().toString());
					} else {
						AlertHelper.notConnectedAlert(ManagePinsActivity.this).show();
					}
				}
			});

			// Identifies the active organization
			if (pin.getActive()) {
				// Only the active subscription gets the highlight; other rows keep the layout's
				// background.
				rowView.setBackgroundColor(getResources().getColor(
						R.color.track_ensure_pin_background_selected));
			}
			return rowView;
		}
	}

	/**
	 * Task to change organization in Manage Organizations view.
	 *
	 */
	private class HttpChangeOrganizationTask extends
			AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			return ServerUtil.connectDevice(params[0], params[1],
					params[2], params[3], params[4], params[5]);
		}

		@Override
		protected void onPostExecute(String result) {
			

			try {
				JSONObject json = new JSONObject(result);

				if ((json.has("success") && json.getBoolean("success"))) {
					SubscriptionDAO subscriptionDAO = new SubscriptionDAO();

					// The pin and status marked active come from the server response, not from the
					// tapped row.
					subscriptionDAO.getInstance(ManagePinsActivity.this)
							.setSubscriptionActive(json.getString("pin"),
									json.getString("authStatus"));

					Toast.makeText(ManagePinsActivity.this,
							"Success", Toast.LENGTH_SHORT).show();

				} else {

					Toast.makeText(ManagePinsActivity.this, "Failure",
							Toast.LENGTH_SHORT).show();

				}

				// Reloaded after both success and failure, so the highlight follows whatever the
				// database now holds.
				List<NavTrackSubscription> pins = new SubscriptionDAO()
						.getInstance(ManagePinsActivity.this).getSubscriptions();

				ViewPinsAdapter adapter = new ViewPinsAdapter(ManagePinsActivity.this,
						pins);

				setListAdapter(adapter);
				
				String title = getText(R.string.track_ensure) + " ("
						+ new SubscriptionDAO().getInstance(ManagePinsActivity.this).getActiveName()
						+ ")";
				setTitle(MenuFontCreator.createText(ManagePinsActivity.this, title));
				// Called after the database update, on success and failure alike.
				SessionManager.instantiateSession(ManagePinsActivity.this);

				if ((json.has("success") && json.getBoolean("success"))) {
					Intent intent = new Intent(ManagePinsActivity.this,
							MainMenuActivity.class);
					startActivity(intent);
					finish();
				}

			} catch (Exception e) {

				// Any exception, including an unparsable result, gives the same toast and skips
				// the list rebuild.
				Toast.makeText(ManagePinsActivity.this, "Failure",
						Toast.LENGTH_SHORT).show();

			}
			// Runs after both branches and after the catch, so the indicator is cleared once the
			// task finishes.
			swipeView.setRefreshing(false);
		}

	}

}
