// Stand-in for Google Play services' Polyline (com.google.android.gms.maps.model): the map renderer of Google Play services is not on these machines.
// A line kept by its GoogleMap until it is removed or the map is cleared.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<Polyline> map;
	private List<LatLng> points;
	private final float width;
	private final int color;

	public Polyline(List<Polyline> map, PolylineOptions options) {
		this.map = map;
		points = new ArrayList<LatLng>(options.points);
		width = options.width;
		color = options.color;
	}

	/** A copy of the points, which the caller may change and give back to setPoints. */
	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public void setPoints(List<LatLng> points) {
		this.points = new ArrayList<LatLng>(points);
	}

	public void remove() {
		map.remove(this);
	}
}
