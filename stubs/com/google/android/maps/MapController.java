// Stand-in for Google Maps v1 (com.google.android.maps): moves and zooms a MapView (no animation).
package com.google.android.maps;

public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint p) {
		mMapView.mCenter = p;
		mMapView.postInvalidate();
	}

	public void animateTo(GeoPoint p) {
		setCenter(p);
	}

	/**
	 * Clamps to a fixed 1 to 21, where the real controller uses the map's own maximum zoom.
	 */
	public int setZoom(int zoom) {
		mMapView.mZoom = Math.max(1, Math.min(21, zoom));
		mMapView.postInvalidate();
		return mMapView.mZoom;
	}

	public boolean zoomIn() {
		return mMapView.mZoom != setZoom(mMapView.mZoom + 1);
	}

	public boolean zoomOut() {
		return mMapView.mZoom != setZoom(mMapView.mZoom - 1);
	}

	// The largest zoom whose visible span covers the given spans (E6); the view counts as 256 px
	// square before it is laid out.
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		final int w = mMapView.getWidth() > 0 ? mMapView.getWidth() : 256;
		final int h = mMapView.getHeight() > 0 ? mMapView.getHeight() : 256;
		int z = 21;
		for (; z > 1; z--) {
			final double cy = Projection.worldY(mMapView.mCenter.getLatitudeE6() / 1E6, z);
			final double lonSpan = w * 360 / Projection.size(z);
			final double latSpan = Projection.lat(cy - h / 2.0, z) - Projection.lat(cy + h / 2.0, z);
			if (latSpan * 1E6 >= latSpanE6 && lonSpan * 1E6 >= lonSpanE6) {
				break;
			}
		}
		setZoom(z);
	}

	public void stopAnimation(boolean jumpToFinish) {
	}

	public void stopPanning() {
	}
}
