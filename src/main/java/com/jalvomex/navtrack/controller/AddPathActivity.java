/*
 * Hosts the add-path screen. It titles the window with the app name plus the active subscription's
 * name, restarts the session when the shared preferences have no organization entry, and places an
 * AddPathFragment in the single fragment container.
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
import com.jalvomex.navtrack.fragment.AddPathFragment;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;

public class AddPathActivity extends FragmentActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);
		
		// The title reads as the track_ensure string followed by the active name in parentheses.
		String title = getText(R.string.track_ensure) + " (" + 
				new SubscriptionDAO().getInstance(AddPathActivity.this).getActiveName() + ")";
		setTitle(MenuFontCreator.createText(this, title));
		
		SharedPreferences sharedPref = this.getSharedPreferences(
				"MyPrefs", Context.MODE_MULTI_PROCESS);
		if(!sharedPref.contains("organization")) { //Session ended, start it again.
			SessionManager.instantiateSession(this);
		}
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        // After a configuration change the fragment manager restores the existing fragment, so a
        // new one is added only when the container is empty, which keeps two from stacking.
        if(fragment == null){
            fragment =  new AddPathFragment();
            fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
	}

}
