/*
 * Builds the list once in onCreate, with one formatted string for each stored schedule. Windows
 * saved while the screen is open show only after it is created again. With no schedules the
 * message view replaces the list, and Up and Back both start the main menu and finish.
 */
package com.jalvomex.navtrack.controller;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.jalvomex.navtrack.MenuFontCreator;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;
import com.jalvomex.navtrack.sqlite.TrackingScheduleDAO;
import com.jalvomex.navtrack.valueobject.NavTrackTrackingSchedule;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored weekly tracking windows: the day, and the hours from and to.
 */
public class ViewTrackingScheduleActivity extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tracking_schedule);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		String title = getText(R.string.track_ensure) + " (" + new SubscriptionDAO().getInstance(this).getActiveName() + ")";
		setTitle(MenuFontCreator.createText(this, title));
		getListView().setEmptyView(findViewById(R.id.message));

		// Days are Calendar.DAY_OF_WEEK values, which index the week day names directly.
		String[] days = new DateFormatSymbols().getWeekdays();
		List<String> windows = new ArrayList<String>();
		for (NavTrackTrackingSchedule schedule : new TrackingScheduleDAO().getInstance(this).getAllSchedules()) {
			// For example, day 2 from 8 to 17 reads "Monday  08:00 - 17:00" in an English locale;
			// %02d pads single-digit hours with a zero.
			windows.add(String.format("%s  %02d:00 - %02d:00", days[schedule.getDayOfWeek()], schedule.getFromHour(), schedule.getToHour()));
		}
		// Rows are the plain strings built above, shown in the platform's one-line list item.
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, windows));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up behaves like Back.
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
