/*
 * Hosts the device zones list fragment on an action-bar screen titled with the active subscription
 * name. onCreate makes sure a session exists, then adds ViewDeviceZonesFragment to the container
 * only when none is attached. A recreated activity therefore keeps the fragment the fragment
 * manager restored instead of stacking a second one. Up and back both lead to the main menu, and
 * the options menu drops most of the shared action bar entries.
 */
package com.jalvomex.navtrack.controller;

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
import com.jalvomex.navtrack.fragment.ViewDeviceZonesFragment;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;

public class ViewDeviceZonesActivity extends FragmentActivity {
	private SharedPreferences sharedPreferences;

	 public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_fragment);
            
            String title =  getText(R.string.track_ensure) + " (" +  new SubscriptionDAO().getInstance(this).getActiveName() + ")";
            setTitle(MenuFontCreator.createText(this, title));
            getActionBar().setDisplayHomeAsUpEnabled(true);
            
            // Same "MyPrefs" file the other screens use; its organization and tripId values drive
            // the session setup and the menu.
            sharedPreferences = getSharedPreferences("MyPrefs", MODE_MULTI_PROCESS);
            
            if(!sharedPreferences.contains("organization"))
        		SessionManager.instantiateSession(this);
                
                FragmentManager fm = getSupportFragmentManager();
                Fragment fragment = fm.findFragmentById(R.id.fragment_container);

                // commit() only schedules the add, so the fragment attaches once the transaction
                // runs after onCreate.
                if (fragment == null) {
                    fragment = new ViewDeviceZonesFragment();
                    fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
                }
            
	 }

		public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.actionbar_menu, menu);
			return super.onCreateOptionsMenu(menu);
		}
		
		public boolean onPrepareOptionsMenu(Menu menu) {
			menu.removeItem(R.id.action_settings);
			menu.removeItem(R.id.view_zones);
			menu.removeItem(R.id.add_organization);
			menu.removeItem(R.id.change_pin);
			menu.removeItem(R.id.action_end_trip);
					
			// "def" or an empty string means no trip id is stored.
			String tripId = sharedPreferences.getString("tripId", "def");
			
			if(!tripId.isEmpty() && !tripId.equals("def")) {
				menu.removeItem(R.id.change_pin);
			}
			menu.removeItem(R.id.view_tracking_schedule);
			menu.removeItem(R.id.view_projects);
			menu.removeItem(R.id.view_current_project);
			return super.onPrepareOptionsMenu(menu);
		}
		
		public boolean onOptionsItemSelected(MenuItem item) {
			// Handle item selection
		    switch (item.getItemId()) {
		        case android.R.id.home:
		            Intent i = new Intent(this, MainMenuActivity.class);
		            startActivity(i);
		            finish();
		            return true;
		        case R.id.change_pin:
		        	i = new Intent(this, ManagePinsActivity.class);
		            startActivity(i);
		            finish();
		            return true;
		        // Messages opens ReminderActivity and, like the other entries, finishes this
		        // screen.
		        case R.id.action_messages:
		        	i = new Intent(this, ReminderActivity.class);
		            startActivity(i);
		            finish();
		            return true;
		        default:
		            return super.onOptionsItemSelected(item);
		    }
		}
		
		/**
		 * After the default back handling, the main menu is started explicitly rather than
		 * returning to the previous screen.
		 */
		public void onBackPressed() {
			super.onBackPressed();
			Intent intent = new Intent(this, MainMenuActivity.class);
			startActivity(intent);
			finish();
		}
}
