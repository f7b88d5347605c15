// Stand-in for Google Play services' LocationRequest (com.google.android.gms.location): the Google
// Play services app is not on these machines. Holds how often and how precisely locations are
// wanted; the location stand-in asks the platform GPS provider with its interval.
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
	public static final int PRIORITY_LOW_POWER = 104;
	public static final int PRIORITY_NO_POWER = 105;

	long interval;
	long fastestInterval;
	int priority = PRIORITY_BALANCED_POWER_ACCURACY;

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	@Override
	public String toString() {
		return "LocationRequest[priority=" + priority + " interval=" + interval + "ms fastest="
				+ fastestInterval + "ms]";
	}
}
