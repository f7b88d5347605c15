// Stand-in for Google Play services' Polygon (com.google.android.gms.maps.model): the map renderer of Google Play services is not on these machines.
// An area kept by its GoogleMap until it is removed or the map is cleared.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

	private final List<Polygon> map;
	private final List<LatLng> points;
	private final int fillColor;
	private final int strokeColor;
	private final float strokeWidth;

	public Polygon(List<Polygon> map, PolygonOptions options) {
		this.map = map;
		points = new ArrayList<LatLng>(options.points);
		fillColor = options.fillColor;
		strokeColor = options.strokeColor;
		strokeWidth = options.strokeWidth;
	}

	public void remove() {
		map.remove(this);
	}
}
