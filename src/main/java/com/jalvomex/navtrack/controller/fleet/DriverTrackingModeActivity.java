/*
 * Shows the tracking screen for a fleet driver and keeps the background services going. On
 * creation it starts the push registration service when Google Play services is usable. It
 * restarts the location service when the session says tracking should be on but the service is not
 * running, and it fills in the organization name and banner from the session. The tracking status
 * text is set from the real service state on every resume, and a broadcast receiver registered in
 * onCreate, and unregistered in onDestroy, keeps it current after that by reading an "active" flag.
 */
package com.jalvomex.navtrack.controller.fleet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.SessionManager;
import com.jalvomex.navtrack.gcm.RegistrationIntentService;
import com.jalvomex.navtrack.service.LocationService;

public class DriverTrackingModeActivity extends Activity {
    private static final String TAG = DriverTrackingModeActivity.class.getSimpleName();
    /**
     * Request code handed to the Play services error dialog; any result that dialog produces comes
     * back tagged with this value.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 999;
    private TextView organizationNameTxt;
    private ImageView orgBannerImg;
    private TextView trackingTripTxt;
    private BroadcastReceiver trackingChangedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The registration service starts only when checkPlayServices reports success. On failure
        // a dialog has been shown or finish has been called, and the rest of onCreate still runs.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        boolean trackingOn = SessionManager.isDriverTrackingOn(DriverTrackingModeActivity.this);
        // Both conditions are needed: the session flag says tracking should be on, and the running
        // check avoids sending a second start request when the service is already alive, for
        // example after the activity is recreated.
        if (trackingOn && !LocationService.isRunning(DriverTrackingModeActivity.this)) {
            Intent intent = new Intent(this, LocationService.class);
            startService(intent);
        }

        String orgName = SessionManager.getOrganizationName(DriverTrackingModeActivity.this);

        setContentView(R.layout.activity_driver_tracking_mode);
        organizationNameTxt = (TextView) findViewById(R.id.org_name_txt);
        orgBannerImg = (ImageView) findViewById(R.id.org_banner_img);
        trackingTripTxt = (TextView) findViewById(R.id.tracking_trip_txt);

        organizationNameTxt.setText(orgName);

        String bannerUrl = SessionManager.getOrganizationBannerUrl(DriverTrackingModeActivity.this);
        if (bannerUrl != null) {
            // The banner view becomes visible only after Picasso loads the image successfully.
            // When loading fails or the URL is null, the view keeps the visibility the layout
            // gives it.
            Picasso.with(this).load(bannerUrl).into(orgBannerImg, new Callback.EmptyCallback() {
                @Override
                public void onSuccess() {
                    orgBannerImg.setVisibility(View.VISIBLE);
                }
            });
        }

        registerTrackingChangedReceiver();
    }

    private void registerTrackingChangedReceiver() {
        // Listens for the tracking broadcast action so the status text changes while the screen is
        // open, without waiting for the next onResume.
        IntentFilter filter = new IntentFilter("com.jalvomex.navtrack.Tracking");
        trackingChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast carries a boolean extra named "active". A missing key reads as
                // false, so the text then shows tracking off.
                boolean trackingOn = intent.getExtras().getBoolean("active");
                if (trackingOn) {
                    trackingTripTxt.setText(R.string.location_tracking_is_on);
                } else {
                    trackingTripTxt.setText(R.string.location_tracking_is_off);
                }
            }
        };
        registerReceiver(trackingChangedReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(trackingChangedReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The text is set from whether the service is actually running, so the screen is correct
        // on each resume even before any broadcast arrives.
        if (LocationService.isRunning(DriverTrackingModeActivity.this)) {
            trackingTripTxt.setText(R.string.location_tracking_is_on);
        } else {
            trackingTripTxt.setText(R.string.location_tracking_is_off);
        }
    }

    /**
     * Returns true only when Play services reports SUCCESS. A resolvable error shows the system
     * dialog, and any other error closes the activity; both return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.i(TAG, "checkPlayServices: This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

}
