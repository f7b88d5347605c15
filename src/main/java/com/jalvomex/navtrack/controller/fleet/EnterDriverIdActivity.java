/*
 * Lets a fleet driver enter a driver ID, links it to the organization on the server and then moves
 * on to the tracking-mode screen. If the session already holds a driver ID, the activity skips
 * straight ahead. Otherwise the submit button sends the ID, the stored organization PIN and the
 * device info through a background task. A successful reply saves the ID in the session and checks
 * the fine-location permission, asking for it if needed, before the tracking-mode activity
 * replaces this one. When a prompt was needed, onRequestPermissionsResult completes the same
 * hand-off once the user answers.
 */
package com.jalvomex.navtrack.controller.fleet;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.SessionManager;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterDriverIdActivity extends Activity {
    private static final String TAG = EnterDriverIdActivity.class.getSimpleName();
    /**
     * Request code that ties the location prompt to its answer in onRequestPermissionsResult.
     * StartTrackingTripActivity uses the same value, but each activity receives only the results
     * of its own prompts.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 100;
    private EditText driverIdTxt;
    private Button submitBtn;
    private TextView orgNameTxt;
    private ImageView orgBannerImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String fleetDriverId = SessionManager.getFleetDriverId(EnterDriverIdActivity.this);
        // A saved driver ID means this device was already linked, so the entry screen is skipped;
        // setupViewComponents still runs below on the finishing activity.
        if (fleetDriverId != null) {
            startDriverTrackingModeActivity();
        }

        setupViewComponents();
    }


    private void setupViewComponents() {
        setContentView(R.layout.activity_enter_driver_id);
        orgNameTxt = (TextView) findViewById(R.id.org_name_txt);
        orgBannerImg = (ImageView) findViewById(R.id.org_banner_img);
        driverIdTxt = (EditText) findViewById(R.id.driver_id_edit_txt);
        submitBtn = (Button) findViewById(R.id.submit_button);

        String orgName = SessionManager.getOrganizationName(EnterDriverIdActivity.this);
        orgNameTxt.setText(orgName);

        String bannerUrl = SessionManager.getOrganizationBannerUrl(EnterDriverIdActivity.this);
        if (bannerUrl != null) {
            Picasso.with(this).load(bannerUrl).into(orgBannerImg, new Callback.EmptyCallback() {
                @Override
                public void onSuccess() {
                    orgBannerImg.setVisibility(View.VISIBLE);
                }
            });
        }

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String driverId = driverIdTxt.getText().toString();
                // Only an empty field is rejected. Input made only of spaces is sent to the server
                // exactly as typed.
                if (driverId.isEmpty()) {
                    Toast.makeText(EnterDriverIdActivity.this, R.string.please_enter_a_driver_id, Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.d(TAG, "submitBtn onClick: driverId=" + driverId);
                // The organization PIN comes from the session rather than from this screen, and it
                // travels with the driver ID and the device details.
                String pin = SessionManager.getOrganizationPin(EnterDriverIdActivity.this);
                NavTrackDevice navTrackDevice = DeviceUtil.getDeviceInfo(EnterDriverIdActivity.this);
                // The network call runs off the UI thread inside the task, and its reply is
                // handled back on the UI thread in onPostExecute.
                HttpConnectDriverTask task = new HttpConnectDriverTask(driverId, pin, navTrackDevice);
                task.execute();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // Only one permission is requested, so only the first result is checked. An empty
                // result array, which a cancelled prompt can produce, counts as a denial: the user
                // stays here and sees a toast, while the driver ID is already saved.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDriverTrackingModeActivity();
                } else {
                    Toast.makeText(this, R.string.app_requires_access_to_location_services, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void checkLocationPermissionsAndStartDriverTrackingModeActivity() {
        // If the permission is missing, the hand-off waits for the asynchronous answer in
        // onRequestPermissionsResult. If it is already granted, the next screen starts at once.
        if (ContextCompat.checkSelfPermission(EnterDriverIdActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(EnterDriverIdActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        } else {
            startDriverTrackingModeActivity();
        }
    }

    private void startDriverTrackingModeActivity() {
        Intent intent = new Intent(EnterDriverIdActivity.this, DriverTrackingModeActivity.class);
        // NEW_TASK together with CLEAR_TASK makes the tracking screen the root of a fresh task, so
        // Back from it cannot return to ID entry; finish then closes this instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Holds the inputs captured on the UI thread, so the background call needs no access to the
     * views.
     */
    private class HttpConnectDriverTask extends AsyncTask<Void, Void, String> {
        private String driverId;
        private String pin;
        private NavTrackDevice device;

        public HttpConnectDriverTask(String driverId, String pin, NavTrackDevice device) {
            this.driverId = driverId;
            this.pin = pin;
            this.device = device;
        }

        @Override
        protected String doInBackground(Void... params) {
            return ServerUtil.connectDriver(driverId, pin, device);
        }

        @Override
        protected void onPostExecute(String s) {
            // The reply must be a JSON object with a boolean "success". When it is false, no
            // screen change or message follows. A malformed reply or a missing key ends in the
            // catch, which logs the raw reply and shows a generic error toast.
            try {
                JSONObject json = new JSONObject(s);
                boolean success = json.getBoolean("success");
                if (success) {
                    SessionManager.setFleetDriverId(EnterDriverIdActivity.this, driverId);
                    checkLocationPermissionsAndStartDriverTrackingModeActivity();
                }
            } catch (JSONException e) {
                Log.e(TAG, "Exception in HttpStartTrackingTripTask [s=" + s + "]: " + e.getMessage(), e);
                Toast.makeText(EnterDriverIdActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
