/*
 * A MyLocationOverlay that passes every location fix it receives on to a LocationListener given at
 * construction.
 */
package com.alnenor.droid.data;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * The user's location on the map; every fix (null too) is kept and handed on to the listener.
 */
public class FixedMyLocationOverlay extends MyLocationOverlay {

	private final LocationListener mListener;

	/**
	 * The listener is called at each fix, so a null listener throws at the first one.
	 */
	public FixedMyLocationOverlay(Activity activity, MapView mapView, LocationListener listener) {
		super(activity, mapView);
		mListener = listener;
	}

	@Override
	public void onLocationChanged(Location location) {
		// The overlay updates its own fix before the listener runs, so the listener sees the
		// overlay already moved.
		super.onLocationChanged(location);
		mListener.onLocationChanged(location);
	}
}
