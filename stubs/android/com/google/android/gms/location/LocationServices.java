// Stand-in for Google Play services' LocationServices (com.google.android.gms.location): the Google
// Play services app is not on these machines. FusedLocationApi hands on to the platform
// LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

	public static final Api API = new Api();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
