/*
 * Lists the reminders stored through ReminderDAO and lets the user clear them. Opening the screen
 * cancels the reminder notification, and each resume reloads the list. Both clear-all and back
 * lead to ViewDeviceZonesActivity and finish this screen. The options menu is the shared action
 * bar menu with most of its items removed.
 */
package com.jalvomex.navtrack.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvomex.navtrack.MenuFontCreator;
import com.jalvomex.navtrack.NotificationHelper;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.sqlite.ReminderDAO;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;
import com.jalvomex.navtrack.valueobject.NavTrackMessage;

import java.util.List;

public class ReminderActivity extends Activity {
	
	private Button clear;
	private ListView reminders;
	private Typeface regularTF;
	private Typeface boldTF;
	private NotificationManager notificationManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the posted reminder notification, found by its fixed id, once the reminders are
		// being viewed.
		notificationManager.cancel(NotificationHelper.REMINDER_RECEIVED_NOTIFICATION_ID);
		// Replaces the action bar's home icon with the messages drawable.
		ImageView logo = (ImageView) findViewById(android.R.id.home);
	    logo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.messages));
		setContentView(R.layout.activity_reminders);
		String title = getText(R.string.track_ensure) + " (" + new SubscriptionDAO().getInstance(this).getActiveName() + ")";
		setTitle(MenuFontCreator.createText(this, title));
		regularTF = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf");
		boldTF = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf");
		reminders = (ListView) findViewById(R.id.listView1);
		clear = (Button) findViewById(R.id.clear_all);
		clear.setTypeface(regularTF);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes every stored reminder, then moves to the zones screen instead of
				// redrawing an empty list.
				new ReminderDAO().getInstance(ReminderActivity.this).clearReminders();
				Intent intent = new Intent(ReminderActivity.this, ViewDeviceZonesActivity.class);
				startActivity(intent);
				finish();
		}});
		TextView reminderTitle = (TextView) findViewById(R.id.reminders);
		reminderTitle.setTypeface(boldTF);
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		// Reloading here rather than in onCreate picks up reminders stored while the screen was in
		// the background.
		setReminders();
	}
	
	private void setReminders() {
		List<NavTrackMessage> messages = new ReminderDAO().getInstance(this).getReminders();
		TextView noRecMessages = (TextView) findViewById(R.id.no_messages_receieved);
		noRecMessages.setTypeface(regularTF);
		// An empty list only reveals the "no messages" text; the adapter is set only when there is
		// at least one reminder.
		if (messages.size() <=0){
			noRecMessages.setVisibility(View.VISIBLE);
		} else {
			noRecMessages.setVisibility(View.GONE);
	        RemindersAdapter receievedAdapter = new RemindersAdapter(ReminderActivity.this, messages);
	        reminders.setAdapter(receievedAdapter);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu mMenu) {
	    // Inflate your menu.
	    getMenuInflater().inflate(R.menu.actionbar_menu, mMenu);
	    return super.onCreateOptionsMenu(mMenu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Nine entries are removed from the shared menu, so only the remaining items of
		// actionbar_menu appear on this screen.
		menu.removeItem(R.id.action_messages);
		menu.removeItem(R.id.action_settings);
		menu.removeItem(R.id.add_organization);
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
		// The change_pin item opens ManagePinsActivity and finishes this screen; any other item
		// goes to the default handling.
		switch (item.getItemId()) {
		case R.id.change_pin:
			Intent i = new Intent(this, ManagePinsActivity.class);
			startActivity(i);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onBackPressed() {
		// The default back handling finishes this screen, and the zones screen is then started in
		// its place.
		super.onBackPressed();
		Intent intent = new Intent(this, ViewDeviceZonesActivity.class);
		startActivity(intent);
		finish();
	}
	
	public class RemindersAdapter extends ArrayAdapter<NavTrackMessage> {

		  private final Context context;
		  private final List<NavTrackMessage> messages;
		 
		  public RemindersAdapter(Context context, List<NavTrackMessage> messages) {
		    super(context, R.layout.list_item_reminder, messages);
		    this.context = context;
		    this.messages = messages;
		  }
		 
		  /**
		   * Inflates a fresh row on every call and ignores convertView, hence the suppressed
		   * ViewHolder warning.
		   */
		  @SuppressLint("ViewHolder")
		@Override
		  public View getView(int position, View convertView, ViewGroup parent) {
		    // choose a layout
		    NavTrackMessage message = messages.get(position);
		    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View rowView = inflater.inflate(R.layout.list_item_reminder, parent, false);
		 
		    TextView textView = (TextView) rowView.findViewById(R.id.reminder_reminder);
		    textView.setText(message.getMessage());
		    textView.setTypeface(regularTF);
 
		    textView = (TextView) rowView.findViewById(R.id.reminder_date);
		    // Shows the received value through its toString form, in bold, under the
		    // regular-weight message text.
		    textView.setText(message.getReceived().toString());
		    textView.setTypeface(boldTF);

		    return rowView;
		  }
	}
}
