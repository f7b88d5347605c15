/*
 * Builds a NavTrackDevice from values read off Android system services. Separately, it joins
 * caller-supplied identifiers into one pipe-separated string.
 */
package com.jalvomex.navtrack;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.iid.InstanceID;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;

public class DeviceUtil {
	
	/**
	 * Get mac address, device os id and other info
	 */
	public static NavTrackDevice getDeviceInfo(Context ctx) {
		// Every call queries Wi-Fi connection info, the secure settings ANDROID_ID, the OS release
		// and the Instance ID; nothing is cached. The Instance ID value is what goes into the imei
		// field.
		WifiManager wifiMan = (WifiManager) ctx
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		String macAddr = wifiInf.getMacAddress();
		String osId = Settings.Secure.getString(ctx.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		String deviceVersion = Build.VERSION.RELEASE;

		String deviceIMEI = InstanceID.getInstance(ctx).getId();

		NavTrackDevice device = new NavTrackDevice();
		device.setMac(macAddr);
		device.setVersion(deviceVersion);
		device.setImei(deviceIMEI);
		device.setOsId(osId);

		return device;
	}

	/**
	 * Combine phone number, MAC, IMEI and osId to create one string as unique
	 * identification
	 */
	public static String getDeviceUniqueId(String phoneNumber,
			String macAddress, String imei, String osId) {
		// The result always has four segments, joined by three pipes in the order phone, imei,
		// mac, osId, and a null becomes an empty segment. The MAC is kept only when the phone is
		// null or empty. For example, ("p","i","m","o") gives "p|i||o", while (null,"i","m","o")
		// gives "|i|m|o".
		String uniqueId = "";

		if (phoneNumber != null) {
			uniqueId += phoneNumber + "|";
		} else {
			uniqueId += "|";
		}

		if (imei != null) {
			uniqueId += imei + "|";
		} else {
			uniqueId += "|";
		}

		if (macAddress != null
				&& (phoneNumber == null || (phoneNumber != null && phoneNumber
						.isEmpty()))) {
			uniqueId += macAddress + "|";
		} else {
			uniqueId += "|";
		}

		// A null osId leaves the string ending in a pipe, e.g. "p|i||".
		if (osId != null) {
			uniqueId += osId;
		}

		return uniqueId;
	}

}
