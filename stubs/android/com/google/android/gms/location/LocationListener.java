// Stand-in for Google Play services' LocationListener (com.google.android.gms.location): the
// Google Play services app is not on these machines. Receives the locations of FusedLocationApi.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
