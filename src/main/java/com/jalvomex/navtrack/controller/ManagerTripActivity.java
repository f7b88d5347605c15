/*
 * Hosts one trip's map for the manager (ManagerTripFragment), which reads the trip from this
 * screen's intent.
 */
package com.jalvomex.navtrack.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.jalvomex.navtrack.MenuFontCreator;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.fragment.ManagerTripFragment;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;

public class ManagerTripActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);

		// Same title format as the other screens: track_ensure text plus the active subscription
		// name.
		String title = getText(R.string.track_ensure) + " (" +
				new SubscriptionDAO().getInstance(this).getActiveName() + ")";
		setTitle(MenuFontCreator.createText(this, title));

		FragmentManager fm = getSupportFragmentManager();
		// After recreation, for example on rotation, the fragment manager restores the fragment
		// into the container. A new one is added only when none is found; adding unconditionally
		// would stack two.
		Fragment fragment = fm.findFragmentById(R.id.fragment_container);
		if(fragment == null){
			fragment = new ManagerTripFragment();
			fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}
}
