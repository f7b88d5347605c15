/*
 * Main menu for a tracking device. onCreate starts the background services: a location component
 * only when a trip id is stored, and the schedule and messages processes whenever they are not
 * running. onResume rebuilds the whole layout from shared preferences and the subscription
 * database on each return to the screen. The stored organization pin is checked with the server
 * through HttpConnectDeviceTask, and with no usable pin the user is sent to EnterPinActivity.
 * Preference checks treat an empty string and the default "def" alike as absent. Most navigation
 * starts another activity and finishes this one.
 */
package com.jalvomex.navtrack.controller;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvomex.navtrack.AlertHelper;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.MenuFontCreator;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.SessionManager;
import com.jalvomex.navtrack.service.LocationProcess;
import com.jalvomex.navtrack.service.LocationService;
import com.jalvomex.navtrack.service.MessagesProcess;
import com.jalvomex.navtrack.service.TrackingScheduleProcess;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;
import com.jalvomex.navtrack.valueobject.NavTrackSubscription;

import org.json.JSONObject;

public class MainMenuActivity extends Activity {

    /** Logging tag. **/
    private final static String LOGTAG = "MainMenuActivity";
	
    /** Shared Preferences. **/
    private SharedPreferences sharedPreferences;
    /** View Elements only needed inside this class. **/
    private Button tripButton, zonesButton, driverButton, managerButton, meetingsButton;
    /**
     * Hidden on every rebuild and shown only after the Continue Trip click.
     */
    private ProgressBar progress;
    private Typeface regularTF;
	
	/**
	 * Services are started before super.onCreate, so a stored trip restarts tracking even if the
	 * layout later fails. The schedule and messages processes are started whenever they are not
	 * already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//Initialize Shared Preferences and Fonts.
		sharedPreferences = this.getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);
		// Loaded once and applied to the labels and buttons set up in setViewElements; the title
		// uses MenuFontCreator instead.
		regularTF = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf");

		// start location service when there's an active trip.
		String tripId = sharedPreferences.getString("tripId", null);
		// As on the rest of the screen, "" and "def" mean no trip.
		if (tripId != null && !tripId.isEmpty() && !tripId.equals("def")) {
            // SessionManager.useFusedLocationProvider picks which location component runs.
            // LocationService is started without a running check, while LocationProcess is first
            // looked up with isMyServiceRunning.
            if (SessionManager.useFusedLocationProvider(this)) {
                Log.d(LOGTAG, "onCreate: starting LocationService");
                super.startService(new Intent(this, LocationService.class));
            } else {
                if (!isMyServiceRunning(LocationProcess.class)) {
                    super.startService(new Intent(this, LocationProcess.class));
                    Log.d(LOGTAG, "onCreate: LocationProcess Starting");
                } else
                    Log.d(LOGTAG, "onCreate: LocationProcess Running");
            }
		}
		// Both extras are true, so when first started here the process both refreshes the schedule
		// and plans the next tracking slot. The same pair is sent again after a successful device
		// connection.
		if (!isMyServiceRunning(TrackingScheduleProcess.class)) {
			Intent i = new Intent(this,	TrackingScheduleProcess.class);
			i.putExtra("com.titantech.navtrack.scheduleNextTrackingSlot", true);
			i.putExtra("com.titantech.navtrack.updateTrackingSchedule", true);

			super.startService(i);
			Log.d(LOGTAG, "onCreate: TrackingScheduleProcess Starting");
		} else
			Log.d(LOGTAG, "onCreate: TrackingScheduleProcess Running");
		if (!isMyServiceRunning(MessagesProcess.class))
			super.startService(new Intent(this, MessagesProcess.class));
		// No layout is set here; setContentView is left to onResume, so the screen is built fresh
		// on each resume.
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding here means changes made on other screens to the stored trip, passwords or pin
		// show up when the user comes back.
		setViewElements();
	}

	/**
	 * Set View Related Elements, called from onResume
	 */
	private void setViewElements() {
		// Inflating anew replaces every view, so the button fields always point at the current
		// layout, and listeners from a previous pass are dropped with the old views.
		setContentView(R.layout.activity_main_menu);

        // Set Title
		final String activeName = new SubscriptionDAO()
                .getInstance(this).getActiveName();
		// With no active name, the title shows the no-organization text in the parentheses
		// instead.
		if (activeName != null && !activeName.isEmpty()) {
			setTitle(MenuFontCreator.createText(this,
					getText(R.string.track_ensure) + " (" + activeName + ")"));
		} else {
			setTitle(MenuFontCreator.createText(this, getText(R.string.track_ensure) + " ("
                            + getText(R.string.no_organization) + ")"));
		}

		//      Connect Device
		if (!sharedPreferences.contains("organization")) {
			// Called only when the "organization" key has never been written, so the session can
			// fill preferences before the pin is read. If the key is still missing, the "def"
			// default below leads to the pin screen.
			SessionManager.instantiateSession(this);
		}

		String pin = sharedPreferences.getString("organization", "def");

		// A pin counts only when it is non-empty and not "def". Otherwise EnterPinActivity opens
		// and this activity finishes, but the rest of this method still runs on the finishing
		// activity.
		if (!pin.isEmpty() && !pin.equals("def")) {
			// Try to connect (a way to test the pin)
			NavTrackDevice device = DeviceUtil.getDeviceInfo(this);
			if (ServerUtil.isConnected(this)) {
				// The six arguments reach ServerUtil.connectDevice by position in doInBackground:
				// version, OS id, phone, MAC, IMEI, then pin. Reordering them here needs the same
				// change there.
				new HttpConnectDeviceTask().execute(device.getVersion(),
                        device.getOsId(),
                        device.getPhone(), device.getMac(), device.getImei(),
                        pin);
			} else {
				// Without a connection only the alert is shown; the menu is still built from
				// stored values.
				AlertHelper.notConnectedAlert(this).show();
			}
		} else {
			Intent i = new Intent(this, EnterPinActivity.class);
			startActivity(i);
			finish();
		}
		// Organization Name TextView
		TextView organization = (TextView) findViewById(R.id.organization);
		organization.setText(new SubscriptionDAO().getInstance(this)
                .getActiveName());
		organization.setTypeface(regularTF);
		// Show PIN as well
		TextView pinNumber = (TextView) findViewById(R.id.pin_number);
		pinNumber.setText(new SubscriptionDAO().getInstance(this)
                .getActivePin());
		pinNumber.setTypeface(regularTF);

		// TextView to identify if navtrack is running a trip or not
		TextView tracking = (TextView) findViewById(R.id.tracking);
		tracking.setTypeface(regularTF);

		// TextView to identify device authorisation
		TextView authorization = (TextView) findViewById(R.id.authorization);
		authorization.setTypeface(regularTF);

		// Each key defaults to "def", so a missing key, the "def" placeholder and an empty string
		// all take the same branch below.
		String tripId = sharedPreferences.getString("tripId", "def");
		String authorizationStatus = sharedPreferences.getString("deviceAuthorization", "def");
		String managerPassword = sharedPreferences.getString("managerPassword", "def");
		String driverPin = sharedPreferences.getString("driverPin", "def");

		// Set appropriate label on trip
		if (tripId.isEmpty() || tripId.equals("def")) {
			tracking.setText(R.string.no_active_trip);
		} else {
			tracking.setText(R.string.currently_tracking_trip);
		}

		// Set appropriate label on device authorization
		CharSequence devStat = getText(R.string.device_authorization_status);
		if (authorizationStatus.isEmpty() || authorizationStatus.equals("def")) {
			// For example, with no stored status the label reads the status text followed by ":
			// N/A".
			authorization.setText(devStat + ": N/A");
		} else {
			authorization.setText(devStat + ": " + authorizationStatus);
		}

		progress = (ProgressBar) findViewById(R.id.progress);
		progress.setVisibility(View.GONE);

		// Start Trip Button
		tripButton = (Button) findViewById(R.id.start_trip);
		tripButton.setTypeface(regularTF);
		tripButton.setVisibility(View.VISIBLE);

		// Driver Login Button
		driverButton = (Button) findViewById(R.id.login_driver);
		driverButton.setTypeface(regularTF);
		driverButton.setVisibility(View.VISIBLE);

		// Manager Login Button
		managerButton = (Button) findViewById(R.id.login_manager);
		managerButton.setTypeface(regularTF);
		managerButton.setVisibility(View.VISIBLE);

		// View Device Zones Button
		zonesButton = (Button) findViewById(R.id.device_zone_button);
		zonesButton.setTypeface(regularTF);
		zonesButton.setVisibility(View.VISIBLE);
		zonesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every navigation listener except the meetings one removes the "exit" extra from
				// the intent that started this activity before leaving.
				getIntent().removeExtra("com.titantech.navtrack.exit");
				Intent i = new Intent(MainMenuActivity.this,
						ViewDeviceZonesActivity.class);
				i.putExtra("com.titantech.navtrack.isDevice", true);
				startActivity(i);
				finish();
			}
		});

		// View Meetings Button
		meetingsButton = (Button) findViewById(R.id.view_meetings_button);
		meetingsButton.setTypeface(regularTF);
		meetingsButton.setVisibility(View.VISIBLE);
		meetingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainMenuActivity.this,
						ViewMeetingsActivity.class);
				startActivity(i);
				finish();
			}
		});

		// With a trip stored, the button becomes Continue Trip and the zones and driver buttons
		// are hidden. That hiding persists even though the driver label and listener are still set
		// further down.
		if (tripId == null || tripId.isEmpty() || tripId.equals("def")) {
			tripButton.setText(R.string.start_trip);
			tripButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getIntent().removeExtra("com.titantech.navtrack.exit");
					Intent i = new Intent(MainMenuActivity.this,
							SearchTripActivity.class);
					startActivity(i);
					finish();
				}
			});
		} else {
			tripButton.setText(R.string.continue_trip);
			tripButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getIntent().removeExtra("com.titantech.navtrack.exit");
					// The buttons are hidden and the spinner shown around finish(), so the spinner
					// is visible only until the activity is torn down.
					tripButton.setVisibility(View.GONE);
					managerButton.setVisibility(View.GONE);
					driverButton.setVisibility(View.GONE);
					meetingsButton.setVisibility(View.GONE);

					Intent i = new Intent(MainMenuActivity.this,
							LiveTripActivity.class);
					i.putExtra("com.titantech.navtrack.isLiveTrip", true);
					startActivity(i);
					finish();
					progress.setVisibility(View.VISIBLE);
				}
			});
			zonesButton.setVisibility(View.GONE);
			driverButton.setVisibility(View.GONE);
		}

		// A stored manager password switches the button from the manager login to the manager
		// menu.
		if (managerPassword.isEmpty() || managerPassword.equals("def")) {
			managerButton.setText(R.string.login_manager);
			managerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getIntent().removeExtra("com.titantech.navtrack.exit");
					Intent i = new Intent(MainMenuActivity.this,
							ManagerLoginActivity.class);
					startActivity(i);
					finish();
				}
			});
		} else {
			managerButton.setText(R.string.manager_menu);
			managerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getIntent().removeExtra("com.titantech.navtrack.exit");
					Intent i = new Intent(MainMenuActivity.this,
							ManagerTripDeviceActivity.class);
					startActivity(i);
					finish();
				}
			});
		}

		// A stored driver pin switches the button to the schedule list, opened with the
		// driverLogin extra set.
		if (driverPin.isEmpty() || driverPin.equals("def")) {
			driverButton.setText(R.string.login_driver);
			driverButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getIntent().removeExtra("com.titantech.navtrack.exit");
					Intent i = new Intent(MainMenuActivity.this,
							DriverLoginActivity.class);
					startActivity(i);
					finish();
				}
			});
		} else {
			driverButton.setText(R.string.view_trips);
			driverButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getIntent().removeExtra("com.titantech.navtrack.exit");
					Intent i = new Intent(MainMenuActivity.this,
							ViewSchedulesActivity.class);
					i.putExtra("com.titantech.navtrack.driverLogin", true);
					startActivity(i);
					finish();
				}
			});
		}
	}

	/**
	 * Check if a service is running.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service the system reports. A match is by fully
		// qualified class name, and the first match returns true.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing beyond the framework call.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.actionbar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Unused items are stripped first. Of the two project items only one stays: the current
		// project when a real project id is stored, otherwise the project list.
		menu.removeItem(R.id.action_messages);
		menu.removeItem(R.id.action_settings);
		menu.removeItem(R.id.add_organization);
		menu.removeItem(R.id.view_zones);
		menu.removeItem(R.id.action_end_trip);

		String currentProjectId = sharedPreferences.getString("currentProjectId", "def");
		if (!currentProjectId.isEmpty() && !currentProjectId.equals("def")) {
			menu.removeItem(R.id.view_projects);
		} else {
			menu.removeItem(R.id.view_current_project);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.change_pin:

			String tripId = sharedPreferences.getString("tripId", "def");
			String currentProjectId = sharedPreferences.getString("currentProjectId", "def");
			// Changing the pin is refused while a trip or a project is active. The info alert is
			// shown and this screen stays open.
			if ((!tripId.isEmpty() && !tripId.equals("def"))
					|| (!currentProjectId.isEmpty() && !currentProjectId.equals("def"))) {
				AlertHelper.infoAlert(this, getText(R.string.trip_or_project_in_progress),
						getText(R.string.trip_or_project_in_progress_message)).show();
			} else {
				Intent i = new Intent(this, ManagePinsActivity.class);
				startActivity(i);
				finish();
			}
			break;

		case R.id.view_zones:
			Intent i = new Intent(this, ViewDeviceZonesActivity.class);
			startActivity(i);
			finish();
			break;

		case R.id.view_tracking_schedule:
			Intent scheduleIntent = new Intent(this, ViewTrackingScheduleActivity.class);
			startActivity(scheduleIntent);
			finish();
			break;

		case R.id.view_projects:
			Intent projectsIntent = new Intent(this, ProjectsActivity.class);
			startActivity(projectsIntent);
			finish();

			break;

		case R.id.view_current_project:
			Intent projectIntent = new Intent(this, ProjectActivity.class);
			// Passes the stored project id; onPrepareOptionsMenu only offers this item when that
			// id is real.
			projectIntent.putExtra("com.titantech.navtrack.project", sharedPreferences.getString("currentProjectId", "def"));
			startActivity(projectIntent);
			finish();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onBackPressed() {

		// Back clears the task and starts SplashActivity in a new task with the exit extra set,
		// then shows the toast and finishes this screen.
		Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("com.titantech.navtrack.exit", true);
		startActivity(intent);
		Toast.makeText(this, "Press again to close", Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Http connection task for device validation and updating organization
	 * details.
	 * 
	 */
	private class HttpConnectDeviceTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			// Runs off the main thread and hands the raw server response string to onPostExecute.
			return ServerUtil.connectDevice(params[0], params[1], params[2],
					params[3], params[4], params[5]);
		}

		@Override
		protected void onPostExecute(String result) {

			try {

				// A null or non-JSON result throws here and lands in the catch, giving the same
				// invalid-pin toast as a false "success".
				JSONObject json = new JSONObject(result);

				// A missing or false "success" is reported as an invalid pin or device, and the menu
				// stays as built.
				if ((json.has("success") && json.getBoolean("success"))) {

					NavTrackSubscription subscription = new NavTrackSubscription();
					subscription.setActive(true);
					// A missing "businessType" also throws into the catch. The value only decides
					// the redirect below.
					subscription.setBusinessType(json
							.getString("businessType"));
					// Update Tracking Schedule
					Intent i = new Intent(MainMenuActivity.this, TrackingScheduleProcess.class);
					i.putExtra("com.titantech.navtrack.updateTrackingSchedule", true);
					i.putExtra("com.titantech.navtrack.scheduleNextTrackingSlot", true);
					startService(i);

					// and redirect.
					if (subscription.getBusinessType().equals("appointment-management")) {
						// Only "appointment-management" switches to AppointmentMainMenuActivity;
						// any other type leaves this menu in place.
						Intent intent = new Intent(MainMenuActivity.this, AppointmentMainMenuActivity.class);
						startActivity(intent);
						finish();
					}
				} else {
					Toast.makeText(MainMenuActivity.this, getText(R.string.invalid_pin_device),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Log.e(LOGTAG, "HttpConnectDeviceTask onPostExecute Exception: "
						+ e.toString(), e);
				CharSequence invalidPinDevice = getText(R.string.invalid_pin_device);
				Toast.makeText(MainMenuActivity.this, invalidPinDevice,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}
