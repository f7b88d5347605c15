/*
 * Lets a fleet user enter a trip number, confirms it with the server, and then starts background
 * location tracking before handing over to the in-trip screen. A trip number already saved in the
 * session sends the activity straight to the permission check and the location start. Otherwise
 * the start button runs a background task with the trip number, the stored PIN and the device
 * info. If the server finds the trip, the number is saved and the same permission-then-start path
 * runs, and onRequestPermissionsResult finishes it when a prompt was needed. The options menu ends
 * the fleet session and returns to PIN entry.
 */
package com.jalvomex.navtrack.controller.fleet;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.jalvomex.navtrack.controller.EnterPinActivity;
import com.jalvomex.navtrack.service.LocationService;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class StartTrackingTripActivity extends Activity {
    private static final String TAG = StartTrackingTripActivity.class.getSimpleName();
    /**
     * This value matches the one in EnterDriverIdActivity. Permission results go only to the
     * activity that asked, so the two never collide.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 100;
    private EditText tripNumberEditTxt;
    private Button startTrackingBtn;
    private TextView orgNameTxt;
    private ImageView orgBannerImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String fleetRefTripId = SessionManager.getFleetRefTripId(StartTrackingTripActivity.this);
        // A saved trip ID means a trip is already under way, so tracking resumes without asking
        // for the number again. setupViewComponents still runs afterwards.
        if (fleetRefTripId != null) {
            checkLocationPermissionsAndStartLocationServiceAndSwitchToNextActivity();
        }

        setupViewComponents();
    }

    private void setupViewComponents() {
        setContentView(R.layout.activity_start_tracking_trip);
        orgNameTxt = (TextView) findViewById(R.id.org_name_txt);
        orgBannerImg = (ImageView) findViewById(R.id.org_banner_img);
        tripNumberEditTxt = (EditText) findViewById(R.id.trip_number_edit_txt);
        // The start button is the only way to begin a new trip from this screen; the banner and
        // name are display only.
        startTrackingBtn = (Button) findViewById(R.id.start_button);

        String orgName = SessionManager.getOrganizationName(StartTrackingTripActivity.this);
        orgNameTxt.setText(orgName);

        String bannerUrl = SessionManager.getOrganizationBannerUrl(StartTrackingTripActivity.this);
        if (bannerUrl != null) {
            // The banner is revealed only after a successful load, so a missing URL or a failed
            // download leaves the layout's default visibility.
            Picasso.with(this).load(bannerUrl).into(orgBannerImg, new Callback.EmptyCallback() {
                @Override
                public void onSuccess() {
                    orgBannerImg.setVisibility(View.VISIBLE);
                }
            });
        }

        startTrackingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tripNumber = tripNumberEditTxt.getText().toString();
                // Only an empty field is rejected. The trip number is sent untrimmed, exactly as
                // typed.
                if (tripNumber.isEmpty()) {
                    Toast.makeText(StartTrackingTripActivity.this, R.string.please_enter_a_trip_number, Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.d(TAG, "startTrackingBtn onClick: tripNumber=" + tripNumber);
                String pin = SessionManager.getOrganizationPin(StartTrackingTripActivity.this);
                NavTrackDevice navTrackDevice = DeviceUtil.getDeviceInfo(StartTrackingTripActivity.this);
                // The server lookup runs in the background task. Its reply, handled in
                // onPostExecute, decides whether tracking starts.
                HttpStartTrackingTripTask task = new HttpStartTrackingTripTask(tripNumber, pin, navTrackDevice);
                task.execute();
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.actionbar_fleet_menu, menu);
        // Inflating the fleet menu adds the change-PIN item that onOptionsItemSelected handles.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.change_pin: {
                // Ends the fleet session through SessionManager before opening PIN entry, and
                // finish then removes this screen so Back cannot return to it.
                SessionManager.quitFleetBusinessTypeSession(StartTrackingTripActivity.this);
                Intent intent = new Intent(StartTrackingTripActivity.this, EnterPinActivity.class);
                startActivity(intent);
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // A grant starts the service and switches screens. A denial, or an empty result
                // from a cancelled prompt, only shows a toast; a trip number saved earlier stays
                // in the session, so the check runs again the next time this activity is created.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocatoinService();
                } else {
                    Toast.makeText(this, R.string.app_requires_access_to_location_services, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void checkLocationPermissionsAndStartLocationServiceAndSwitchToNextActivity() {
        // Without fine-location permission, the prompt is shown and the start waits for
        // onRequestPermissionsResult. With the permission already granted, the service starts at
        // once.
        if (ContextCompat.checkSelfPermission(StartTrackingTripActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(StartTrackingTripActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        } else {
            startLocatoinService();
        }
    }

    private void startLocatoinService() {
        Log.d(TAG, "starting LocationService (Fused Location Provider)");
        // The service is started before the switch, so it keeps running after this activity
        // finishes. The tracking screen then opens as the root of a new task, which clears the
        // back stack.
        super.startService(new Intent(StartTrackingTripActivity.this, LocationService.class));

        Intent intent = new Intent(StartTrackingTripActivity.this, TrackingTripActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by the fully qualified class name that the system reports for each running
        // service. Integer.MAX_VALUE as the limit asks for every entry the system will return.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private class HttpStartTrackingTripTask extends AsyncTask<Void, Void, String> {
        private String tripNumber;
        private String pin;
        private NavTrackDevice device;

        public HttpStartTrackingTripTask(String tripNumber, String pin, NavTrackDevice device) {
            this.tripNumber = tripNumber;
            this.pin = pin;
            this.device = device;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Note the argument order: the PIN comes first and the trip number second, the reverse
            // of this task's constructor.
            return ServerUtil.startTrackingTrip(pin, tripNumber, device);
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // The reply must be a JSON object with a boolean "found". True saves the trip
                // number and starts tracking, and false tells the user the trip was not found. A
                // malformed reply or a missing key ends in the catch with a generic error.
                JSONObject json = new JSONObject(s);
                boolean found = json.getBoolean("found");
                if (found) {
                    SessionManager.setFleetRefTripId(StartTrackingTripActivity.this, tripNumber);
                    checkLocationPermissionsAndStartLocationServiceAndSwitchToNextActivity();
                } else {
                    Toast.makeText(StartTrackingTripActivity.this, R.string.trip_not_found, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Log.e(TAG, "Exception in HttpStartTrackingTripTask [s=" + s + "]: " + e.getMessage(), e);
                Toast.makeText(StartTrackingTripActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
            }
        }

    }
}
