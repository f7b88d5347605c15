/*
 * Shows the shared login layout with only the password field. A tap sends the password, the stored
 * organization pin and the device info to the server in a background task. A JSON reply with
 * "success" true stores the password as the manager's credentials and opens the manager menu. Any
 * other reply, including one that fails to parse, brings the button back with a failure toast. The
 * button is hidden while the request runs, so it can't be tapped again until the reply arrives.
 */
package com.jalvomex.navtrack.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import org.json.JSONObject;

/**
 * The manager's password for the active organization; a good one is kept and opens the manager
 * menu.
 */
public class ManagerLoginActivity extends Activity {

    EditText passwordText;
    Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The title is the track_ensure text followed by the active subscription's name in
        // brackets, the same format the other screens use.
        String title = getText(R.string.track_ensure) + " (" + new SubscriptionDAO().getInstance(this).getActiveName() + ")";
        setTitle(MenuFontCreator.createText(this, title));

        passwordText = (EditText) findViewById(R.id.manager_password);
        // The layout also holds trip and trailer number fields; GONE hides them and frees their
        // space, leaving only the password.
        passwordText.setVisibility(View.VISIBLE);
        findViewById(R.id.trip_number).setVisibility(View.GONE);
        findViewById(R.id.trailer_number).setVisibility(View.GONE);

        loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, no task starts: an alert shows and the button stays visible.
                if (ServerUtil.isConnected(ManagerLoginActivity.this)) {
                    // Hidden here and made visible again only on a failed reply in onPostExecute.
                    loginButton.setVisibility(Button.GONE);
                    new HttpManagerLoginTask().execute(passwordText.getText().toString());
                } else {
                    AlertHelper.notConnectedAlert(ManagerLoginActivity.this).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The main menu is started explicitly and this screen finished, rather than relying on the
        // back stack.
        startActivity(new Intent(this, MainMenuActivity.class));
        finish();
    }

    private class HttpManagerLoginTask extends AsyncTask<String, Void, String> {

        /**
         * Held so that a successful reply stores the password that was sent, not whatever the
         * field holds by then.
         */
        private String password;

        @Override
        protected String doInBackground(String... params) {
            password = params[0];
            // The organization pin comes from MyPrefs, with "def" sent when none is stored.
            String organization = getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS).getString("organization", "def");
            return ServerUtil.managerLogin(password, organization, DeviceUtil.getDeviceInfo(ManagerLoginActivity.this));
        }

        /**
         * Expects a JSON object with a boolean "success" field, as the other logins do.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // A reply without "success" counts as a failure, the same as "success" false.
                if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                    // Store, start, finish and return happen together on success; the return skips
                    // the failure handling below.
                    SessionManager.setManagerCredentails(ManagerLoginActivity.this, password);
                    startActivity(new Intent(ManagerLoginActivity.this, ManagerTripDeviceActivity.class));
                    finish();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached on every failure: "success" false or missing, or an exception while parsing.
            loginButton.setVisibility(Button.VISIBLE);
            Toast.makeText(ManagerLoginActivity.this, getText(R.string.logon_failure), Toast.LENGTH_LONG).show();
        }
    }
}
