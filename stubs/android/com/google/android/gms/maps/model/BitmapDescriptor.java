// Stand-in for Google Play services' BitmapDescriptor (com.google.android.gms.maps.model): the map renderer of Google Play services is not on these machines.
// Names the image a marker is drawn with.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
