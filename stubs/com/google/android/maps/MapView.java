// Stand-in for Google Maps v1 (com.google.android.maps): a plain map surface with no tiles of its
// own; its overlays draw on it in list order, and a tap goes to them from the top one down.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;
	private final MapController mController = new MapController(this);
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private boolean mSatellite;
	private boolean mStreetView;
	private boolean mBuiltInZoomControls;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public boolean isSatellite() {
		return mSatellite;
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
		postInvalidate();
	}

	public boolean isStreetView() {
		return mStreetView;
	}

	public void setStreetView(boolean on) {
		mStreetView = on;
		postInvalidate();
	}

	public void setBuiltInZoomControls(boolean on) {
		// Only stored; no zoom buttons appear, where the real view shows them.
		mBuiltInZoomControls = on;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mSatellite ? 0xFF30402F : 0xFFEDEAE2);
		for (Overlay o : mOverlays) {
			o.draw(canvas, this, true);
		}
		for (Overlay o : mOverlays) {
			o.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every finger lift counts as a tap, even at the end of a drag, and drags never pan the
		// map as they do in the real view.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			final GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
			for (int i = mOverlays.size() - 1; i >= 0 && !mOverlays.get(i).onTap(p, this); i--) {
			}
		}
		return true;
	}
}
