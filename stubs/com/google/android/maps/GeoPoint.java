// Stand-in for Google Maps v1 (com.google.android.maps): a point in microdegrees (E6).
package com.google.android.maps;

public final class GeoPoint {

	private final int mLatE6;
	private final int mLonE6;

	public GeoPoint(int latE6, int lonE6) {
		mLatE6 = latE6;
		mLonE6 = lonE6;
	}

	public int getLatitudeE6() {
		return mLatE6;
	}

	public int getLongitudeE6() {
		return mLonE6;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GeoPoint && ((GeoPoint) o).mLatE6 == mLatE6 && ((GeoPoint) o).mLonE6 == mLonE6;
	}

	@Override
	public int hashCode() {
		return 31 * mLatE6 + mLonE6;
	}

	@Override
	public String toString() {
		return mLatE6 + "," + mLonE6;
	}
}
