/*
 * Shows a branded splash screen, then opens the screen matching the stored session. Stored
 * professional credentials lead to the appointment menu, a fleet logon to a fleet screen chosen by
 * the organization's fleet mode, and anything else to the main menu. Normally this choice runs by
 * itself after a delay posted in onResume and cancelled in onPause. When started with the exit
 * extra set, a button is shown instead and the same choice runs on tap.
 */
package com.jalvomex.navtrack.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.SessionManager;
import com.jalvomex.navtrack.controller.fleet.EnterDriverIdActivity;
import com.jalvomex.navtrack.controller.fleet.StartTrackingTripActivity;

public class SplashActivity extends Activity {
	private static final String LOGTAG = "SplashActivity";
	/**
	 * Delay in milliseconds before the automatic redirect.
	 */
	private static int LOADING_TIME = 2000;
	private Button button;
	private TextView ensure;
	private TextView track;
	/** Runs the timed redirect; what it holds is removed when the splash pauses. */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Log.d(LOGTAG, "onCreate");
		Log.d(LOGTAG, "SERVER_IP=https://navserver.example");

		setContentView(R.layout.activity_splash);

		Typeface boldTF = Typeface.createFromAsset(getAssets(),
				"fonts/Raleway-Bold.ttf");
		Typeface regularTF = Typeface.createFromAsset(getAssets(),
				"fonts/Raleway-Regular.ttf");

		track = (TextView) findViewById(R.id.track);
		ensure = (TextView) findViewById(R.id.ensure);

		track.setTypeface(regularTF);
		ensure.setTypeface(boldTF);

		button = (Button) findViewById(R.id.main_menu);

	}

	@Override
	protected void onResume() {
		super.onResume();

		setupView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The redirect is posted again by the next onResume.
		handler.removeCallbacksAndMessages(null);
	}

	private void setupView() {

		// Without the exit extra the redirect is timed and the button hidden; with it, nothing
		// happens until the button is tapped.
		if (!getIntent()
				.getBooleanExtra("com.titantech.navtrack.exit", false)) {

			// The Handler uses the main looper, so run() executes on the UI thread after
			// LOADING_TIME ms (2000 by default), unless the splash pauses first.
			handler.postDelayed(new Runnable() {

				/*
				 * Showing splash screen with a timer.
				 */

				@Override
				public void run() {
					Intent i;
					if (!SessionManager.getProfessionalCredentials(
							SplashActivity.this).trim().isEmpty()) {
						i = new Intent(SplashActivity.this,
								AppointmentMainMenuActivity.class);
					} else if (SessionManager.isLoggedInAsFleet(SplashActivity.this)) {
						String mode = SessionManager
								.getOrganizationFleetMode(SplashActivity.this);
						// Calling equals on the literal makes a null mode safe, so a missing fleet
						// mode falls through to EnterDriverIdActivity.
						if ("trip".equals(mode)) {
							i = new Intent(SplashActivity.this,
									StartTrackingTripActivity.class);
						} else {
							i = new Intent(SplashActivity.this,
									EnterDriverIdActivity.class);
						}
					} else {
						i = new Intent(SplashActivity.this,
								MainMenuActivity.class);
					}

					// CLEAR_TASK works only together with NEW_TASK; the pair empties the task, so
					// back cannot return to the splash or earlier screens.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(i);

					// finish SplashScreen
					finish();
				}
			}, LOADING_TIME);

			button.setVisibility(View.GONE);

		} else {
			Typeface regularTF = Typeface.createFromAsset(getAssets(),
					"fonts/Raleway-Regular.ttf");
			button.setVisibility(View.VISIBLE);
			button.setTypeface(regularTF);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Same routing as the timed path in setupView, so a change to one has to be
					// made to the other as well.
					Intent i;
					if (!SessionManager.getProfessionalCredentials(
							SplashActivity.this).trim().isEmpty()) {
						i = new Intent(SplashActivity.this,
								AppointmentMainMenuActivity.class);
					} else if (SessionManager.isLoggedInAsFleet(SplashActivity.this)) {
						String mode = SessionManager
								.getOrganizationFleetMode(SplashActivity.this);
						if ("trip".equals(mode)) {
							i = new Intent(SplashActivity.this,
									StartTrackingTripActivity.class);
						} else {
							i = new Intent(SplashActivity.this,
									EnterDriverIdActivity.class);
						}
					} else {
						i = new Intent(SplashActivity.this,
								MainMenuActivity.class);
					}

					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(i);
					finish();
				}
			});

		}

	}

	@Override
	public void onBackPressed() {

		if (getIntent().getBooleanExtra("com.titantech.navtrack.exit", false)) {
			super.onBackPressed();
			finish();
		} else {
			super.onBackPressed();
			finish();
		}
	}

}
