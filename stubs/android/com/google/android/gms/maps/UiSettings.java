// Stand-in for Google Play services' UiSettings (com.google.android.gms.maps): the map renderer of Google Play services is not on these machines.
// Which controls the map shows.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean myLocationButtonEnabled;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
