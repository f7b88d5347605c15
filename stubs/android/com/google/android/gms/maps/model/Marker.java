// Stand-in for Google Play services' Marker (com.google.android.gms.maps.model): the map renderer of Google Play services is not on these machines.
// A marker kept by its GoogleMap until it is removed or the map is cleared.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> map;
	private LatLng position;
	private final String title;
	private String snippet;
	private final BitmapDescriptor icon;

	public Marker(List<Marker> map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void remove() {
		map.remove(this);
	}
}
