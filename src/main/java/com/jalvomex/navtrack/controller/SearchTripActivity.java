/*
 * Logs a driver onto a trip by trip number and trailer number, or resumes a stored trip without
 * asking. onResume forwards at once when the "MyPrefs" preferences already hold a tripId.
 * Otherwise it builds the form and, when online, checks any stored trip through
 * HttpAsyncCheckTripTask. That task either clears a finished trip or chains into HttpLoginTask
 * with the stored numbers. HttpLoginTask also serves the typed form, and on a valid reply calls
 * setSession, which saves the user and picks the next screen. The preferences, the progress bar,
 * logonInfo and existingTrip are shared state across these steps.
 */
package com.jalvomex.navtrack.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvomex.navtrack.AlertHelper;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.MenuFontCreator;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.SessionManager;
import com.jalvomex.navtrack.sqlite.LogonDAO;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;

import org.json.JSONObject;

public class SearchTripActivity extends Activity {

	private ProgressBar progressBar;
	private EditText tripNumberText;
	private EditText trailerNumberText;
	private Button loginButton;
	private SharedPreferences sharedpreferences;
	/**
	 * Trip array used to log on again: element 1 is sent as the trip number and element 2 as the
	 * trailer number, and both are checked for a demo trip in setSession.
	 */
	private String[] logonInfo;
	/**
	 * Set only when a stored trip was reported still open, and cleared when the user submits the
	 * form; setSession then sends the user to a trip screen instead of the schedules.
	 */
	private Boolean existingTrip = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// MODE_MULTI_PROCESS makes reads reload the "MyPrefs" file when another process has
		// changed it; the same file name is read again inside HttpAsyncCheckTripTask.
		sharedpreferences = getSharedPreferences("MyPrefs",
				MODE_MULTI_PROCESS);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	protected void onResume() {
		super.onResume();

		// "def" is the fallback when no trip id is stored; both it and an empty string mean no
		// trip is in progress.
		String tripId = sharedpreferences.getString("tripId",
				"def");

		if (!tripId.isEmpty() && !tripId.equals("def")) {
			String[] tripInfo = SessionManager.getTrip(this);
			// A trip or trailer number containing upper-case DEMO goes to AddTripActivity instead
			// of live tracking.
			if (tripInfo[1].contains("DEMO") || tripInfo[2].contains("DEMO")) {
				Intent i = new Intent(this, AddTripActivity.class);
				startActivity(i);
				finish();
			} else {
				Intent i = new Intent(this, LiveTripActivity.class);
				i.putExtra("com.titantech.navtrack.isLiveTrip", true);
				startActivity(i);
				finish();
			}
			// finish() does not stop this method, so it returns here and the layout and tasks below
			// do not run.
			return;
		}

		setContentView(R.layout.activity_login);

		String title = getText(R.string.track_ensure)
				+ " ("
				+ new SubscriptionDAO().getInstance(this).getActiveName()
				+ ")";
		setTitle(MenuFontCreator.createText(this, title));

		// Sets up the session when no organization is stored yet; both tasks send the value stored
		// under organization to the server, or "def" if it is absent.
		if (!sharedpreferences.contains("organization"))
			SessionManager.instantiateSession(this);

		tripNumberText = (EditText) findViewById(R.id.trip_number);
		trailerNumberText = (EditText) findViewById(R.id.trailer_number);
		loginButton = (Button) findViewById(R.id.login_button);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		// Offline, the form is hidden and only the retry controls show; the listeners for the form
		// are attached below on both paths.
		if (!ServerUtil.isConnected(this)) {
			tripNumberText.setVisibility(View.GONE);
			trailerNumberText.setVisibility(View.GONE);
			loginButton.setVisibility(View.GONE);
			((ImageView) findViewById(R.id.network_error_pic))
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.network)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.check_connection))
					.setVisibility(View.VISIBLE);

			Button refreshButton = (Button) findViewById(R.id.try_again);
			refreshButton.setVisibility(View.VISIBLE);
			refreshButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Retry just swaps the views back; the login listeners are already set.
					if (ServerUtil.isConnected(SearchTripActivity.this)) {
						progressBar.setProgress(0);
						progressBar.setVisibility(View.GONE);
						tripNumberText.setVisibility(View.VISIBLE);
						trailerNumberText.setVisibility(View.VISIBLE);
						loginButton.setVisibility(View.VISIBLE);
						((ImageView) findViewById(R.id.network_error_pic))
								.setVisibility(View.GONE);
						((TextView) findViewById(R.id.network))
								.setVisibility(View.GONE);
						((TextView) findViewById(R.id.check_connection))
								.setVisibility(View.GONE);
						((Button) findViewById(R.id.try_again))
								.setVisibility(View.GONE);
					}
				}
			});
		} else {

			// The local logon table is tried first, then the session trip. Either way the form is
			// hidden while the check task runs; with neither, the empty form stays visible.
			String[] logonInfo = new LogonDAO().getInstance(this)
					.getTripTrailer();

			if (logonInfo != null) {
				this.logonInfo = logonInfo;
				progressBar.setProgress(0);
				progressBar.setVisibility(View.VISIBLE);
				tripNumberText.setVisibility(View.GONE);
				trailerNumberText.setVisibility(View.GONE);
				loginButton.setVisibility(View.GONE);
				new HttpAsyncCheckTripTask().execute(logonInfo);
			} else if (SessionManager.getTrip(this) != null) {
				this.logonInfo = SessionManager.getTrip(this);
				progressBar.setProgress(0);
				progressBar.setVisibility(View.VISIBLE);
				tripNumberText.setVisibility(View.GONE);
				trailerNumberText.setVisibility(View.GONE);
				loginButton.setVisibility(View.GONE);
				new HttpAsyncCheckTripTask().execute(this.logonInfo);
			}
		}

		// Pressing Done on the trailer field submits through the login button; returning false
		// leaves the event unconsumed, so the keyboard's default Done handling still runs.
		trailerNumberText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							loginButton.performClick();
						}
						return false;
					}
				});

		// The form is hidden before validating, so every error path has to make it visible again.
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				progressBar.setProgress(0);
				progressBar.setVisibility(View.VISIBLE);
				tripNumberText.setVisibility(View.GONE);
				trailerNumberText.setVisibility(View.GONE);
				loginButton.setVisibility(View.GONE);
				String tripNumber = tripNumberText.getText().toString();
				String trailerNumber = trailerNumberText.getText()
						.toString();
				Boolean hasError = false;

				// Both fields are checked before deciding, so both can show an error at once;
				// input of only spaces counts as empty.
				if (tripNumber == null || tripNumber.trim().length() == 0) {
					tripNumberText.setError("Invalid trip number");
					hasError = true;
				}

				if (trailerNumber == null
						|| trailerNumber.trim().length() == 0) {
					trailerNumberText.setError("Invalid trailer number");
					hasError = true;
				}

				if (!hasError) {
					// The untrimmed text is stored with commit(), which writes synchronously,
					// while the trimmed text is what the server receives.
					SharedPreferences.Editor editor = sharedpreferences.edit();
					editor.putString("tripNumber",
							tripNumber);
					editor.putString("trailerNumber",
							trailerNumber);

					editor.commit();
					progressBar.setProgress(25);
					// A typed logon is treated as a new trip, so setSession opens the schedules
					// screen.
					existingTrip = false;
					new HttpLoginTask().execute(tripNumber.trim(),
							trailerNumber.trim());
				} else {
					// show the form again so the input can be corrected
					progressBar.setVisibility(View.GONE);
					tripNumberText.setVisibility(View.VISIBLE);
					trailerNumberText.setVisibility(View.VISIBLE);
					loginButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.actionbar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Drops entries that do not apply on this screen; change pin is kept only while no trip id
		// is stored.
		menu.removeItem(R.id.action_messages);
		menu.removeItem(R.id.action_settings);
		menu.removeItem(R.id.add_organization);
		menu.removeItem(R.id.action_end_trip);
		String tripId = sharedpreferences.getString("tripId",
				"def");

		if (!tripId.isEmpty() && !tripId.equals("def")) {
			menu.removeItem(R.id.change_pin);
		}
		menu.removeItem(R.id.view_tracking_schedule);
		menu.removeItem(R.id.view_projects);
		menu.removeItem(R.id.view_current_project);
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Up and change pin both start their screen and finish this one rather than returning
		// through the back stack.
		case android.R.id.home:
			Intent i = new Intent(this, MainMenuActivity.class);
			startActivity(i);
			finish();
			return true;
		case R.id.change_pin:
			i = new Intent(this, ManagePinsActivity.class);
			startActivity(i);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * After the default back handling finishes this screen, the main menu is started explicitly.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		Intent i = new Intent(this, MainMenuActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * Asks the server whether a stored trip is finished; of the array given to execute(), only
	 * element 0 is sent, together with the organization value and the device info.
	 */
	private class HttpAsyncCheckTripTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Progress marks the step of the chain: 25 here, 50 once a still-open answer arrives,
			// then HttpLoginTask normally finds 50 and raises it to 75, and 100 on logon.
			progressBar.setProgress(25);
			SharedPreferences sharedpreferences = getSharedPreferences(
					"MyPrefs", MODE_MULTI_PROCESS);
			String pin = sharedpreferences.getString(
					"organization", "def");
			NavTrackDevice device = DeviceUtil.getDeviceInfo(SearchTripActivity.this);
			return ServerUtil.getTripFromServer(params[0], pin, device);
		}


		@Override
		protected void onPostExecute(String resultJson) {
			JSONObject resultObj = new JSONObject();

			try {
				resultObj = new JSONObject(resultJson);

				// A finished trip clears the local trip data and shows the form. Any other answer
				// counts as still open and logs on again with the stored trip and trailer numbers.
				// No answer, or one that is not JSON, shows the form and keeps the stored trip.
				if (resultObj.has("complete")
						&& resultObj.getBoolean("complete")) {
					progressBar.setVisibility(View.GONE);
					tripNumberText.setVisibility(View.VISIBLE);
					trailerNumberText.setVisibility(View.VISIBLE);
					loginButton.setVisibility(View.VISIBLE);
					// Clearing both the local trip tables and the session trip stops the next
					// onResume from checking this trip again.
					new LogonDAO().getInstance(SearchTripActivity.this)
							.resetTripTables();
					SessionManager.removeTrip(SearchTripActivity.this);

				} else {
					existingTrip = true;
					if (ServerUtil.isConnected(SearchTripActivity.this)) {
						// Relogs with the stored trip (element 1) and trailer (element 2) numbers;
						// the progress is raised to 50 just after this call.
						new HttpLoginTask().execute(logonInfo[1], logonInfo[2]);
					} else {
						// Offline, only the alert is shown and the form stays hidden.
						AlertHelper.notConnectedAlert(SearchTripActivity.this).show();
					}
					progressBar.setProgress(50);
				}
			} catch (Exception e) {
				progressBar.setVisibility(View.GONE);
				tripNumberText.setVisibility(View.VISIBLE);
				trailerNumberText.setVisibility(View.VISIBLE);
				loginButton.setVisibility(View.VISIBLE);
				CharSequence text = getText(R.string.logon_failure);
				Toast toast = Toast.makeText(SearchTripActivity.this, text,
						Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

	/**
	 * Sends the trip and trailer numbers (params 0 and 1) with the organization value and device
	 * info. A reply counts as a logon only with both keys, a non-zero userId and a non-empty
	 * userType. Every other outcome, including a null or unparsable reply, shows the form again
	 * with the logon failure toast.
	 */
	private class HttpLoginTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// At 50 or above the check task ran first, so this is the third step and shows 75;
			// from the typed form the bar is at 25, so this shows 50.
			if (progressBar.getProgress() >= 50) {
				progressBar.setProgress(75);
			} else {
				progressBar.setProgress(50);
			}

			String pin = sharedpreferences.getString(
					"organization", "def");
			NavTrackDevice device = DeviceUtil.getDeviceInfo(SearchTripActivity.this);
			return ServerUtil.login(params[0], params[1], pin, device);
		}

		@Override
		protected void onPostExecute(String resultJson) {
			try {
				JSONObject resultObj = new JSONObject(resultJson);
				if (resultObj.has("userId") && resultObj.has("userType")) {
					Long userId = resultObj.getLong("userId");
					String userType = resultObj.getString("userType");
					if (userId != 0 && !userType.isEmpty()) {
						progressBar.setProgress(100);
						setSession(userId, userType);
					} else {
						progressBar.setVisibility(View.GONE);
						tripNumberText.setVisibility(View.VISIBLE);
						trailerNumberText.setVisibility(View.VISIBLE);
						loginButton.setVisibility(View.VISIBLE);
						CharSequence text = getText(R.string.logon_failure);
						Toast toast = Toast.makeText(SearchTripActivity.this,
								text, Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					progressBar.setVisibility(View.GONE);
					tripNumberText.setVisibility(View.VISIBLE);
					trailerNumberText.setVisibility(View.VISIBLE);
					loginButton.setVisibility(View.VISIBLE);
					CharSequence text = getText(R.string.logon_failure);
					Toast toast = Toast.makeText(SearchTripActivity.this, text,
							Toast.LENGTH_LONG);
					toast.show();
				}

			} catch (Exception e) {
				progressBar.setVisibility(View.GONE);
				tripNumberText.setVisibility(View.VISIBLE);
				trailerNumberText.setVisibility(View.VISIBLE);
				loginButton.setVisibility(View.VISIBLE);
				CharSequence text = getText(R.string.logon_failure);
				Toast toast = Toast.makeText(SearchTripActivity.this, text,
						Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

	/**
	 * Saves userId and userType with commit(), then opens the next screen and finishes this one.
	 * With existingTrip set, a trip or trailer number holding DEMO or demo goes to
	 * AddTripActivity, any other to LiveTripActivity. A typed logon goes to ViewSchedulesActivity.
	 * logonInfo is read only when existingTrip is set, which happens only after onResume assigned
	 * it, so a typed logon never touches the array.
	 */
	public void setSession(Long userId, String userType) {

		if (userType == null || userType.length() < 0) {
			tripNumberText.setError("Trip not found.");
		} else {

			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putLong("userId", userId);
			editor.putString("userType", userType);

			editor.commit();

			if (existingTrip
					&& (logonInfo[1].contains("DEMO")
							|| logonInfo[1].contains("demo")
							|| logonInfo[2].contains("DEMO") || logonInfo[2]
								.contains("demo"))) {
				Intent i = new Intent(this, AddTripActivity.class);
				startActivity(i);
				finish();
			} else if (existingTrip) {
			
				Intent i = new Intent(this, LiveTripActivity.class);
				startActivity(i);
				finish();
			} else {
				Intent i = new Intent(this, ViewSchedulesActivity.class);
				startActivity(i);
				finish();
			}
		}
	}
}
