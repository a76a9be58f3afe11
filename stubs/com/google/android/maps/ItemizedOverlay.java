// Stand-in for Google Maps v1 (com.google.android.maps): an overlay of items, each drawn as the
// default marker at its point; a tap on a marker calls onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable mMarker;
	private List<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	// Takes the items from createItem for 0..size()-1
	protected final void populate() {
		final List<Item> items = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
		mItems = items;
	}

	public final Item getItem(int i) {
		return mItems.get(i);
	}

	// The centre of the items' bounding box, null without items
	public GeoPoint getCenter() {
		if (mItems.isEmpty()) {
			return null;
		}
		final int[] b = bounds();
		return new GeoPoint((b[0] + b[1]) / 2, (b[2] + b[3]) / 2);
	}

	public int getLatSpanE6() {
		final int[] b = bounds();
		return b[1] - b[0];
	}

	public int getLonSpanE6() {
		final int[] b = bounds();
		return b[3] - b[2];
	}

	// {minLat, maxLat, minLon, maxLon}, all 0 without items
	private int[] bounds() {
		final int[] b = { Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE };
		for (Item item : mItems) {
			final GeoPoint p = item.getPoint();
			b[0] = Math.min(b[0], p.getLatitudeE6());
			b[1] = Math.max(b[1], p.getLatitudeE6());
			b[2] = Math.min(b[2], p.getLongitudeE6());
			b[3] = Math.max(b[3], p.getLongitudeE6());
		}
		return mItems.isEmpty() ? new int[4] : b;
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		final Projection proj = mapView.getProjection();
		final Point tap = proj.toPixels(p, null);
		final Point pt = new Point();
		for (int i = mItems.size() - 1; i >= 0; i--) {
			proj.toPixels(mItems.get(i).getPoint(), pt);
			if (mMarker.getBounds().contains(tap.x - pt.x, tap.y - pt.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass draws nothing here, where Maps draws a slanted shadow of each marker
		// before the markers themselves.
		if (shadow) {
			return;
		}
		final Projection proj = mapView.getProjection();
		final Point pt = new Point();
		for (Item item : mItems) {
			proj.toPixels(item.getPoint(), pt);
			canvas.save();
			canvas.translate(pt.x, pt.y);
			mMarker.draw(canvas);
			canvas.restore();
		}
	}

	// Bounds the drawable so that its bottom centre sits on the point
	protected static Drawable boundCenterBottom(Drawable d) {
		final int w = d.getIntrinsicWidth();
		final int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}
}
