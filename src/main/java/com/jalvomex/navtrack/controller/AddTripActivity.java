/*
 * Hosts the add-trip screen the same way the path screen is hosted. It builds a title from the app
 * name and the active subscription name, restarts the session if "organization" is gone from the
 * shared preferences, and puts an AddTripFragment into the fragment container.
 */
package com.jalvomex.navtrack.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.jalvomex.navtrack.MenuFontCreator;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.SessionManager;
import com.jalvomex.navtrack.fragment.AddTripFragment;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;

public class AddTripActivity extends FragmentActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);
		
		// The title is the track_ensure string with the active name in parentheses.
		String title = getText(R.string.track_ensure) + " (" + 
				new SubscriptionDAO().getInstance(AddTripActivity.this).getActiveName() + ")";
		setTitle(MenuFontCreator.createText(this, title));
		
		SharedPreferences sharedPref = this.getSharedPreferences(
				"MyPrefs", Context.MODE_MULTI_PROCESS);
		if(!sharedPref.contains("organization")) { //Session ended, start it again.
			SessionManager.instantiateSession(this);
		}
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        // A fragment already restored into the container is kept as is; a new one is created only
        // on a fresh start.
        if(fragment == null){
            fragment =  new AddTripFragment();
            fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
	}

}
