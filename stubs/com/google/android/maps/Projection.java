// Stand-in for Google Maps v1 (com.google.android.maps): web mercator (256 px tiles) around the
// MapView's centre at its zoom level.
package com.google.android.maps;

import android.graphics.Point;

/**
 * This stub makes Projection a class built from a MapView, whereas in Maps v1 it is an interface
 * returned by MapView.getProjection(); it also lacks metersToEquatorPixels.
 */
public class Projection {

	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		final int z = mMapView.getZoomLevel();
		final GeoPoint c = mMapView.getMapCenter();
		out.x = (int) Math.round(worldX(in.getLongitudeE6() / 1E6, z) - worldX(c.getLongitudeE6() / 1E6, z) + mMapView.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(in.getLatitudeE6() / 1E6, z) - worldY(c.getLatitudeE6() / 1E6, z) + mMapView.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		final int z = mMapView.getZoomLevel();
		final GeoPoint c = mMapView.getMapCenter();
		final double wx = worldX(c.getLongitudeE6() / 1E6, z) + x - mMapView.getWidth() / 2.0;
		final double wy = worldY(c.getLatitudeE6() / 1E6, z) + y - mMapView.getHeight() / 2.0;
		return new GeoPoint((int) (lat(wy, z) * 1E6), (int) (lon(wx, z) * 1E6));
	}

	static double size(int z) {
		return 256.0 * (1 << z);
	}

	static double worldX(double lon, int z) {
		return (lon + 180) / 360 * size(z);
	}

	static double worldY(double lat, int z) {
		final double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(lat))));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size(z);
	}

	static double lon(double wx, int z) {
		return wx / size(z) * 360 - 180;
	}

	static double lat(double wy, int z) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size(z)))));
	}
}
