/*
 * Builds a tab screen from titles and fragments, with action bar tabs and a ViewPager kept in
 * step: tapping a tab moves the pager, and swiping selects the tab. setTabs is static so the
 * device detail screen reuses it with its own two tabs. Here both Up and Back start the main menu
 * and finish.
 */
package com.jalvomex.navtrack.controller;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.jalvomex.navtrack.MenuFontCreator;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.fragment.ManagerDevicesFragment;
import com.jalvomex.navtrack.fragment.ManagerTripsFragment;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;

import java.util.Arrays;
import java.util.List;

/**
 * The manager menu: the organization's trips and devices as two tabs. Its caller finishes, so
 * Back opens the main menu.
 */
public class ManagerTripDeviceActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTabs(this, new String[] {"Trips", "Devices"},
				Arrays.<Fragment>asList(new ManagerTripsFragment(), new ManagerDevicesFragment()));
	}

	/**
	 * Shows the fragments as action bar tabs over the pager, as the live trip screen does.
	 */
	static void setTabs(FragmentActivity activity, String[] tabs, final List<Fragment> fragments) {
		// The content view must be set before the pager is looked up.
		activity.setContentView(R.layout.fragment_pager);
		String title = activity.getText(R.string.track_ensure) + " (" + new SubscriptionDAO().getInstance(activity).getActiveName() + ")";
		activity.setTitle(MenuFontCreator.createText(activity, title));
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		final ActionBar actionBar = activity.getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Only selection matters; unselecting and reselecting a tab do nothing.
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// Tab i shows fragment i, so tabs and fragments must be given in the same order
				// and count.
				pager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};
		for (String tab : tabs) {
			actionBar.addTab(actionBar.newTab().setText(tab).setTabListener(tabListener));
		}

		// The adapter hands out the prebuilt fragment instances by index; the page count is the
		// list's size.
		pager.setAdapter(new FragmentPagerAdapter(activity.getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return fragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}
		});
		// Selecting the tab calls onTabSelected, which sets the pager to the page it is already
		// on, so the two listeners don't loop.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up behaves like Back.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, MainMenuActivity.class));
		finish();
	}
}
