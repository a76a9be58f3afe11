/*
 * draw runs at each map redraw. It maps the screen corners to tile indices at the current zoom and
 * draws each tile found on disk into the rectangle between its own and the next tile's NW corners.
 * Decoded bitmaps are cached per zoom level and recycled when the zoom changes. The owner must
 * call onDestroy when the map goes away to free the last level's bitmaps.
 */
package com.alnenor.droid.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.ZoomControls;

import com.alnenor.droid.util.J;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.io.File;
import java.util.Map;

/**
 * Draws the downloaded package's offline tiles, files/packages/<id>/tiles/<z>/<x>/<y>.png (web
 * mercator numbering), under the map. The zoom controls zoom the map.
 */
public class TilesDrawingOverlay extends Overlay {

	private final File mTilesDir;
	// Decoded tiles of mZoom by "x/y"; null for a missing file
	private final Map<String, Bitmap> mCache = J.newHashMap();
	/**
	 * -1 matches no zoom level, so the first draw always starts with an empty cache.
	 */
	private int mZoom = -1;

	// The flag and the places overlay are not needed for drawing tiles.
	public TilesDrawingOverlay(Activity activity, final MapView mapView, ZoomControls controls, boolean unused,
			PlaceItemizedOverlay places, long packageId) {
		mTilesDir = new File(activity.getFilesDir(), "packages/" + packageId + "/tiles");
		mapView.setVisibility(View.VISIBLE);
		// invalidate forces a redraw, so draw picks up the new zoom level at once.
		controls.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapView.getController().zoomIn();
				mapView.invalidate();
			}
		});
		controls.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapView.getController().zoomOut();
				mapView.invalidate();
			}
		});
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Overlay draw is called twice per frame, once for the shadow; tiles are drawn only on the
		// normal pass.
		if (shadow) {
			return;
		}
		final int z = mapView.getZoomLevel();
		// Cache keys hold only x/y, so the cache must be emptied when the zoom changes, or tiles
		// of another level would be reused.
		if (z != mZoom) {
			onDestroy();
			mZoom = z;
		}
		final Projection proj = mapView.getProjection();
		final GeoPoint nw = proj.fromPixels(0, 0);
		final GeoPoint se = proj.fromPixels(mapView.getWidth(), mapView.getHeight());
		final Point a = new Point();
		final Point b = new Point();
		// Columns and rows run inclusively from the NW corner's tile to the SE corner's tile. At
		// zoom 2 over the whole world this is 0..3 in each direction.
		for (int x = tileX(nw, z); x <= tileX(se, z); x++) {
			for (int y = tileY(nw, z); y <= tileY(se, z); y++) {
				final Bitmap tile = tile(z, x, y);
				if (tile != null) {
					proj.toPixels(corner(x, y, z), a);
					proj.toPixels(corner(x + 1, y + 1, z), b);
					// A null source rect scales the whole bitmap into the target rect, stretching
					// it to the tile's on-screen size at this zoom.
					canvas.drawBitmap(tile, null, new Rect(a.x, a.y, b.x, b.y), null);
				}
			}
		}
	}

	private Bitmap tile(int z, int x, int y) {
		final String key = x + "/" + y;
		// containsKey, not get, so a missing file stored as null is not looked up on disk again.
		if (!mCache.containsKey(key)) {
			final File f = new File(mTilesDir, z + "/" + key + ".png");
			mCache.put(key, f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null);
		}
		return mCache.get(key);
	}

	private static int tileX(GeoPoint p, int z) {
		final int n = 1 << z;
		// At z = 2 (n = 4), longitude 0 gives (0 + 180) / 360 × 4 = 2.
		return clamp((int) Math.floor((p.getLongitudeE6() / 1E6 + 180) / 360 * n), n);
	}

	private static int tileY(GeoPoint p, int z) {
		final int n = 1 << z;
		final double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		// Web mercator row: latitude 0 gives log(tan 0 + 1/cos 0) = log 1 = 0, so (1 − 0) / 2 × 4
		// = 2 at z = 2.
		return clamp((int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n), n);
	}

	private static int clamp(int i, int n) {
		// Keeps indices within 0..n−1 for points beyond the tiled area: at n = 4, 5 becomes 3 and
		// −1 becomes 0.
		return Math.max(0, Math.min(n - 1, i));
	}

	// The north-west corner of tile (x, y)
	private static GeoPoint corner(int x, int y, int z) {
		final int n = 1 << z;
		// Inverse of tileY: at z = 2, y = 2 gives sinh(π × 0) = 0, so latitude 0, and x = 2 gives
		// 2/4 × 360 − 180 = 0 longitude.
		final double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / n))));
		return new GeoPoint((int) (lat * 1E6), (int) (((double) x / n * 360 - 180) * 1E6));
	}

	public void onDestroy() {
		// Missing tiles are cached as null and are skipped here.
		for (Bitmap b : mCache.values()) {
			if (b != null) {
				b.recycle();
			}
		}
		mCache.clear();
	}
}
