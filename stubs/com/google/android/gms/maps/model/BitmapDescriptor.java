// Stand-in for Google Maps v2's BitmapDescriptor (com.google.android.gms.maps.model): a marker's image, by resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}
}
