/*
 * Shows a list of places as markers on a map and keeps them filtered to a square around the user's
 * position. A caller must run init to find the map view before setup loads the places, because
 * finishRefresh does nothing while mapView is null. setup either filters at once or, when given a
 * positive zoom span, waits for a location that sets the bounds. Each refresh runs filterRunnable
 * on one shared background thread, which posts its result through overlayHandler to finishRefresh.
 * The first result after a setup installs the overlays and zooms, and later results only replace
 * the items. setupV2 is a separate path that draws the nodes with BarzMap instead of the MapView.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import com.alnenor.droid.R;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.FixedMyLocationOverlay;
import com.alnenor.droid.data.GeoBounds;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.data.PlaceItemizedOverlay;
import com.alnenor.droid.data.PlaceOverlay;
import com.alnenor.droid.data.TilesDrawingOverlay;
import com.alnenor.droid.fragment.BarzMap;
import com.alnenor.droid.service.TriggerService;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * State of a map showing BarzPlaces as overlay items
 * 
 */
public class MapState implements LocationListener {

	/**
	 * Receives the filtered overlays from the filter thread
	 */
	private static Handler overlayHandler = new Handler() {

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		public void handleMessage(final Message msg) {

			// Each message carries a HandlerResult whose caller is the MapState that asked for the
			// refresh, so one static handler can serve every instance.
			if (msg.obj != null) {
				final HandlerResult res = (HandlerResult) msg.obj;
				final MapState state = (MapState) res.caller;

				// The result is the PlaceOverlay list built by filterRunnable; finishRefresh runs
				// on this handler's looper, not on the filter thread.
				state.finishRefresh((List<PlaceOverlay>) res.result);
			}
		};
	};

	/**
	 * Set only by setup; needsSetup reports its inverse.
	 */
	private boolean mSetup;
	private Activity mActivity;
	
	/**
	 * Copy-on-write, so setup and destroy on the UI thread never change the list under a filter
	 * thread's loop.
	 */
	private List<Interfaces.BarzPlace> mPlaces = new CopyOnWriteArrayList<Interfaces.BarzPlace>();
	private PlaceItemizedOverlay.ItemClicked mOnClick;
	/**
	 * Half the side of the filter square, in degrees. The one-argument setup passes -1, which
	 * isWithinBounds treats as no filtering; a positive value makes the map follow the user's
	 * location.
	 */
	private float mZoomSpan;
	/**
	 * Passed unchanged to the TilesDrawingOverlay that setupCustomMap creates.
	 */
	private long mPackageId;
	/**
	 * Created when the first location that passes shouldRefilter arrives; onLocationChanged and
	 * filterRunnable lock it while writing and reading.
	 */
	private GeoBounds mGeoBounds;
	/**
	 * The previous location given to shouldRefilter, used to measure how far the user has moved.
	 */
	private Location mLastLocation;

	/**
	 * Controller of the map view.
	 */
	public MapController mapController;

	public MapView mapView;

	public List<Overlay> overlays;

	public FixedMyLocationOverlay userLocation;

	/**
	 * The overlay, drawing offline tiles
	 */
	public Overlay customMapOverlay;

	public PlaceItemizedOverlay itemizedOverlay;

	/**
	 * Builds the filtered overlays off the UI thread and hands them back through overlayHandler.
	 */
	Runnable filterRunnable = new Runnable() {

		@Override
		public void run() {
			final long start = System.currentTimeMillis();
			
			List<PlaceOverlay> overlays = J.newArrayList();
			
			// Iterates over a snapshot, so a setup or destroy running meanwhile affects only later
			// filters.
			for (Interfaces.BarzPlace p : mPlaces) {

				// Without bounds every place gets an overlay.
				if (mGeoBounds != null) {
					synchronized (mGeoBounds) {				
						if (isWithinBounds(p)) {
							final PlaceOverlay o = new PlaceOverlay(p);
							overlays.add(o);
						}
					}
					
				} else {
					final PlaceOverlay o = new PlaceOverlay(p);
					overlays.add(o);
				}
			}

			final long end = System.currentTimeMillis();
			L.p("Filtered to: " + overlays.size() + " in " + (end - start)
					+ " ms");

			// overlayHandler does not read the what value.
			Message.obtain(overlayHandler, 1001,
					HandlerResult.make(MapState.this, overlays)).sendToTarget();
		}
	};

	/**
	 * Runs the filters one after another, so their results reach the map in the order of the
	 * refreshes that asked for them.
	 */
	private static final ExecutorService FILTER = Executors.newSingleThreadExecutor();

	/**
	 * Set by onLocationChanged and cleared by the next finishRefresh, so each accepted location
	 * asks for one zoom.
	 */
	private boolean mZoom = false;
	/**
	 * Once true, zoom does nothing; nothing in this class clears it.
	 */
	public boolean zoomSet;

	/**
	 * True from setup until its first filter result reaches finishRefresh.
	 */
	private boolean mInitial = false;

	public DB.StateType state;

	public ViewMap.MapType mapType;
	
	public BarzMap barzMap;

	/**
	 * Constructor for MapState
	 * 
	 * @param activity
	 *            The Activity
	 * @param handler
	 *            (Must not be null) The ItemClick Object. Cannot be a static
	 *            ItemClick, because its context makes no sense when the
	 *            Activity changes.
	 * @param packageId
	 *            The packageId used
	 */
	public MapState(
			final Activity activity, 
			final PlaceItemizedOverlay.ItemClicked handler,
			final long packageId) {
		// No views are touched here; init looks them up.
		mActivity = activity;
		mOnClick = handler;
		mPackageId = packageId;

		L.p("MapView created at: " + mActivity);
	}

	/**
	 * Initialize MapState
	 */
	public void init() {

		mapView = (MapView) A.fromId(mActivity, R.id.map);
		if (mapView != null) {
			// With a custom map the view stays invisible here; only the other branch makes it
			// visible and turns on built-in zoom.
			mapView.setVisibility(View.INVISIBLE);

			// This MapState is passed as the overlay's location listener.
			userLocation = new FixedMyLocationOverlay(mActivity, mapView, this);

			if (!BarzSettings.INSTANCE.usesCustomMap()) {
				final ZoomControls controls = (ZoomControls) A.fromId(mActivity,
						R.id.zoomControls1);
				controls.setVisibility(View.GONE);

				mapView.setVisibility(View.VISIBLE);
				mapView.setBuiltInZoomControls(true);
			}

			// mapController and overlays are set only when the map view was found.
			mapController = mapView.getController();
			overlays = mapView.getOverlays();

			mapView.setStreetView(false);
			mapView.setSatellite(false);
		}
	}

	private void updateOverlays() {
		// Clears the live overlay list so items from an earlier setup are removed, then adds them
		// again in drawing order: tiles, user position, places.
		overlays.clear();
		overlays = mapView.getOverlays();

		/*
		 * Draw the custom, offline tiles overlay FIRST !
		 */
		if (customMapOverlay != null) {
			overlays.add(customMapOverlay);
		}

		overlays.add(userLocation);
		overlays.add(itemizedOverlay);

		L.p("Added overlays. Items: " + itemizedOverlay.getOverlays().size());

		// postInvalidate may be called from any thread, unlike invalidate.
		mapView.postInvalidate();
	}

	/**
	 * Zoom to contents
	 */
	private void zoom() {
		zoom(false);
	}

	/**
	 * Picks the center in order: the overlay's own fix, then the last known location, then the
	 * given item's point. For example, latitude 52.5 becomes 52500000 microdegrees.
	 */
	private GeoPoint getCenterGeoPoint(PlaceOverlay p) {
		GeoPoint center = null;

		L.p("Getting center of map...");

		if (userLocation != null && userLocation.getMyLocation() != null) {
			L.p("Center of map is My Location...");
			center = userLocation.getMyLocation();
		} else {
			Location lastKnown = TriggerService.getLastKnownLocation();
			if (lastKnown == null) {
				L.p("Center of map is overlay[0]...");
				center = p.getPoint();
			} else {
				L.p("Center of map is LastKnownLocation...");
				center = new GeoPoint(
						(int) (lastKnown.getLatitude() * 1E6),
						(int) (lastKnown.getLongitude() * 1E6));
			}
		}

		return center;
	}

	private void zoomToSpan() {
		int latSpan = itemizedOverlay.getLatSpanE6();
		int lonSpan = itemizedOverlay.getLonSpanE6();

		L.p("Zooming to span 1: " + latSpan + ", " + lonSpan + " (Has overlays: " + itemizedOverlay.hasLocations() + ")");

		// Since && binds tighter than ||, zooming is skipped when there is more than one item and
		// both spans are below 0.00001 (for these ints, zero or less), or when there are no
		// locations.
		if (itemizedOverlay.getSize() > 1 && latSpan < 0.00001
				&& lonSpan < 0.00001 || !itemizedOverlay.hasLocations()) {
			// Filter out the few spurious/bad ones
		} else {
			// With a positive zoom span the map centers on the user and shows twice the span; a
			// span of 0.5 gives 0.5 * 2 * 1E6 = 1000000 microdegrees each way.
			if (mZoomSpan > 0f) {
				PlaceOverlay p = itemizedOverlay.getItem(0);

				final GeoPoint center = getCenterGeoPoint(p);
				mapController.setCenter(center);

				latSpan = (int) (mZoomSpan * 2 * 1E6);
				lonSpan = (int) (mZoomSpan * 2 * 1E6);
			}

			L.p("Zooming to span 2: " + latSpan + ", " + lonSpan);

			mapController.zoomToSpan(latSpan, lonSpan);
		}
	}

	/**
	 * Zoom to contents once, if the overlay has locations
	 * 
	 * @param forced
	 */
	private void zoom(boolean forced) {
		// The zoomSet guard makes this run once per MapState.
		if (!zoomSet && itemizedOverlay.hasLocations()) {
			zoomSet = true;
			zoomToSpan();

			final GeoPoint center = itemizedOverlay.getCenter();
			L.p("=== GeoPoint: " + center + " | " + center.getLatitudeE6()
					+ ", " + center.getLatitudeE6() + " $$$ "
					+ itemizedOverlay.getLatSpanE6() + ", "
					+ itemizedOverlay.getLonSpanE6());

			if (center != null) {
				mapController.animateTo(center);
			}

			final Resources res = mActivity.getResources();

			if (BarzSettings.INSTANCE.usesCustomMap() && !itemizedOverlay.hasLocations()) {
				int lat = res.getInteger(R.integer.center_lat);
				int lon = res.getInteger(R.integer.center_lon);

				final GeoPoint p = new GeoPoint(lat, lon);
				
				mapView.getController().setCenter(p);

				mapController.animateTo(p);
			}

			L.p("Zoom level before: " + mapView.getZoomLevel());
			// After 300 ms, stops any animation and sets a fixed zoom from resources: initial_zoom
			// for LOCATIONS maps, which are then zoomed to their span again, and max_zoom_level
			// for the others.
			Runnable run = new Runnable() {

				public void run() {
					mapView.getController().stopAnimation(true);
					mapView.getController().stopPanning();
					mapView.getController().setZoom(
							res.getInteger(mapType == ViewMap.MapType.LOCATIONS ? R.integer.initial_zoom
									: R.integer.max_zoom_level));
					
					if (mapType == ViewMap.MapType.LOCATIONS) {							
						zoomToSpan();
					}
				}
			};

			mapView.postDelayed(run, 300);
		}
	}

	/**
	 * Go through the Passed-In List<BarzPlaces> and setup itemizedOverlay
	 * 
	 * @param places
	 *            The Location to be serialized to OverlayItems, null-safe
	 */
	public void setup(List<? extends Interfaces.BarzPlace> places) {
		setup(places, -1f);
	}
	
	private void finishRefresh(List<PlaceOverlay> filteredLocations) {

		// A null list is treated as an empty one, so the items are cleared.
		if (filteredLocations == null) {
			filteredLocations = J.newArrayList();
		}

		L.p("#ZS# Total locations: " + mPlaces.size() + ", added on map: "
				+ filteredLocations.size());

		if (itemizedOverlay != null && mapView != null) {
			itemizedOverlay.setOverlays(filteredLocations);

			// A repaint is forced only when bounds filtering is active.
			if (mGeoBounds != null && mapView != null) {
				mapView.invalidate();
			}

			if (mZoom) {
				mZoom = false;
				zoom(true);
			}

			// The first result after setup builds the overlays and hides dialogs; later filter
			// results only update the items.
			if (mInitial) {
				mInitial = false;
				
				// The custom map path creates the tile overlay first and then adds the overlays
				// and zooms; the other path does those two steps directly.
				final boolean customMap = BarzSettings.INSTANCE.usesCustomMap();
				L.p("=== Uses custom Map > " + customMap);
				if (customMap) {
					setupCustomMap();
				} else {
					updateOverlays();
					zoom();
				}
				
				DialogManager.hideDialogs(mActivity);
			}
		}
	}

	/**
	 * Refresh list of overlays based on GeoBounds. The refresh will add
	 * PlaceOverlays based on the state of GeoBounds
	 */
	private void refresh() {
		L.p("Refreshing Overlay locations." + " Has itemizedOverlay? "
				+ (itemizedOverlay != null) + ", zoomSpan = " + mZoomSpan);

		// Before setup there is no itemizedOverlay, so a refresh is ignored.
		if (itemizedOverlay != null) {
			// FILTER is static, so filters from all instances wait in one queue and finish in the
			// order they were submitted.
			FILTER.execute(filterRunnable);
		}
	}

	private boolean isWithinBounds(final Interfaces.BarzPlace place) {
		boolean within = true;
		// A span of -1 turns off the check even when bounds exist.
		if (mGeoBounds != null && mZoomSpan != -1) {

			// Degrees become microdegrees for GeoBounds; latitude 52.5 becomes 52500000.
			GeoPoint p = new GeoPoint(
					(int) (place.getLat() * 1E6), 
					(int) (place.getLon() * 1E6));
			within = mGeoBounds.isInBounds(p);

			if (L.debug) {
				L.p("$ZS$ Checking place: " + place.getName() + " at: " +
						place.getLat() + ", " + place.getLon());
			}
		}
		
		return within;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<? extends Interfaces.BarzPlace> getPlaces() {
		return mPlaces;
	}

	/**
	 * Go through the Passed-In List<BarzPlaces> and setup itemizedOverlay
	 * 
	 * @param places
	 *            The Location to be serialized to OverlayItems, null-safe
	 */
	public void setup(List<? extends Interfaces.BarzPlace> places, float zoomSpan) {
		
		// A null list loads an empty map.
		final List<? extends Interfaces.BarzPlace> toUse = places == null ? J.<Interfaces.BarzPlace> newArrayList()
				: places;
		mPlaces.clear();
		mPlaces.addAll(toUse);

		mZoomSpan = zoomSpan;

		/*
		 * Setup itemizedOverlay
		 */
		mSetup = true;
		// Each setup makes a new item overlay; updateOverlays adds it to the map when the first
		// filter result arrives.
		itemizedOverlay = new PlaceItemizedOverlay(mActivity, mOnClick, true);
		mInitial = true;
		// With a positive span, filtering waits for a location. If no last known location exists,
		// onLocationChanged ignores the null and the map stays empty until a real fix arrives.
		if (zoomSpan > 0) {
			final Location last = TriggerService.getLastKnownLocation();

			if (userLocation == null) {
				// Fake a provider fix
				onLocationChanged(last);
			} else if (userLocation.getLastFix() == null
					|| userLocation.getMyLocation() == null) {
				// Hands the last known location to the overlay when it has no fix yet.
				userLocation.onLocationChanged(last);
			}
		} else {
			// Without a span all places are kept unless bounds already exist.
			refresh();
		}
	}

	/**
	 * Centers on the coordinates from resources (already in microdegrees), replaces the built-in
	 * zoom with the layout's zoom controls, then adds the tile overlay below the others.
	 */
	private void setupCustomMap() {

		L.p("setting up custom map..... ");

		ZoomControls controller = (ZoomControls) A.fromId(mActivity,
				R.id.zoomControls1);
		final Resources res = mActivity.getResources();
		int lat = res.getInteger(R.integer.center_lat);
		int lon = res.getInteger(R.integer.center_lon);

		GeoPoint center = new GeoPoint(lat, lon);
		mapView.getController().setCenter(center);

		mapView.setBuiltInZoomControls(false);
		
		customMapOverlay = new TilesDrawingOverlay(
				mActivity, mapView, controller, true, itemizedOverlay, mPackageId);

		mapView.getController().setZoom(res.getInteger(R.integer.initial_zoom));

		updateOverlays();
		zoom();
	}

	public boolean needsSetup() {
		return !mSetup;
	}

	/**
	 * Builds a square of side 2 * mZoomSpan around the point. With lat 52.0, lon 4.0 and span 0.5,
	 * nw is (52500000, 3500000) and se is (51500000, 4500000).
	 */
	private void setGeoBounds(GeoBounds bounds, double lat, double lon) {
		GeoPoint nw = new GeoPoint((int) ((lat + mZoomSpan) * 1E6),
				(int) ((lon - mZoomSpan) * 1E6));
		GeoPoint se = new GeoPoint((int) ((lat - mZoomSpan) * 1E6),
				(int) ((lon + mZoomSpan) * 1E6));
		bounds.setBounds(nw, se);
	}

	/**
	 * The first location always counts. Later ones count only if they lie at least 5 m from the
	 * previous reported location, which is replaced on every call. So updates 3 m apart never
	 * trigger a refilter, however far they drift in total.
	 */
	private boolean shouldRefilter(Location loc) {

		boolean should = true;

		if (loc == null) {
			should = false;
		} else {
			if (mLastLocation == null) {
				mLastLocation = loc;
			} else {
				should = mLastLocation.distanceTo(loc) >= 5;
				mLastLocation = loc;
			}
		}

		return should;
	}

	public void onLocationChanged(Location location) {

		L.p("#ZS# onLocationChanged from " + mZoomSpan);

		// Locations are ignored unless the map follows the user with a positive span.
		if (location != null && mZoomSpan > 0) {

			boolean shouldFilter = shouldRefilter(location);
			L.p("Should filter: " + shouldFilter);
			if (shouldFilter) {
				L.p("#ZS# onLocationChanged from " + location.getProvider()
						+ ", Zoom Span: " + mZoomSpan);

				if (mGeoBounds == null) {
					mGeoBounds = new GeoBounds();
				}

				// Locked so a filter running at the same time never sees half-written bounds.
				synchronized (mGeoBounds) {
					double lat = location.getLatitude();
					double lon = location.getLongitude();
					setGeoBounds(mGeoBounds, lat, lon);
				}

				// Asks finishRefresh to zoom once the new filter result arrives.
				mZoom = true;
				refresh();
			}
		}
	}

	/**
	 * Only position updates matter here; provider and status changes are ignored.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Clears the item overlays and places and lets the tile overlay release its resources; the
	 * view fields and the listener stay set.
	 */
	public void destroy() {
		/*
		 * Loose some references for faster GC
		 */

		if (itemizedOverlay != null) {
			itemizedOverlay.setOverlays(null);
		}

		if (customMapOverlay != null) {
			// customMapOverlay is only ever assigned a TilesDrawingOverlay in this class.
			TilesDrawingOverlay custom = (TilesDrawingOverlay) customMapOverlay;
			custom.onDestroy();
		}

		if (mPlaces != null) {
			mPlaces.clear();
		}
	}

	/**
	 * 
	 * @param nodes The nodes for this Map-V2
	 */
	public void setupV2(List<BarzDrupalNode> nodes) {
		// Replaces everything in mapLayout with the rendered BarzMap, then passes it the same
		// nodes as locations; the activity must be a FragmentActivity for the cast to succeed.
		barzMap = BarzMap.fromNodes(nodes);
		RelativeLayout layout = (RelativeLayout) A.fromId(mActivity, R.id.mapLayout);
		layout.removeAllViews();
		
		barzMap.renderTo(layout, (FragmentActivity) mActivity);
		barzMap.updateLocations(nodes);
	}
}
