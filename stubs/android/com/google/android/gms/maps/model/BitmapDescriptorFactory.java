// Stand-in for Google Play services' BitmapDescriptorFactory (com.google.android.gms.maps.model):
// the map renderer of Google Play services is not on these machines. Makes a BitmapDescriptor for a drawable resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
