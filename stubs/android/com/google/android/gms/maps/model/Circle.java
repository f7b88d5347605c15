// Stand-in for Google Play services' Circle (com.google.android.gms.maps.model): the map renderer of Google Play services is not on these machines.
// A circle kept by its GoogleMap until it is removed or the map is cleared.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

	private final List<Circle> map;
	private LatLng center;
	private final double radius;
	private final int fillColor;
	private final int strokeColor;
	private final float strokeWidth;

	public Circle(List<Circle> map, CircleOptions options) {
		this.map = map;
		center = options.center;
		radius = options.radius;
		fillColor = options.fillColor;
		strokeColor = options.strokeColor;
		strokeWidth = options.strokeWidth;
	}

	public LatLng getCenter() {
		return center;
	}

	public void setCenter(LatLng center) {
		this.center = center;
	}

	public void remove() {
		map.remove(this);
	}
}
