// Stand-in for Google Play services' CameraUpdate (com.google.android.gms.maps): the map renderer of Google Play services is not on these machines.
// A move of the camera: to a whole position, or to a target at a zoom keeping tilt and bearing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	private final CameraPosition position;
	private final LatLng target;
	private final float zoom;

	CameraUpdate(CameraPosition position, LatLng target, float zoom) {
		this.position = position;
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition applyTo(CameraPosition current) {
		if (position != null) {
			return position;
		}
		return new CameraPosition(target, zoom, current.tilt, current.bearing);
	}
}
