/*
 * Drives the two map screen families under Robolectric against a local HTTP server that serves the
 * nodes of dump.json. Each test launches a screen through a static starter (ViewMap.show,
 * showMany, showLocations, showTriggering or BarzEngine.navigate) from a bare host Activity, then
 * turns the intent that was started into a running activity with Screens.follow. It waits on the
 * main looper until places show as v1 overlay items or v2 markers. Shared flags go through default
 * SharedPreferences, and the usesV2Maps flag decides whether ViewMap or ViewMap2 is started. GPS
 * fixes are pushed through the shadow LocationManager, and the static TriggerService fields are
 * reset before every test.
 */
package com.alnenor.droid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ZoomControls;

import com.alnenor.droid.activity.*;
import com.alnenor.droid.activity.ViewMap.MapType;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.*;
import com.alnenor.droid.fragment.BarzMap;
import com.alnenor.droid.passport.PassportList;
import com.alnenor.droid.postcard.MainPostcardScreen;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.service.TriggerService;
import com.alnenor.droid.stub.BarzApiServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.maps.GeoPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

/** The map screens v1 (ViewMap, MapState) and v2 (ViewMap2, BarzMap). */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {
	/**
	 * The state type that every starter and navigate call in these tests is given.
	 */
	private static final DB.StateType D = DB.StateType.DUMP;
	private BarzApiServer server;
	private LocationManager lm;
	private Activity host;
	private ViewMap map;

	@Before
	public void setUp() throws Exception {
		// serve points the app's barz_api_url at a new server holding the dump's nodes, so every
		// screen below fetches from the same data, and tearDown stops the server again.
		server = Screens.serve(Screens.dump());
		lm = (LocationManager) BarzApp.INSTANCE.getSystemService(Context.LOCATION_SERVICE);
		// Marks GPS as enabled on the same shadow LocationManager that gps() later feeds fixes
		// through.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// TriggerService keeps these as static fields, so a count or a list of places left by an
		// earlier test would leak into the triggering and nearby tests without this reset.
		TriggerService.triggeredLocations = 0;
		TriggerService.mDisplaying.clear();
		// The host only supplies a Context for the static starters; what it starts is read back
		// through Screens.started and Screens.follow.
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void set(String flag, boolean value) {
		// commit stores the flag before returning, so the very next launch already sees it.
		PreferenceManager.getDefaultSharedPreferences(BarzApp.INSTANCE).edit().putBoolean(flag, value).commit();
	}

	private static BarzDrupalNode node(long nid) {
		// By the assertions below, nid 21 is TV Tower and nid 11 is Bar Alpha.
		return BestOfDB.INSTANCE.getNode(nid);
	}

	private void gps(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		// Idling the main looper runs the location callbacks posted there before gps returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MapState state() throws Exception {
		// Reads the private mMapState by reflection; map must already be set by open or follow,
		// because Field.get on an instance field with a null target throws NullPointerException.
		java.lang.reflect.Field f = ViewMap.class.getDeclaredField("mMapState");
		f.setAccessible(true);
		return (MapState) f.get(map);
	}

	/** Follows the ViewMap started last and waits for its first places. */
	private MapState open() throws Exception {
		map = Screens.follow(ViewMap.class);
		MapState s = state();
		// Done only once the itemized overlay exists and is attached to the map view, so that
		// names() has items to read.
		Screens.await(() -> s.itemizedOverlay != null && s.mapView.getOverlays().contains(s.itemizedOverlay));
		// Advances the main looper clock by one second so that delayed tasks the screen posted
		// also run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return s;
	}

	private static String names(MapState s) {
		// Names are sorted before being joined, so the assertions do not depend on overlay order;
		// an empty overlay gives "".
		return s.itemizedOverlay.getOverlays().stream().map(o -> o.place.getName()).sorted().collect(Collectors.joining(","));
	}

	/** The v2 map in the container, once its markers are fitted in view. */
	private static GoogleMap gmap(FragmentActivity a, int container) throws Exception {
		// A non-null camera is taken as the sign that the map is ready; the fragment is looked up
		// again after the wait because the lambda cannot hand it back.
		Screens.await(() -> {
			SupportMapFragment f = (SupportMapFragment) a.getSupportFragmentManager().findFragmentById(container);
			return f != null && f.getMap() != null && f.getMap().getCamera() != null;
		});
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(container)).getMap();
	}

	private static String startedClass() {
		// started() pops the next recorded intent, so each call reads a different launch.
		return Screens.started().getComponent().getClassName();
	}

	@Test
	public void navigateShowsOnePlace() throws Exception { // 16
		BarzEngine.navigate(host, node(21), D, null);
		// navigate asks through a list dialog, and picking its first entry is expected to start
		// the ViewMap that open() follows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("TV Tower", names(open()));
	}

	@Test
	public void multiplePlacesFromTheLauncher() throws Exception { // 16: MULTIPLE
		ArrayList<BarzDrupalNode> two = new ArrayList<>(List.of(node(21), node(11)));
		ViewMap.showMany(host, D, MapType.MULTIPLE, two, null);
		assertEquals("Bar Alpha,TV Tower", names(open()));
		set("usesV2Maps", true);
		ViewMap.showMany(host, D, MapType.MULTIPLE, two, null);
		assertEquals(2, gmap(Screens.follow(ViewMap2.class), R.id.MapLayout).getMarkers().size());
	}

	@Test
	public void setupWhileFilteringLetsTheFilterFinish() throws Exception {
		ViewMap.show(host, D, MapType.SINGLE, node(21), null);
		MapState s = open();
		// inLoop tells the test that the first setup's filter has reached the overridden node; go
		// keeps it stuck there until the second setup has refilled the places.
		CountDownLatch inLoop = new CountDownLatch(1), go = new CountDownLatch(1);
		List<Throwable> thrown = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions thrown on background threads land in thrown, which must stay empty; the
		// handler before is put back in finally so that later tests are not affected.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
		try {
			// A copy of node 11 built from its JSON, whose getLat blocks.
			s.setup(List.of(new BarzDrupalNode(node(11).toJson()) {
				@Override
				public double getLat() {
					inLoop.countDown();
					try {
						go.await();
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
					return super.getLat();
				}
			}, node(21)));
			// The test thread waits here, so setup must run its filter off the calling thread;
			// otherwise getLat would block the test forever.
			inLoop.await();
			s.setup(List.of(node(11), node(21))); // refills the places while the first filter is in its loop
			go.countDown();
			Screens.await(() -> names(s).equals("Bar Alpha,TV Tower"));
			assertEquals(List.of(), thrown);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void packageLocationsFromApi() throws Exception { // 17
		// Package 1 with the given tag filter is expected to show three places and to have closed
		// any dialog it showed while loading.
		ViewMap.showLocations(host, D, 1, "Bars%2C Pubs", null, false);
		assertEquals("Bar Alpha,Happy hour,Zoo Bar", names(open()));
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
		set("isBestOf", false);
		// With isBestOf off, package 2 is expected to show only TV Tower.
		ViewMap.showLocations(host, D, 2, "Sights", null, false);
		assertEquals("TV Tower", names(open())); // locations and deals only, no events
	}

	@Test
	public void triggeringPlaces() throws Exception { // 18
		TriggerService.mDisplaying.add(node(21));
		TriggerService.mDisplaying.add(node(11));
		// showTriggering maps the places that were put into the static TriggerService.mDisplaying.
		ViewMap.showTriggering(host, D, null);
		assertEquals("Bar Alpha,TV Tower", names(open()));
	}

	@Test
	public void nearbyFollowsTriggerService() throws Exception { // 19
		ViewMap.showMany(host, D, MapType.NEARBY, new ArrayList<BarzDrupalNode>(), null);
		map = Screens.follow(ViewMap.class);
		// A NEARBY map starts with no places: it asks for TriggerService, which is created from
		// that started intent, and the fix near 52.52, 13.405 then supplies the places.
		Robolectric.buildService(TriggerService.class, shadowOf(BarzApp.INSTANCE).getNextStartedService()).create();
		gps(52.520008, 13.404954);
		MapState s = state();
		// open() is not used here because the places only arrive after the fix.
		Screens.await(() -> s.itemizedOverlay != null && s.itemizedOverlay.getSize() > 0);
		assertEquals("Bar Alpha,Happy hour,TV Tower", names(s));
	}

	@Test
	public void menu() throws Exception { // 20
		ViewMap.show(host, D, MapType.SINGLE, node(11), null);
		MapState s = open();
		gps(52.5, 13.3);
		shadowOf(map).clickMenuItem(R.id.menu_item_my_location);
		// The fix at 52.5, 13.3 is held in microdegrees, so centring on my location gives 52.5 ×
		// 10⁶ = 52500000.
		assertEquals(52500000, s.mapView.getMapCenter().getLatitudeE6());
		shadowOf(map).clickMenuItem(R.id.menu_item_satellite);
		assertTrue(s.mapView.isSatellite());
		shadowOf(map).clickMenuItem(R.id.menu_item_map);
		assertFalse(s.mapView.isSatellite());
		shadowOf(map).clickMenuItem(R.id.menu_item_settings);
		assertEquals(Settings.class.getName(), startedClass());
		// The kill item is expected to finish the map activity itself.
		shadowOf(map).clickMenuItem(R.id.menu_item_kill);
		assertTrue(map.isFinishing());
	}

	@Test
	public void toolbar() throws Exception { // 21
		ViewMap.show(host, D, MapType.SINGLE, node(11), null);
		open();
		// ids and to are paired by index; because startedClass pops one intent, each pass checks
		// only its own click.
		int[] ids = { R.id.postcard, R.id.passport, R.id.info_icon, R.id.icon_custom, R.id.icon_bookmark };
		Class<?>[] to = { MainPostcardScreen.class, PassportList.class, More.class, NodesList2.class, Bookmarks.class };
		for (int i = 0; i < ids.length; i++) {
			map.findViewById(ids[i]).performClick();
			assertEquals(to[i].getName(), startedClass());
		}
		// With one triggered location, the triggered button is expected to open a map whose type
		// extra is TRIGGERING.
		TriggerService.triggeredLocations = 1;
		map.findViewById(R.id.triggered).performClick();
		assertEquals(MapType.TRIGGERING, Screens.started().getSerializableExtra("com.alnenor.droid.data.EXTRA_MAP_TYPE"));
	}

	private static void tapPin(MapState s) {
		// Taps the first item, which is the only one in the single-place maps used here.
		Screens.tapPin(s.mapView, s.itemizedOverlay.getItem(0));
	}

	@Test
	public void tapOffersDetailsOrVideo() throws Exception { // 22
		ViewMap.show(host, D, MapType.SINGLE, node(11), null);
		MapState s = open();
		tapPin(s);
		// Node 11 has a video, so the tap offers a choice: item 0 opens its details and item 1
		// starts an intent on its video URL.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Bar Alpha", Screens.follow(ViewNodeDetails.class).getTitle());
		tapPin(s);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("https://example.com/alpha.mp4", Screens.started().getDataString());
	}

	@Test
	public void tapOnPlaceWithoutVideoOpensDetailsAtOnce() throws Exception {
		ViewMap.show(host, D, MapType.SINGLE, node(21), null);
		tapPin(open());
		// Node 21 has no video, so no dialog must appear in this test and the details open
		// straight away.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("TV Tower", Screens.follow(ViewNodeDetails.class).getTitle());
	}

	@Test
	public void customMapTilesAndZoomControls() throws Exception { // 23
		set("usesCustomMap", true);
		ViewMap.show(host, D, MapType.SINGLE, node(11), null);
		MapState s = open();
		// With usesCustomMap set, the tile overlay is expected at index 0 of the map's overlays.
		assertTrue(s.mapView.getOverlays().get(0) instanceof TilesDrawingOverlay);
		assertEquals(View.VISIBLE, s.mapView.getVisibility());
		ZoomControls z = (ZoomControls) map.findViewById(R.id.zoomControls1);
		int zoom = s.mapView.getZoomLevel();
		// Child 1 is the zoom-in button, as the check for one level more requires.
		z.getChildAt(1).performClick();
		assertEquals(zoom + 1, s.mapView.getZoomLevel());
	}

	@Test
	public void v2LocationsMarkersAndInfoWindow() throws Exception { // 24
		set("usesV2Maps", true);
		ViewMap.showLocations(host, D, 2, "Sights", null, false);
		GoogleMap m = gmap(Screens.follow(ViewMap2.class), R.id.MapLayout);
		// Of package 2, only TV Tower must become a marker, and clicking its info window opens its
		// details.
		assertEquals(1, m.getMarkers().size()); // the ended event and the unlocated game are left out
		assertEquals("TV Tower", m.getMarkers().get(0).getTitle());
		m.clickInfoWindow(m.getMarkers().get(0));
		assertEquals("TV Tower", Screens.follow(ViewNodeDetails.class).getTitle());
	}

	@Test
	public void v2MapSurvivesRecreationAndTakesPlacesGivenBeforeItIsReady() throws Exception {
		set("usesV2Maps", true);
		ViewMap.show(host, D, MapType.SINGLE, node(21), null);
		// recreate() puts the v2 screen through a configuration change before the map is used.
		ViewMap2 v2 = Robolectric.buildActivity(ViewMap2.class, Screens.started()).setup().recreate().get();
		BarzMap later = BarzMap.fromNodes(List.of(node(21))).renderTo(v2.findViewById(R.id.MapLayout), v2);
		// Places given to a BarzMap before its map is ready must replace the earlier ones, leaving
		// Bar Alpha as the first marker.
		later.updateLocations(List.of(node(11)));
		assertEquals("Bar Alpha", gmap(v2, R.id.MapLayout).getMarkers().get(0).getTitle());
	}

	@Test
	public void v2NearbyFollowsTriggerService() throws Exception { // 24: NEARBY
		set("usesV2Maps", true);
		ViewMap.showMany(host, D, MapType.NEARBY, new ArrayList<BarzDrupalNode>(), null);
		ViewMap2 v2 = Screens.follow(ViewMap2.class);
		// Works like the v1 nearby test: the requested TriggerService is created, and the fix
		// supplies three markers.
		Robolectric.buildService(TriggerService.class, shadowOf(BarzApp.INSTANCE).getNextStartedService()).create();
		gps(52.520008, 13.404954);
		GoogleMap m = gmap(v2, R.id.MapLayout);
		assertEquals("Bar Alpha,Happy hour,TV Tower", m.getMarkers().stream().map(k -> k.getTitle()).sorted().collect(Collectors.joining(",")));
	}

	@Test
	public void v2MapOfTheList() throws Exception { // 24: NodesList2's map part (MapState.setupV2)
		set("usesV2Maps", true);
		NodesList.Launcher.prepare().setDataType(RestStatic.BarzDataType.LOCATION).launch(BarzApp.INSTANCE);
		NodesList2 list = Screens.follow(NodesList2.class);
		Screens.list(list);
		// The list screen's map sits in mapLayout, not MapLayout, and must show all three LOCATION
		// nodes.
		assertEquals(3, gmap(list, R.id.mapLayout).getMarkers().size());
	}

	@Test
	public void customMapKeepsUserZoomOnGpsMove() throws Exception { // first commit's MapState mend
		set("usesCustomMap", true);
		// The fix comes before the launch, so the zoom span "0.01" starts filtering around it.
		gps(52.52, 13.405);
		ViewMap.showLocations(host, D, 1, "Bars%2C Pubs", "0.01", false);
		MapState s = open();
		Object tiles = s.customMapOverlay;
		s.mapController.setCenter(new GeoPoint(52500000, 13300000));
		((ZoomControls) map.findViewById(R.id.zoomControls1)).getChildAt(1).performClick();
		int zoom = s.mapView.getZoomLevel();
		List<?> items = s.itemizedOverlay.getOverlays();
		gps(52.521, 13.405);
		// The overlay list is compared by identity, because a refill after the new fix installs a
		// different list object.
		Screens.await(() -> s.itemizedOverlay.getOverlays() != items);
		// After the refill, the tile overlay must be the same object, and the user's zoom and
		// centre must be kept.
		assertSame(tiles, s.customMapOverlay);
		assertEquals(zoom, s.mapView.getZoomLevel());
		assertEquals(52500000, s.mapView.getMapCenter().getLatitudeE6());
	}

	@Test
	public void zoomSpanShowsOnlyPlacesAroundTheFix() throws Exception {
		gps(52.5101, 13.405); // Happy hour lies 0.010008 north: out
		ViewMap.showLocations(host, D, 1, "Bars%2C Pubs", "0.01", false);
		MapState s = open();
		assertEquals("Bar Alpha", names(s));
		// Moving the fix west to longitude 13.34 is expected to swap Bar Alpha for Zoo Bar.
		gps(52.51, 13.34);
		Screens.await(() -> names(s).equals("Zoo Bar"));
	}

	@Test
	public void triggeringListIsConsumed() throws Exception {
		TriggerService.mDisplaying.add(node(21));
		ViewMap.showTriggering(host, D, null);
		open();
		// Opening the map empties the static list, so the next triggering map shows no places at
		// all.
		assertTrue(TriggerService.mDisplaying.isEmpty());
		ViewMap.showTriggering(host, D, null);
		assertEquals("", names(open()));
		set("usesV2Maps", true);
		TriggerService.mDisplaying.add(node(21));
		ViewMap.showTriggering(host, D, null);
		// The v2 screen must consume the list too, after placing its one marker.
		assertEquals(1, gmap(Screens.follow(ViewMap2.class), R.id.MapLayout).getMarkers().size());
		assertTrue(TriggerService.mDisplaying.isEmpty());
	}
}
