/*
 * Hosts the trips list (ViewSchedulesFragment) as the other single-fragment screens are hosted. Its
 * callers finish, so Back opens the main menu.
 */
package com.jalvomex.navtrack.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.jalvomex.navtrack.MenuFontCreator;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.SessionManager;
import com.jalvomex.navtrack.fragment.ViewSchedulesFragment;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;

public class ViewSchedulesActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);

		// Same title format as the other screens: track_ensure text plus the active subscription
		// name.
		String title = getText(R.string.track_ensure) + " (" +
				new SubscriptionDAO().getInstance(this).getActiveName() + ")";
		setTitle(MenuFontCreator.createText(this, title));

		SharedPreferences sharedPref = this.getSharedPreferences(
				"MyPrefs", Context.MODE_MULTI_PROCESS);
		// Runs before the fragment is added, so the session already exists when the fragment is
		// created.
		if(!sharedPref.contains("organization")) { //Session ended, start it again.
			SessionManager.instantiateSession(this);
		}
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.fragment_container);
		// A fragment restored after recreation is reused; a new one is added only when the
		// container is empty.
		if(fragment == null){
			fragment = new ViewSchedulesFragment();
			fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}

	@Override
	public void onBackPressed() {
		// The callers finished, so the main menu is started explicitly.
		startActivity(new Intent(this, MainMenuActivity.class));
		finish();
	}
}
