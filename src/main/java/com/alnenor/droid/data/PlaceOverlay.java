/*
 * Wraps a BarzPlace in a map OverlayItem with no snippet.
 */
package com.alnenor.droid.data;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * A BarzPlace as a map item, titled with its name.
 */
public class PlaceOverlay extends OverlayItem {

	/**
	 * Kept so tap handlers can get back from the map item to the place.
	 */
	public final Interfaces.BarzPlace place;

	public PlaceOverlay(Interfaces.BarzPlace place) {
		// Degrees become microdegrees, truncated: a latitude of 51.50741 becomes 51507410.
		super(new GeoPoint((int) (place.getLat() * 1E6), (int) (place.getLon() * 1E6)), place.getName(), null);
		this.place = place;
	}
}
