package com.jalvomex.navtrack.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.jalvomex.navtrack.fragment.ManagerDeviceLocationFragment;
import com.jalvomex.navtrack.fragment.ViewDeviceInfoFragment;

import java.util.Arrays;

/**
 * One device of the organization for the manager: its details and its location, as two tabs. The
 * fragments read the device from this screen's intent.
 */
public class ManagerDeviceActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ManagerTripDeviceActivity.setTabs(this, new String[] {"Info", "Map"},
				Arrays.<Fragment>asList(new ViewDeviceInfoFragment(), new ManagerDeviceLocationFragment()));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
