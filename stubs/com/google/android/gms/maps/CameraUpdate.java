// Stand-in for Google Maps v2's CameraUpdate (com.google.android.gms.maps): the bounds to fit.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	private final LatLngBounds mBounds;

	/**
	 * Padding is dropped, unlike the real update.
	 */
	CameraUpdate(LatLngBounds bounds, int padding) {
		mBounds = bounds;
	}

	public LatLngBounds getBounds() {
		return mBounds;
	}
}
