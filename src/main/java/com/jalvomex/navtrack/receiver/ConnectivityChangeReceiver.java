/*
 * Reacts to connectivity broadcasts by comparing the connectivity flag stored in the session with
 * a live check, and acts only when the two differ. On reconnecting it stores true, reads the
 * locally saved fleet trip points and sends them with the device info, organization pin and fleet
 * trip id through an HTTP task. The local points are deleted only after the server reply reports
 * success. On disconnecting it only stores false, so the next reconnect is seen as a change.
 */
package com.jalvomex.navtrack.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.HttpSaveFleetTripPointTask;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.SessionManager;
import com.jalvomex.navtrack.sqlite.FleetTripPointsDAO;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;
import com.jalvomex.navtrack.valueobject.NavTrackPoint;

import java.util.List;

import org.json.JSONObject;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

	private static final String LOGTAG = ConnectivityChangeReceiver.class.getSimpleName();

	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		// The stored flag is the last status this receiver recorded; both branches below write it
		// back, which is what makes repeated broadcasts with an unchanged status no-ops.
		boolean prevConnectivityStatus = SessionManager.getConnectivityStatus(context);
		boolean currentConnectivityStatus = ServerUtil.isConnected(context);
		
		// we do nothing if prevConnectivityStatus and currentConnectivityStatus are the same
		if (prevConnectivityStatus != currentConnectivityStatus) {

			// if we regained connectivity, - sync local storage with server
			if (currentConnectivityStatus) {
				Log.d(LOGTAG, "connected");
				SessionManager.setConnectivityStatus(context, true);
				final FleetTripPointsDAO fleetTripPointsDAO = new FleetTripPointsDAO().getInstance(context);
				// The points are read here, before the task runs, so the upload carries exactly
				// this snapshot.
				final List<NavTrackPoint> tripPoints = fleetTripPointsDAO.getTripPoints();
				final NavTrackDevice device = DeviceUtil.getDeviceInfo(context);
				final String pin = SessionManager.getOrganizationPin(context);
				final String refTripId = SessionManager.getFleetRefTripId(context);
				HttpSaveFleetTripPointTask task = new HttpSaveFleetTripPointTask(context, device, pin, refTripId, tripPoints,
						new HttpSaveFleetTripPointTask.PostExecutor() {

							@Override
							public void execute(String result) {
								try {
									// A reply that is not JSON, or lacks a boolean "success",
									// throws and is only logged; the points then stay in local
									// storage for the next reconnect.
									JSONObject json = new JSONObject(result);
									boolean success = json.getBoolean("success");
									if (success) {
										fleetTripPointsDAO.deletePoints();
									}
								} catch (Exception e) {
									Log.e(LOGTAG, "Failed to send trip points to server (from local db)", e);
								}
							}
						});
				// The reply callback runs after the upload, so deletion happens only once the
				// server answer is known.
				task.execute();
			} else {
				Log.d(LOGTAG, "disconnected");
				SessionManager.setConnectivityStatus(context, false);
			}
		}
	}
}
