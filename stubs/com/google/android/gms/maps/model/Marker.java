// Stand-in for Google Maps v2's Marker (com.google.android.gms.maps.model): one marker on the map.
package com.google.android.gms.maps.model;

public final class Marker {
	private final String mTitle;
	private final LatLng mPosition;

	public Marker(MarkerOptions options) {
		mTitle = options.getTitle();
		mPosition = options.getPosition();
	}

	public String getTitle() {
		return mTitle;
	}

	public LatLng getPosition() {
		return mPosition;
	}
}
