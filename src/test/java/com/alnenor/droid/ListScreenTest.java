/*
 * Robolectric tests for the NodesList2 screen: each test opens it through a Launcher, follows the
 * started intent and waits for the list, then checks titles, sorting, item clicks, the map behind
 * the sorter, the triggered-nodes badge, the toolbar, the menu and ads. setUp turns both location
 * providers off, zeroes the static trigger counts and adds two Sights events to BestOfDB.
 */
package com.alnenor.droid;

import static com.alnenor.droid.rest.RestStatic.BarzDataType.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.res.Resources;
import android.location.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import com.alnenor.droid.activity.*;
import com.alnenor.droid.activity.NodesList.Launcher;
import com.alnenor.droid.adapter.NodesAdapter;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.appwidesearch.BarzSearchActivity;
import com.alnenor.droid.data.*;
import com.alnenor.droid.passport.PassportList;
import com.alnenor.droid.postcard.MainPostcardScreen;
import com.alnenor.droid.rest.*;
import com.alnenor.droid.service.TriggerService;
import com.alnenor.droid.stub.BarzApiServer;
import com.google.android.gms.ads.*;
import com.google.android.maps.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
	private LocationManager lm;

	@Before
	public void setUp() throws Exception {
		lm = (LocationManager) BarzApp.INSTANCE.getSystemService(Context.LOCATION_SERVICE);
		// Both providers start off so no fix reaches TriggerService or BestOfTriggerDaemon until a
		// test turns GPS on.
		gps(false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// These counts are static and outlive each test, so every test starts them from zero.
		TriggerService.triggeredLocations = 0;
		BestOfTriggerDaemon.triggeredCount = 0;
		// Two Sights events whose starts differ, Zulu's being the earlier; the date-sorted lists
		// below depend on that order.
		save("{nid:31,type:'EVENT',title:'Alpha night',tags:['Sights'],start:1790000000000}",
				"{nid:32,type:'EVENT',title:'Zulu night',tags:['Sights'],start:1780000000000}");
	}

	@Test
	public void startListsTheCategories() throws Exception {
		// NodesList finishes at once and starts NodesList2, which lists the top categories.
		assertTrue(Robolectric.buildActivity(NodesList.class).setup().get().isFinishing());
		NodesList2 a = Screens.follow(NodesList2.class);
		Screens.list(a);
		assertEquals(asList("Bars, Pubs", "Sights"), titles(a));
	}

	@Test
	public void withoutLauncherFinishesQuietly() {
		// Created with no launcher extra, the screen finishes during create; destroy must still
		// run without failing.
		ActivityController<NodesList2> c = Robolectric.buildActivity(NodesList2.class).create();
		assertTrue(c.get().isFinishing());
		c.destroy();
	}

	@Test
	public void typeAndTagsListSortedByDate() throws Exception {
		save("{nid:33,type:'EVENT',title:'Other night',tags:['Other'],start:1780000000000}");
		NodesList2 a = open(Launcher.prepare().setDataType(EVENT).setCategoryNames("Sights"));
		// Date sort, earliest first: Zulu (1780000000000), then the fixture's Summer fest, then
		// Alpha (1790000000000); node 33 is left out because its tag is Other.
		assertEquals(asList("Zulu night", "Summer fest", "Alpha night"), titles(a));
		assertEquals(BarzDB.SortType.DATE, a.findViewById(R.id.sorter).getTag());
	}

	@Test
	public void categoryClickOpensItsNodesInItsOrder() throws Exception {
		NodesList2 top = open(CATEGORY);
		// Clicking the first category opens its nodes in the category's own order, and the sorter
		// then offers a Suggested choice.
		list(top).performItemClick(null, 0, 0);
		NodesList2 a = Screens.follow(NodesList2.class);
		Screens.list(a);
		assertEquals(asList("Zoo Bar", "Bar Alpha", "Happy hour"), titles(a));
		a.findViewById(R.id.sorter).performClick();
		assertTrue(asList(alert().getItems()).contains("Suggested"));
	}

	@Test
	public void idsListComesFromTheApi() throws Exception {
		BarzApiServer s = Screens.serve(Screens.dump().put(new JSONObject("{nid:99,type:'LOCATION',title:'Remote',lat:1,lon:1}")));
		try {
			// Node 99 exists only on the stub server, so its title shows the ids were fetched from
			// the API; the list puts 11 first even though the ids read 99|11.
			assertEquals(asList("Bar Alpha", "Remote"), titles(open(Launcher.prepare().setIds("99|11"))));
		} finally {
			s.stop();
		}
	}

	@Test
	public void sorterPicksResortOrShowTheMap() throws Exception {
		NodesList2 a = open(Launcher.prepare().setDataType(ASSET).setSingleCategory().setContainerId(1));
		// A-Z re-sorts the list in place; Map switches to child 1 and the map's overlay ends up
		// with three places.
		pick(a, "A-Z");
		assertEquals(asList("Bar Alpha", "Happy hour", "Zoo Bar"), titles(a));
		pick(a, "Map");
		assertEquals(1, shown(a));
		places(a, 3);
	}

	@Test
	public void itemClickOpensByType() throws Exception {
		NodesList2 a = open(Launcher.prepare().setDataType(ASSET).setSingleCategory().setContainerId(2));
		// Each item type opens its own target: a location its details, the guide TV Tower's
		// details, the contest the contest screen, and the webform a browser view.
		clickTitle(a, "TV Tower");
		assertEquals("TV Tower", Screens.follow(ViewNodeDetails.class).getTitle());
		clickTitle(a, "Guide");
		assertEquals("TV Tower", Screens.follow(ViewNodeDetails.class).getTitle());
		clickTitle(a, "Photo contest");
		assertEquals("Photo contest", Screens.follow(Contests.class).getTitle());
		clickTitle(a, "Feedback");
		Intent web = Screens.started();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString().startsWith("https://example.com/form"));
	}

	@Test
	public void searchKeepsTitlesWithTheText() throws Exception {
		NodesList2 a = open(ALL);
		((TextView) a.findViewById(R.id.search)).setText("bAR");
		// Matching ignores case and the list updates asynchronously, so the test waits for the
		// titles to settle.
		Screens.await(() -> titles(a).equals(asList("Bar Alpha", "Bars, Pubs", "Zoo Bar")));
	}

	@Test
	public void refreshFetchesOngoingGamesElseEndsAtOnce() throws Exception {
		// The stub serves one GAME node; refreshing a GAME list disables the button until the
		// fetched node replaces the list, and closes the progress dialog.
		BarzApiServer s = Screens.serve(new JSONArray("[{nid:23,type:'GAME',title:'City game live',start:1700000000000}]"));
		try {
			NodesList2 a = open(GAME);
			View refresh = a.findViewById(R.id.refresh);
			refresh.performClick();
			assertFalse(refresh.isEnabled());
			Screens.await(() -> titles(a).equals(asList("City game live")));
			assertTrue(refresh.isEnabled());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			s.stop();
		}
		// For a CATEGORY list the refresh ends at once: the button stays enabled and no dialog is
		// left showing.
		View refresh = open(CATEGORY).findViewById(R.id.refresh);
		refresh.performClick();
		assertTrue(refresh.isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void triggeredBadgeCountsAndShowsThemOnTheMap() throws Exception {
		// With GPS on but no fix yet, a badge click only explains that nothing has triggered.
		gps(true);
		NodesList2 a = open(CATEGORY);
		TextView badge = a.findViewById(R.id.txtCount);
		badge.performClick();
		assertEquals(a.getString(R.string.no_nearby_locations_have_triggered_), alert().getMessage());
		// A fix at node 11's coordinates makes three nodes trigger; the badge shows 3 and, when
		// clicked, switches to the map with those three places.
		move(52.520008, 13.404954, 1);
		Screens.await(() -> "3".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
		badge.performClick();
		assertEquals(1, shown(a));
		places(a, 3);
	}

	@Test
	public void fixesFeedTheNearestSort() throws Exception {
		gps(true);
		NodesList2 a = open(LOCATION);
		// The nearest sort follows the fixes: at Zoo Bar's position Zoo Bar leads at 0 m, and a
		// later fix near TV Tower reorders the list.
		move(52.5075, 13.3370, 1);
		assertEquals(asList("Zoo Bar", "Bar Alpha", "TV Tower"), titles(a));
		assertEquals("★ Zoo Bar · 0 m", ((TextView) list(a).getAdapter().getView(0, null, list(a))).getText().toString());
		move(52.520817, 13.409419, 2);
		assertEquals(asList("TV Tower", "Bar Alpha", "Zoo Bar"), titles(a));
	}

	@Test
	public void toolbarOpensItsScreens() throws Exception {
		NodesList2 a = open(CATEGORY);
		// Toolbar ids and the screens they must open, paired by index; the custom button opens
		// another list, for category 2.
		int[] ids = { R.id.postcard, R.id.wide_search, R.id.icon_bookmark, R.id.passport, R.id.icon_custom };
		Class<?>[] screens = { MainPostcardScreen.class, BarzSearchActivity.class, Bookmarks.class, PassportList.class, NodesList2.class };
		Intent last = null;
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			last = Screens.started();
			assertEquals(screens[i].getName(), last.getComponent().getClassName());
		}
		assertEquals(2, launcher(last).categoryId);
	}

	@Test
	public void menuOpensSettingsAndClosesTheApp() throws Exception {
		NodesList2 a = open(CATEGORY);
		Menu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		// The settings item starts Settings, and the kill item finishes this screen.
		a.onOptionsItemSelected(m.findItem(R.id.menu_item_common_settings));
		assertEquals(Settings.class.getName(), Screens.started().getComponent().getClassName());
		a.onOptionsItemSelected(m.findItem(R.id.menu_item_common_kill));
		assertTrue(a.isFinishing());
	}

	@Test
	public void mapItemClickOpensDetailsOrTheRepeatsList() throws Exception {
		JSONArray nodes = Screens.dump();
		// The served array repeats its third node, so the ids list shows Bar Alpha twice.
		BarzApiServer s = Screens.serve(nodes.put(nodes.getJSONObject(2)));
		try {
			NodesList2 a = open(Launcher.prepare().setIds("11|12"));
			assertEquals(asList("Bar Alpha", "Zoo Bar", "Bar Alpha"), titles(a));
			pick(a, "Map");
			// Three rows give two pins, the repeated node's pin being tagged duplicate.
			PlaceItemizedOverlay map = places(a, 2);
			assertTrue(BarzDrupalNode.fromPlace(map.getItem(0).place).getTag("duplicate", Boolean.class));
			assertFalse(BarzDrupalNode.fromPlace(map.getItem(1).place).hasTag("duplicate"));
			// Tapping the duplicate pin offers a choice, and picking details starts a list for id
			// 11; the single pin opens Zoo Bar's details directly.
			tap(a, map.getItem(0));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // details, not the video
			assertEquals("11", launcher(Screens.started()).ids);
			tap(a, map.getItem(1));
			assertEquals("Zoo Bar", Screens.follow(ViewNodeDetails.class).getTitle());
		} finally {
			s.stop();
		}
	}

	@Test
	public void interstitialOnlyWithAnIdAndAdsOn() throws Exception {
		NodesList2 a = open(CATEGORY);
		// With ads off no interstitial is made; with ads on a null unit id still yields none, and
		// a real id starts a load whose failure the listener records once the looper idles.
		assertNull(NodesList2.setupAdsInterstitial(a, "unit"));
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("shouldShowAds", true).putBoolean("shouldShowInterstitialAds", true).commit();
		assertNull(NodesList2.setupAdsInterstitial(a, null));
		InterstitialAd ad = NodesList2.setupAdsInterstitial(a, "unit");
		boolean[] asked = { false };
		ad.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				asked[0] = true;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(asked[0]);
	}

	@Test
	public void badgeAndBadgeClickFollowGpsAndCount() throws Exception {
		NodesList2 a = open(CATEGORY);
		TextView badge = a.findViewById(R.id.txtCount);
		// The list starts the TriggerService, whose GPS switches reach the badge.
		assertEquals(TriggerService.class.getName(), shadowOf(BarzApp.INSTANCE).getNextStartedService().getComponent().getClassName());
		// Robolectric only records a started service, so one is built here to register the
		// providers-changed receiver that drives the badge.
		Robolectric.buildService(TriggerService.class).create();
		gps(true);
		gps(false);
		// GPS off shows X, and a click offers the location-services dialog; with GPS back on and
		// nothing triggered the badge is hidden.
		assertEquals("X", badge.getText().toString());
		NodesList2.onBadgeClick(a, DB.StateType.DUMP, "p");
		assertEquals(a.getString(R.string.location_services_disabled), alert().getTitle());
		gps(true);
		assertEquals(View.GONE, badge.getVisibility());
		NodesList2.onBadgeClick(a, DB.StateType.DUMP, "p");
		assertEquals(a.getString(R.string.no_nearby_locations_have_triggered_), alert().getMessage());
		// Setting the static count to 2 makes the next click show 2 and open the map of triggering
		// nodes.
		TriggerService.triggeredLocations = 2;
		NodesList2.onBadgeClick(a, DB.StateType.DUMP, "p");
		assertEquals("2", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
		Intent map = Screens.started();
		assertEquals(ViewMap.class.getName(), map.getComponent().getClassName());
		assertEquals(ViewMap.MapType.TRIGGERING, map.getSerializableExtra("com.alnenor.droid.data.EXTRA_MAP_TYPE"));
	}

	@Test
	public void defaultSortingPerTypeAndTagOverride() throws Exception {
		save("{nid:41,type:'FEATURE',title:'Zeta tour'}", "{nid:42,type:'FEATURE',title:'Beta tour'}",
				"{nid:5,type:'GAME',title:'Alpha game',start:4000000000000}");
		// Default sorts differ by type: FEATURE lists A-Z, while GAME puts the fixture's City game
		// before Alpha game.
		assertEquals(asList("Beta tour", "Zeta tour"), titles(open(FEATURE)));
		assertEquals(asList("City game", "Alpha game"), titles(open(GAME)));
		Launcher.prepare().setDataType(EVENT).setCategoryNames("Sights").launch(BarzApp.INSTANCE);
		// Tagged reports SIGHT as its default sorting for tagged lists; for the same Sights events
		// this gives A-Z order instead of the date order seen earlier.
		Tagged t = Robolectric.buildActivity(Tagged.class, Screens.started().setClass(BarzApp.INSTANCE, Tagged.class)).setup().get();
		Screens.list(t);
		assertEquals(asList("Alpha night", "Summer fest", "Zulu night"), titles(t));
	}

	/** A list screen whose default_sorting_if_has_tags is "SIGHT". */
	public static class Tagged extends NodesList2 {
		private Resources res;

		@Override
		public Resources getResources() {
			if (res == null) {
				Resources r = super.getResources();
				// Built once and cached; only default_sorting_if_has_tags answers differently, and
				// every other string is delegated.
				res = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.default_sorting_if_has_tags ? "SIGHT" : super.getString(id);
					}
				};
			}
			return res;
		}
	}

	private static NodesList2 open(RestStatic.BarzDataType type) throws Exception {
		return open(Launcher.prepare().setDataType(type));
	}

	private static NodesList2 open(Launcher launcher) throws Exception {
		launcher.launch(BarzApp.INSTANCE);
		NodesList2 a = Screens.follow(NodesList2.class);
		Screens.list(a);
		return a;
	}

	private void gps(boolean on) {
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		// Idling lets the providers-changed broadcast reach any registered receiver before the
		// test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Launcher launcher(Intent i) {
		return (Launcher) i.getSerializableExtra("EXTRA_LAUNCHER@com.alnenor.droid.data");
	}

	/** 0: the list, 1: the map. */
	private static int shown(Activity a) {
		return ((ViewAnimator) a.findViewById(R.id.switcher)).getDisplayedChild();
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	private static List<String> titles(Activity a) {
		List<String> titles = new ArrayList<>();
		for (BarzDrupalNode n : ((NodesAdapter) list(a).getAdapter()).getItems()) {
			titles.add(n.getTitle());
		}
		return titles;
	}

	private static void clickTitle(Activity a, String title) {
		list(a).performItemClick(null, titles(a).indexOf(title), 0);
	}

	private static void pick(Activity a, String sortName) {
		a.findViewById(R.id.sorter).performClick();
		alert().clickOnItem(asList(alert().getItems()).indexOf(sortName));
	}

	/** The map's places, once it shows n of them. */
	private static PlaceItemizedOverlay places(Activity a, int n) throws Exception {
		List<Overlay> overlays = ((MapView) a.findViewById(R.id.map)).getOverlays();
		// The newest overlay holds the places; waiting for its size avoids reading it while the
		// list's data is still arriving.
		Screens.await(() -> overlays.size() > 1 && ((PlaceItemizedOverlay) overlays.get(overlays.size() - 1)).getSize() == n);
		return (PlaceItemizedOverlay) overlays.get(overlays.size() - 1);
	}

	private static void tap(Activity a, PlaceOverlay item) {
		MapView map = (MapView) a.findViewById(R.id.map);
		map.getController().setZoom(15);
		Screens.tapPin(map, item);
	}

	/** A GPS fix there, the n-th (10 min apart). */
	private void move(double lat, double lon, int n) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// n × 600_000_000_000 ns is n × 600 s, so each later n carries a newer timestamp than the
		// fix before it.
		l.setElapsedRealtimeNanos(n * 600_000_000_000L);
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ShadowAlertDialog alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static void save(String... json) throws Exception {
		List<BarzDrupalNode> nodes = new ArrayList<>();
		for (String j : json) {
			nodes.add(new BarzDrupalNode(new JSONObject(j)));
		}
		// Saved into BestOfDB, the same store the REST calls fill, so screens read these nodes
		// like fetched ones.
		BestOfDB.INSTANCE.save(nodes);
	}
}
