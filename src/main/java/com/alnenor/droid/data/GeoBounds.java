/*
 * Axis-aligned box in microdegrees. setBounds must run before isInBounds, since both corners start
 * null.
 */
package com.alnenor.droid.data;

import com.google.android.maps.GeoPoint;

public class GeoBounds {
	private GeoPoint mNw;
	private GeoPoint mSe;

	public void setBounds(GeoPoint nw, GeoPoint se) {
		mNw = nw;
		mSe = se;
	}

	public boolean isInBounds(GeoPoint p) {
		// All four edges are inclusive: a point exactly on the NW latitude is inside.
		return p.getLatitudeE6() <= mNw.getLatitudeE6() && p.getLatitudeE6() >= mSe.getLatitudeE6()
				&& p.getLongitudeE6() >= mNw.getLongitudeE6() && p.getLongitudeE6() <= mSe.getLongitudeE6();
	}
}
