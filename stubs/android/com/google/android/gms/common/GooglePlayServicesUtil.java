// Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common): the
// Google Play services app is not on these machines. Answers as GoogleApiAvailability does.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
	}
}
