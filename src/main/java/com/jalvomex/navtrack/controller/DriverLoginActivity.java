/*
 * Lets a driver log in with a PIN. Each resume rebuilds the screen from the shared login layout,
 * leaving only the PIN field visible, and starts a session when no organization is stored.
 * Pressing the button hides it. If the device is connected, a background task sends the PIN, the
 * stored organization and the device info to the server. On the UI thread, the reply either stores
 * the PIN and opens the schedules screen or brings the button back with a failure toast. Back
 * opens the main menu and closes this screen.
 */
package com.jalvomex.navtrack.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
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

public class DriverLoginActivity extends Activity {

    public static final String LOGTAG = "DriverLoginActivity";

    EditText driverPinText;
    Button loginButton;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Multi-process mode makes these preferences pick up values that another process wrote to
        // the same file.
        sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);
    }

    @Override
     protected void onResume() {
        super.onResume();

        // The layout is set here rather than in onCreate, so the views, the listener and the
        // title, with the current active subscription name, are rebuilt on every return to the
        // screen.
        setContentView(R.layout.activity_login);

        String title = getText(R.string.track_ensure) + " (" + new SubscriptionDAO().getInstance(this).getActiveName() + ")";
        setTitle(MenuFontCreator.createText(this, title));

        // A session is set up only when no organization is stored yet; if one is still missing,
        // the task later sends "def".
        if(!sharedPreferences.contains("organization"))
            SessionManager.instantiateSession(this);

        driverPinText = (EditText) findViewById(R.id.manager_password);
        driverPinText.setHint(getText(R.string.driver_pin));
        // A plain text class with no password variation, so the PIN is shown as typed, not masked.
        driverPinText.setInputType(InputType.TYPE_CLASS_TEXT);
        driverPinText.setVisibility(View.VISIBLE);
        ((EditText) findViewById(R.id.trip_number)).setVisibility(View.GONE);
        ((EditText) findViewById(R.id.trailer_number)).setVisibility(View.GONE);


        loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Hiding the button blocks a second request while one is running; every failure
            	// path makes it visible again.
            	loginButton.setVisibility(Button.GONE);

                if (ServerUtil.isConnected(DriverLoginActivity.this)) {
                    new HttpDriverLoginTask().execute(driverPinText.getText().toString());
                } else {
                	loginButton.setVisibility(Button.VISIBLE);
                	AlertHelper.notConnectedAlert(DriverLoginActivity.this).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Intent i = new Intent(DriverLoginActivity.this, MainMenuActivity.class);
        startActivity(i);
        finish();
    }


    private class HttpDriverLoginTask extends AsyncTask<String, Void, String> {

        private String driverPin;

        @Override
        protected String doInBackground(String... params) {
            // Kept in a field so that onPostExecute stores the PIN that was actually sent.
            driverPin = params[0];

            NavTrackDevice device = DeviceUtil.getDeviceInfo(DriverLoginActivity.this);

            SharedPreferences sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);
            String organization = sharedPreferences.getString("organization", "def");

            return ServerUtil.driverLogin(driverPin, organization, device);
        }


        /**
         * Expects a JSON object with a boolean "success" field.
         *
         * @param result
         */
        @Override
        protected void onPostExecute(String result) {

            try {
                JSONObject jsonObject = new JSONObject(result);
                // A reply with no "success" field, or with it set to false, counts as a failed
                // login; a reply that is not valid JSON throws and is handled by the catch below.
                if (jsonObject.has("success") && jsonObject.getBoolean("success")) {

                    // The PIN stored is the one that was sent, not the field's text, which may have
                    // been edited since.
                    SessionManager.setDriverPin(DriverLoginActivity.this, driverPin);

                    Intent i = new Intent(DriverLoginActivity.this, ViewSchedulesActivity.class);
                    // The extra tells the schedules screen that it was opened from driver login.
                    i.putExtra("com.titantech.navtrack.driverLogin", true);

                    startActivity(i);
                    finish();
                } else {
                    loginButton.setVisibility(Button.VISIBLE);
                    CharSequence text = getText(R.string.logon_failure);
                    Toast toast = Toast.makeText(DriverLoginActivity.this, text, Toast.LENGTH_LONG);
                    toast.show();
                }
            } catch (Exception e) {
                loginButton.setVisibility(Button.VISIBLE);
                CharSequence text = getText(R.string.logon_failure);
                Toast toast = Toast.makeText(DriverLoginActivity.this, text, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }
}
