// Stand-in for Google Maps v2's GoogleMap (com.google.android.gms.maps): draws nothing; it keeps the
// markers and the last camera so a caller can read what the map shows, and clickInfoWindow delivers
// a user's tap on a marker's info window.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final List<Marker> mMarkers = new ArrayList<>();
	private CameraUpdate mCamera;
	private OnInfoWindowClickListener mInfoWindowListener;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	public void clear() {
		mMarkers.clear();
	}

	/**
	 * Stores the update at once, with no animation and no size check, where Maps animates the
	 * camera and rejects a bounds update made before the map is laid out.
	 */
	public void animateCamera(CameraUpdate update) {
		mCamera = update;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mInfoWindowListener = listener;
	}

	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(mMarkers);
	}

	// The last camera given to animateCamera, null before the first.
	public CameraUpdate getCamera() {
		return mCamera;
	}

	// A user's tap on the info window of a marker the map shows.
	public void clickInfoWindow(Marker marker) {
		if (mInfoWindowListener != null && mMarkers.contains(marker)) {
			mInfoWindowListener.onInfoWindowClick(marker);
		}
	}
}
