/*
 * Logs a professional in. The typed email and password go to the server together with the stored
 * organization value and the device details. A success response stores the password and
 * professional id in the session and opens the calendar. onCreate only opens the shared
 * preferences; the layout, title and button listener are set up in onResume, which also creates a
 * session when no organization is stored. A failed or unreadable response shows the login button
 * again with a logon failure toast.
 */
package com.jalvomex.navtrack.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvomex.navtrack.AlertHelper;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.MenuFontCreator;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.SessionManager;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;

import org.json.JSONObject;

public class ProfessionalLoginActivity extends Activity {

	private Button loginButton;
	private EditText emailText;
	private EditText passwordText;

	private SharedPreferences sharedPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Opened before super.onCreate and checked in onResume; the login task opens the same file
		// again itself.
		sharedPreferences = getSharedPreferences("MyPrefs",
				Context.MODE_MULTI_PROCESS);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {

		super.onResume();

		// The layout is set in onResume, so each resume inflates fresh views, loses any typed text
		// and attaches the listener again.
		setContentView(R.layout.activity_appointment_login);

		String title = getText(R.string.track_ensure) + " ("
				+ new SubscriptionDAO().getInstance(this).getActiveName() + ")";
		setTitle(MenuFontCreator.createText(this, title));

		// A session is created only when no organization is stored; if the key is still missing,
		// the login task sends a fixed default instead.
		if (!sharedPreferences.contains("organization")) {

			SessionManager.instantiateSession(this);
		}

		emailText = (EditText) this.findViewById(R.id.user_email);
		passwordText = (EditText) this.findViewById(R.id.user_password);

		// Set the Button Listener
		loginButton = (Button) this.findViewById(R.id.login_button);

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is hidden to prevent a second request while one is running; the
				// task's failure paths and the offline path show it again.
				loginButton.setVisibility(View.GONE);
				// Remember to check the internet connection
				if (ServerUtil.isConnected(ProfessionalLoginActivity.this)) {

					new HttpLoginTask().execute(emailText.getText().toString(),
							passwordText.getText().toString());

				} else {
					AlertHelper.notConnectedAlert(ProfessionalLoginActivity.this).show();
					loginButton.setVisibility(View.VISIBLE);
				}
			}
		});

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Back always leads to AppointmentMainMenuActivity, and this screen finishes.
		Intent i = new Intent(this, AppointmentMainMenuActivity.class);
		this.startActivity(i);
		this.finish();

	}

	/***
	 * Stores the professional's session and opens the calendar.
	 * 
	 * @param professionalId
	 */
	public void setSession(Long professionalId) {

		// Reads the password from the field at the time of the call. The calendar gets the id both
		// from the session and as an intent extra.
		SessionManager.setProfessionalCredentials(this, passwordText.getText()
				.toString());

		SessionManager.setProfessionalId(this, professionalId);

		Intent newIntent = new Intent(this, AppointmentCalendarActivity.class);

		newIntent.putExtra("com.titantech.navtrack.professionalId",
				professionalId);
		this.startActivity(newIntent);

		this.finish();

	}

	/***
	 * Logs the professional in on the server.
	 */
	private class HttpLoginTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {

			NavTrackDevice device = DeviceUtil
					.getDeviceInfo(ProfessionalLoginActivity.this);

			// Read on the background thread when the task runs, so it sees whatever value
			// onResume's session setup stored.
			String pin = getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS)
					.getString("organization", "def");

			return ServerUtil.professionalLogin(params[0], params[1],pin,device);

		}

		/**
		 * Handles the login response.
		 */
		@Override
		protected void onPostExecute(String result) {

			try {

				JSONObject object = new JSONObject(result);

				// Success needs a true success field. A missing field or false goes to the else
				// branch; a missing or non-numeric professionalId throws into the catch. Both
				// paths show the button again with a logon failure toast.
				if (object.has("success") && object.getBoolean("success")) {

					Toast.makeText(ProfessionalLoginActivity.this, "SUCCESS",
							Toast.LENGTH_LONG).show();
					
					Long professionalId = object.getLong("professionalId");

					setSession(professionalId);
				} else {

					loginButton.setVisibility(View.VISIBLE);

					CharSequence text = getText(R.string.logon_failure);

					Toast.makeText(ProfessionalLoginActivity.this, text,
							Toast.LENGTH_LONG).show();
				}

			} catch (Exception e) {

				loginButton.setVisibility(View.VISIBLE);

				CharSequence text = getText(R.string.logon_failure);

				Toast.makeText(ProfessionalLoginActivity.this, text,
						Toast.LENGTH_LONG).show();
			}

		}
	}
}
