/*
 * An event carrying a location, the GPS on/off state and the nodes found nearby, tagged by Type.
 */
package com.alnenor.droid.data;

import android.location.Location;

public class GpsEvent {

	public enum Type {
		NearbyItems,
		/** GPS was switched on or off */
		GpsStatus
	}

	public Type type;
	public Location location;
	public boolean gpsEnabled;
	public Nearby nearbyItems;

	public GpsEvent(Type type, Location location, boolean gpsEnabled, Nearby nearbyItems) {
		this.type = type;
		this.location = location;
		this.gpsEnabled = gpsEnabled;
		this.nearbyItems = nearbyItems;
	}

	public boolean hasNearbyItems() {
		// False for a null Nearby. Otherwise true if any one of the four type lists holds at least
		// one node.
		return nearbyItems != null && (!nearbyItems.locations.isEmpty() || !nearbyItems.events.isEmpty()
				|| !nearbyItems.deals.isEmpty() || !nearbyItems.features.isEmpty());
	}
}
