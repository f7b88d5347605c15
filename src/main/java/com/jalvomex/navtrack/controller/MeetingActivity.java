/*
 * Meeting screen: it loads one meeting from the local database, using the id passed in the
 * launching intent, and shows its pages as action-bar tabs over a ViewPager. Tabs and pages come
 * from the same status and sharing-mode checks, so a tab's position is also its page index.
 * Selecting a tab moves the pager, and swiping the pager selects the tab. The leave action runs
 * HttpLeaveMeetingTask, which calls the server and, on success, marks the meeting declined
 * locally, cancels its alarms, stops tracking for it and returns to ViewMeetingsActivity. Home and
 * Back also go to that list.
 */
package com.jalvomex.navtrack.controller;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.jalvomex.navtrack.AlertHelper;
import com.jalvomex.navtrack.AppConstants;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.MenuFontCreator;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.fragment.MeetingChecklistFragment;
import com.jalvomex.navtrack.fragment.MeetingDetailsFragment;
import com.jalvomex.navtrack.fragment.MeetingMapFragment;
import com.jalvomex.navtrack.service.NotificationService;
import com.jalvomex.navtrack.service.TrackingScheduleProcess;
import com.jalvomex.navtrack.sqlite.MeetingDAO;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;
import com.jalvomex.navtrack.valueobject.NavTrackMeeting;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

/**
 * This is the meeting page. 
 * This activity shows a MeetingDetailsFragment, a MeetingChecklistFragment and a MeetingMapFragment 
 * as swipeable pages of a ViewPager with matching tabs.
 * 
 */
public class MeetingActivity extends FragmentActivity {
	private final static String LOGTAG = MeetingActivity.class.getSimpleName();
	private SharedPreferences sharedPreferences;
	private ActionBar actionBar;
	/**
	 * Loaded once in onCreate; the tab setup, the page list and the leave task all read it.
	 */
	private NavTrackMeeting meeting;
	private ViewPager pager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.fragment_pager);
	
	    actionBar = getActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    
	    String title = getText(R.string.track_ensure) + " (" + (new SubscriptionDAO()).getInstance(this).getActiveName() + ")";
	    setTitle(MenuFontCreator.createText(this, title));
	    
	    sharedPreferences = getSharedPreferences("MyPrefs", Activity.MODE_MULTI_PROCESS);
	    
	    // The intent must carry extras; Bundle.getLong returns 0 when the key is absent, and the
	    // DAO lookup then uses 0 as the id.
	    Long meetingId = getIntent().getExtras().getLong("com.titantech.navtrack.meeting");
	    meeting = new MeetingDAO().getInstance(this).getMeeting(meetingId);
	    
	    // add pager and tabs
	    pager = (ViewPager) findViewById(R.id.pager);
	    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	    
	    TabListener tabListener = new TabListener() {
			@Override
			public void onTabReselected(Tab tab, FragmentTransaction ft) {
			}
			
			@Override
			public void onTabSelected(Tab tab, FragmentTransaction ft) {
	            ViewPager pager = (ViewPager) findViewById(R.id.pager);
	            pager.setCurrentItem(tab.getPosition());
			}
			
			@Override
			public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			}
		};
	    
		// add tabs
	    actionBar.addTab(actionBar.newTab().setText("Details").setTabListener(tabListener));
	    // This check must stay identical to the one used to build the fragment list, or a tab
	    // would open the wrong page. A cancelled meeting gets only Details. A meeting in a mode
	    // other than "see-all" whose user is not the host gets Details at 0 and Map at 1.
	    if (!meeting.getStatus().equals("cancelled")) {
		    if (meeting.getLocationSharingMode().equals("see-all") || meeting.getIsHost()) {
		    	actionBar.addTab(actionBar.newTab().setText("Checklist").setTabListener(tabListener));
		    }
		    actionBar.addTab(actionBar.newTab().setText("Map").setTabListener(tabListener));
	    }
	    
	    // add fragments and set adapter
	    List<Fragment> fragments = new Vector<Fragment>();
	    fragments.add(new MeetingDetailsFragment());
	    if (!meeting.getStatus().equals("cancelled")) {
	    	if (meeting.getLocationSharingMode().equals("see-all") || meeting.getIsHost()) {
	    		fragments.add(new MeetingChecklistFragment());
	    	}
	    	fragments.add(new MeetingMapFragment());
	    }
	    // The adapter's page count is the list size, which matches the number of tabs because both
	    // were built with the same conditions.
	    pager.setAdapter(new MeetingFragmentPagerAdapter(super.getSupportFragmentManager(), fragments));
	    
	    // add page change listener
		pager.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // When swiping between different app sections, select the corresponding tab.
                // We can also use ActionBar.Tab#select() to do this if we have a reference to the
                // Tab.
                actionBar.setSelectedNavigationItem(position);
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.meeting_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch (item.getItemId()) {
		case android.R.id.home:			
			Intent i = new Intent(this, ViewMeetingsActivity.class);
			startActivity(i);
			finish();
			break;
		case R.id.action_leave_meeting:
			// The server call is started only when a connection is reported; otherwise an alert is
			// shown and nothing changes.
			if (ServerUtil.isConnected(MeetingActivity.this)) {
				new HttpLeaveMeetingTask().execute();
			} else {
				AlertHelper.notConnectedAlert(MeetingActivity.this).show();
			}
			break;
		default:
			success = super.onOptionsItemSelected(item);
		}
		return success;
	}

	@Override
	public void onBackPressed() {
		// Back is sent to the meetings list instead of the previous screen, the same as the Up
		// button.
		Intent i = new Intent(this, ViewMeetingsActivity.class);
		startActivity(i);
		finish();
	}
	
	// asynchronous task to leave a meeting or decline a meeting invite
	private class HttpLeaveMeetingTask extends AsyncTask<Void, Void, String> {
		
		/**
		 * Set in doInBackground and read in onPostExecute, so the local decline records the same
		 * moment that was sent to the server.
		 */
		private Date time;


		@Override
		protected String doInBackground(Void... params) {
			Log.d(LOGTAG, "HttpLeaveMeetingTask");
			String responseString = null;
			
			time = new Date();
			NavTrackDevice device = DeviceUtil.getDeviceInfo(MeetingActivity.this);
			// The organization value is sent as the pin and is null if the key was never stored.
			String pin = sharedPreferences.getString("organization", null);
				
			// A meeting that still has an invite id is declined, with the time in milliseconds;
			// otherwise the user leaves a meeting they had joined.
			if (meeting.getInviteId() != null) {
		    	responseString = ServerUtil.declineMeetingInvite(pin, device, String.valueOf(meeting.getMeetingId()), String.valueOf(time.getTime()));
		    } else {
		    	responseString = ServerUtil.leaveMeeting(pin, device, String.valueOf(meeting.getMeetingId()));
		    }
			
			return responseString;
		}


		@Override
		protected void onPostExecute(String responseString) {
			super.onPostExecute(responseString);
			
			// A null response does nothing, and the user stays on this screen.
			if (responseString != null) {
				try {
					JSONObject responseObject = new JSONObject(responseString);
					// optBoolean returns false when "success" is missing or is not a boolean, so
					// local state is changed only on an explicit success.
					if (responseObject.optBoolean("success", false)) {
						// update local meeting
				        MeetingDAO meetingDAO = new MeetingDAO().getInstance(MeetingActivity.this);
				        meetingDAO.declineMeeting(meeting.getMeetingId(), time);
						
						Log.d(LOGTAG, "HttpLeaveMeetingTask onPostExecute: removing start/stop tracking alarms for the meeting");
						AlarmManager alarmManager = (AlarmManager) MeetingActivity.this.getSystemService(Context.ALARM_SERVICE);
						
						Intent intentStartTracking = new Intent(MeetingActivity.this, TrackingScheduleProcess.class);
						// PendingIntent.getService matches an existing intent only by request code
						// and intent, so these offsets must equal the ones used when the alarms
						// were scheduled. For meeting id 42 the codes are 10042 and 20042 here,
						// and 30042 to 60042 for the reminders.
						int requestCode = AppConstants.REQUEST_CODE_START_TRACKING_ALARM_FOR_MEETING + meeting.getMeetingId().intValue();
						PendingIntent pendingStartTracking = PendingIntent.getService(MeetingActivity.this, requestCode, intentStartTracking, PendingIntent.FLAG_UPDATE_CURRENT);
						alarmManager.cancel(pendingStartTracking);
						// Cancelling the PendingIntent itself, after removing the alarm, also
						// removes the token from the system, so a later lookup with the same code
						// does not return it.
						pendingStartTracking.cancel();

						requestCode = AppConstants.REQUEST_CODE_STOP_TRACKING_ALARM_FOR_MEETING + meeting.getMeetingId().intValue();
						pendingStartTracking = PendingIntent.getService(MeetingActivity.this, requestCode, intentStartTracking, PendingIntent.FLAG_UPDATE_CURRENT);
						alarmManager.cancel(pendingStartTracking);
						pendingStartTracking.cancel();
						
						Log.d(LOGTAG, "HttpLeaveMeetingTask onPostExecute: removing meeting reminders (notifications) alarms");
						Intent intentNotificationReminders = new Intent(MeetingActivity.this, NotificationService.class);
						requestCode = AppConstants.REQUEST_CODE_HALF_HOUR_REMINDER_NOTIFICATION + meeting.getMeetingId().intValue();
						PendingIntent pendingNotificationReminders = PendingIntent.getService(MeetingActivity.this, requestCode, intentNotificationReminders, PendingIntent.FLAG_UPDATE_CURRENT);
						alarmManager.cancel(pendingNotificationReminders);
						pendingNotificationReminders.cancel();

						requestCode = AppConstants.REQUEST_CODE_ONE_HOUR_REMINDER_NOTIFICATION + meeting.getMeetingId().intValue();
						pendingNotificationReminders = PendingIntent.getService(MeetingActivity.this, requestCode, intentNotificationReminders, PendingIntent.FLAG_UPDATE_CURRENT);
						alarmManager.cancel(pendingNotificationReminders);
						pendingNotificationReminders.cancel();

						requestCode = AppConstants.REQUEST_CODE_TWO_HOURS_REMINDER_NOTIFICATION + meeting.getMeetingId().intValue();
						pendingNotificationReminders = PendingIntent.getService(MeetingActivity.this, requestCode, intentNotificationReminders, PendingIntent.FLAG_UPDATE_CURRENT);
						alarmManager.cancel(pendingNotificationReminders);
						pendingNotificationReminders.cancel();

						requestCode = AppConstants.REQUEST_CODE_PREVIOUS_DAY_REMINDER_NOTIFICATION + meeting.getMeetingId().intValue();
						pendingNotificationReminders = PendingIntent.getService(MeetingActivity.this, requestCode, intentNotificationReminders, PendingIntent.FLAG_UPDATE_CURRENT);
						alarmManager.cancel(pendingNotificationReminders);
						pendingNotificationReminders.cancel();
						
						// The service gets the stopTracking flag and the meeting id, so it can end
						// any tracking already running for this meeting, beyond the alarms
						// cancelled above.
						Intent stopTrackingIntent = new Intent(MeetingActivity.this, TrackingScheduleProcess.class);
						stopTrackingIntent.putExtra("com.titantech.navtrack.stopTracking", true);
						stopTrackingIntent.putExtra("com.titantech.navtrack.meeting", meeting.getMeetingId());
						MeetingActivity.super.startService(stopTrackingIntent);

						// Like Home and Back, a successful leave always ends on the meetings list
						// and closes this screen.
						Intent in = new Intent(MeetingActivity.this, ViewMeetingsActivity.class);
						startActivity(in);
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(MeetingActivity.this, getText(R.string.error), Toast.LENGTH_LONG).show();
				}
			}
			
		}
		
		
	}
	
	
	/**
	 * Class for the adapter used by ViewPager
	 */
	private static class MeetingFragmentPagerAdapter extends FragmentPagerAdapter {
	    /**
	     * Holds the fragments built in onCreate; getItem returns these instances rather than
	     * creating new ones, and their order sets each page's position.
	     */
	    private List<Fragment> fragments;
	
	    public MeetingFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
	        super(fm);
	        this.fragments = fragments;
	    }
	
	    @Override
	    public Fragment getItem(int position) {
	        return this.fragments.get(position);
	    }
	
	    @Override
	    public int getCount() {
	        return this.fragments.size();
	    }
	
	}
}
