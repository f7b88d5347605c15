/*
 * Home screen for a manager or admin user: it titles the window with the active subscription name,
 * loads the stored session if no organization is saved yet, and places a single
 * ManagerDeviceLocationFragment in the container. The options menu is cut down to the items this
 * screen supports. Choosing the PIN item opens ManagePinsActivity and closes this screen.
 */
package com.jalvomex.navtrack.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.jalvomex.navtrack.MenuFontCreator;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.SessionManager;
import com.jalvomex.navtrack.fragment.ManagerDeviceLocationFragment;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;

/**
 * This is the home page for a manager / admin user. 
 * It hosts a ManagerDeviceLocationFragment showing the devices of the organization.
 */
public class ManagerViewAllDevicesActivity extends FragmentActivity {
	
	/**
	 * Kept from onCreate so onPrepareOptionsMenu can read the current trip id each time the menu
	 * is shown.
	 */
	private SharedPreferences sharedPreferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fragment);
		
		String title = getText(R.string.track_ensure) + " (" + (new SubscriptionDAO()).getInstance(this).getActiveName() + ")";
		setTitle(MenuFontCreator.createText(this, title));
		
		// MODE_MULTI_PROCESS makes the "MyPrefs" file re-read across processes, so values written
		// by other components show up here.
		sharedPreferences = getSharedPreferences("MyPrefs", Activity.MODE_MULTI_PROCESS);
		if (!sharedPreferences.contains("organization")) {		
			// get stored values from SharedPreferences 
			SessionManager.instantiateSession(this);
		}

		final FragmentManager fm = getSupportFragmentManager();
		// After a configuration change the FragmentManager restores the earlier fragment into the
		// container, so adding only when null avoids stacking a second copy.
		Fragment fragment = fm.findFragmentById(R.id.fragment_container);

		// create fragment if not yet added to container view
		if (fragment == null) {
			fragment = new ManagerDeviceLocationFragment();
			fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.actionbar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.removeItem(R.id.action_messages);
		menu.removeItem(R.id.action_settings);
		menu.removeItem(R.id.add_organization);
		menu.removeItem(R.id.action_end_trip);
		// "def" is the fallback for a missing key, so change_pin is hidden only for a real trip
		// id; an absent key or an empty string keeps it.
		String tripId = sharedPreferences.getString("tripId", "def");
		if (!tripId.isEmpty() && !tripId.equals("def")) {
			menu.removeItem(R.id.change_pin);
		}
		menu.removeItem(R.id.view_tracking_schedule);
		menu.removeItem(R.id.view_projects);
		menu.removeItem(R.id.view_current_project);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch (item.getItemId()) {
		case R.id.change_pin:
			Intent i = new Intent(this, ManagePinsActivity.class);
			startActivity(i);
			// Finishing here takes this screen off the back stack, so Back from the PIN screen
			// does not return to it.
			finish();
			break;
		default:
			success = super.onOptionsItemSelected(item);
		}
		return success;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

}
