/*
 * Obtains this device's GCM registration token on the IntentService worker thread and sends it to
 * the server along with device details. The outcome is stored in default shared preferences as
 * "sentTokenToServer". A true value is stored only when the server's reply says success.
 */
package com.jalvomex.navtrack.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

	private static final String TAG = "RegIntentService";

	public RegistrationIntentService() {
		// The name passed to super names the IntentService worker thread.
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			InstanceID instanceID = InstanceID.getInstance(this);
			String senderName = "YOUR_GCM_SENDER_ID";
			String scope = "GCM";
			// getToken does blocking network work, which is allowed because onHandleIntent runs
			// off the main thread.
			String token = instanceID.getToken(senderName,
					scope, null);

			Log.i(TAG, "GCM Registration Token received");

			boolean sentTokenToServer = sendRegistrationToServer(token);

			// The flag is rewritten on every run, so an earlier true does not survive a failed
			// send.
			if (sentTokenToServer) {
				sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
			} else {
				sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
			}
		} catch (Exception e) {
			Log.d(TAG, "Failed to complete token refresh", e);
			// Any failure, including a JSONException from an unparseable server reply, also
			// records false.
			sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
		}
	}

	/**
	 * Sends the GCM registration token of this device to the server.
	 *
	 * @param token The new token.
	 * @return whether the server reported success
	 */
	private boolean sendRegistrationToServer(String token) throws JSONException {

		// A null reply counts as failure. optBoolean returns false when "success" is missing or
		// not a boolean value, and non-JSON text throws to the caller.
		NavTrackDevice device = DeviceUtil.getDeviceInfo(this);
		String result = ServerUtil.sendGCMToken(token, device);
		if (result != null) {
			JSONObject jsonObject = new JSONObject(result);
			return jsonObject.optBoolean("success");
		} else {
			return false;
		}
	}
}
