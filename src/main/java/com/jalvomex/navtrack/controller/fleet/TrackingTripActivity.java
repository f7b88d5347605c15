/*
 * Shows the trip being tracked, with the organization name, the banner and the saved trip ID, and
 * lets the user stop tracking after a confirmation dialog. Stopping clears the fleet trip values
 * from the session, stops the location service and returns to the trip-start screen in a fresh
 * task. The session must no longer hold a trip ID when the start screen opens, because that screen
 * restarts tracking on creation whenever one is present.
 */
package com.jalvomex.navtrack.controller.fleet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.SessionManager;
import com.jalvomex.navtrack.service.LocationService;

public class TrackingTripActivity extends Activity {
    private static final String TAG = TrackingTripActivity.class.getSimpleName();
    private TextView organizationNameTxt;
    private ImageView orgBannerImg;
    private TextView trackingTripTxt;
    private Button stopTrackingButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String refTripId = SessionManager.getFleetRefTripId(TrackingTripActivity.this);
        String orgName = SessionManager.getOrganizationName(TrackingTripActivity.this);

        setContentView(R.layout.activity_tracking_trip);
        organizationNameTxt = (TextView) findViewById(R.id.org_name_txt);
        orgBannerImg = (ImageView) findViewById(R.id.org_banner_img);
        trackingTripTxt = (TextView) findViewById(R.id.tracking_trip_txt);
        stopTrackingButton = (Button) findViewById(R.id.stop_button);

        organizationNameTxt.setText(orgName);

        String bannerUrl = SessionManager.getOrganizationBannerUrl(TrackingTripActivity.this);
        if (bannerUrl != null) {
            // The banner becomes visible only after a successful Picasso load. With a null URL or
            // a failed download, it keeps the layout's visibility.
            Picasso.with(this).load(bannerUrl).into(orgBannerImg, new Callback.EmptyCallback() {
                @Override
                public void onSuccess() {
                    orgBannerImg.setVisibility(View.VISIBLE);
                }
            });
        }

        // The format string takes the trip ID as its %s argument. A null ID is shown as the text
        // "null".
        trackingTripTxt.setText(String.format(getString(R.string.tracking_trip_s), refTripId));
        stopTrackingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping has to be confirmed first. Choosing No only closes the dialog, and
                // tracking carries on.
                new AlertDialog.Builder(TrackingTripActivity.this)
                        .setTitle(R.string.stop_tracking_trip)
                        .setMessage(R.string.stop_tracking_trip_confirm_msg)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                stopTrackingTrip();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });
    }

    private void stopTrackingTrip() {
        // Session values are cleared first, before the service stops and the start screen opens,
        // because that screen restarts tracking whenever a trip ID is still saved.
        SessionManager.clearFleetTripParams(TrackingTripActivity.this);
        stopLocatoinService();
        Intent intent = new Intent(TrackingTripActivity.this, StartTrackingTripActivity.class);
        // A fresh task with a cleared stack keeps Back from returning to this tracking screen once
        // the trip has ended.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void stopLocatoinService() {
        Log.d(TAG, "onCreate: stopping LocationService (Fused Location Provider)");
        // stopService has no effect and returns false when the service is not running, so a
        // repeated stop needs no guard.
        super.stopService(new Intent(TrackingTripActivity.this, LocationService.class));
    }
}
