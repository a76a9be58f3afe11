/*
 * Robolectric tests that call BarzEngine from a started Settings screen, using the node fixtures
 * in BestOfDB, and check the intents, dialogs, files and handler messages each call produces.
 * Further tests check BestOfDB queries, event timing, link parsing, zoom filtering and REST
 * failures. The main looper only runs posted work when idled, so each confirmation click is
 * followed by an idle.
 */
package com.alnenor.droid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.alnenor.droid.activity.*;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.*;
import com.alnenor.droid.rest.*;
import com.alnenor.droid.rest.RestStatic.BarzDataType;
import com.alnenor.droid.service.DownloadService;
import com.alnenor.droid.stub.BarzApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** BarzEngine's public calls and the data rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class EngineAndDataTest {
	private Settings a;
	private BarzDrupalNode alpha;

	@Before
	public void setUp() {
		Settings.start(BarzApp.INSTANCE);
		a = Screens.follow(Settings.class);
		// Node 11 is the fixture the engine tests act on; its mail address, URL, phone number and
		// coordinates are what the assertions below expect.
		alpha = BestOfDB.INSTANCE.getNode(11);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok() {
		// The click may post follow-up work, so the looper is idled before the caller checks the
		// effects.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String nids(List<BarzDrupalNode> nodes) {
		return nodes.stream().map(BarzDrupalNode::getNid).collect(Collectors.toList()).toString();
	}

	private static Location fix(double lat, double lon) {
		LocationManager lm = (LocationManager) BarzApp.INSTANCE.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		return l;
	}

	private static BarzDrupalNode node(String json) throws Exception {
		return new BarzDrupalNode(new JSONObject(json));
	}

	private static void api(String url) {
		// commit writes synchronously, so the next getBaseUrl call already reads this URL, with
		// '/' appended if it is missing.
		PreferenceManager.getDefaultSharedPreferences(BarzApp.INSTANCE).edit().putString("barz_api_url", url).commit();
	}

	@Test // 25
	public void mailUrlCall() {
		BarzEngine.sendEmail(a, alpha);
		assertEquals("mailto:alpha@example.com", Screens.started().getDataString());
		BarzEngine.viewURL(a, alpha);
		assertEquals("https://example.com/alpha", Screens.started().getDataString());
		// An empty number shows no dialog; a node's number first asks for confirmation, and the
		// dial intent starts only after OK.
		BarzEngine.callNumber(a, "");
		assertNull(dialog());
		BarzEngine.callNumber(a, alpha);
		assertNull(Screens.started());
		ok();
		Intent i = Screens.started();
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		assertEquals("tel:+49301234567", i.getDataString());
	}

	@Test // 26
	public void navigate() {
		BarzEngine.navigate(a, alpha, DB.StateType.DUMP, "intro");
		// Item 0 opens the in-app map for the single node; once a fix exists, item 1 opens
		// external directions from the fix to the node, e.g. fix(52.5, 13.4) gives
		// saddr=52.5,13.4.
		shadowOf(dialog()).clickOnItem(0);
		Intent i = Screens.started();
		assertEquals(ViewMap.class.getName(), i.getComponent().getClassName());
		assertEquals(ViewMap.MapType.SINGLE, i.getSerializableExtra("com.alnenor.droid.data.EXTRA_MAP_TYPE"));

		fix(52.5, 13.4);
		BarzEngine.navigate(a, alpha, DB.StateType.DUMP, "intro");
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("http://maps.google.com/maps?saddr=52.5,13.4&daddr=52.520008,13.404954", Screens.started().getDataString());

		// With a null location navigateExternal starts nothing and shows the no-GPS-fix message
		// instead.
		BarzEngine.navigateExternal(a, null, alpha);
		assertNull(Screens.started());
		assertEquals(a.getString(R.string.no_gps_fix), shadowOf(dialog()).getMessage().toString());
	}

	@Test // 27
	public void stopDownload() {
		boolean[] done = { false };
		BarzEngine.stopDownload(a, () -> done[0] = true);
		assertNull(shadowOf(BarzApp.INSTANCE).getNextStoppedService());
		ok();
		assertEquals(DownloadService.class.getName(), shadowOf(BarzApp.INSTANCE).getNextStoppedService().getComponent().getClassName());
		// The callback fires between 700 and 900 ms after OK: it has not run at 700 but has by
		// 900.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertFalse(done[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(done[0]);
	}

	@Test // 28
	public void deleteDownload() throws Exception {
		File tiles = new File(a.getFilesDir(), "packages/7/tiles");
		assertTrue(tiles.mkdirs());
		new FileOutputStream(new File(tiles, "1.png")).close();
		Object[] told = { null };
		Handler h = new Handler(Looper.getMainLooper(), m -> (told[0] = m.obj) != null);
		BarzEngine.deleteDownload(BarzDataType.ASSET, a, h, null, 7, null);
		// Files stay until the confirmation is accepted; after OK a progress dialog shows while
		// the delete runs, and then the handler gets Boolean.TRUE.
		assertTrue(tiles.exists());
		ok();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Screens.await(() -> told[0] != null);
		assertEquals(Boolean.TRUE, told[0]);
		assertFalse(new File(a.getFilesDir(), "packages/7").exists());
		assertFalse(BarzSettings.isDownloaded(a));
	}

	@Test // 29
	public void checkForConnectivity() {
		// Robolectric's default network is connected, so the check returns false; once Wi-Fi is
		// disconnected it returns true, except in the DOWNLOAD state, which returns false and
		// shows no toast.
		assertFalse(BarzEngine.checkForConnectivity(a, true, DB.StateType.DUMP));
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(BarzEngine.checkForConnectivity(a, true, DB.StateType.DOWNLOAD));
		assertNull(ShadowToast.getLatestToast());
		// With the flag false a toast appears and the activity stays; with true the activity is
		// finished as well.
		assertTrue(BarzEngine.checkForConnectivity(a, false, DB.StateType.DUMP));
		assertEquals(a.getString(R.string.no_connectivity), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertTrue(BarzEngine.checkForConnectivity(a, true, DB.StateType.DUMP));
		assertTrue(a.isFinishing());
	}

	@Test // 30
	public void description() {
		WebView w = new WebView(a);
		// 0xFF336699 appears as CSS #336699, without its alpha byte; the overload with no color
		// uses #f2f2f2.
		BarzEngine.setDescription(w, alpha, 0xFF336699);
		String html = shadowOf(w).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("background-color:#336699") && html.contains("Cocktails by the river."));
		BarzEngine.setDescription(w, alpha);
		assertTrue(shadowOf(w).getLastLoadDataWithBaseURL().data.contains("background-color:#f2f2f2"));

		w = BarzEngine.getDescriptionWebView("<a href=\"barz://node/21\">TV</a>");
		assertTrue(shadowOf(w).getLastLoadDataWithBaseURL().data.contains("barz://node/21"));
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "barz://node/21"));
		assertEquals("TV Tower", Screens.follow(ViewNodeDetails.class).getTitle());
	}

	@Test // 31
	public void imageTitleHeader() throws Exception {
		File png = new File(a.getFilesDir(), "h.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// A 3x5 PNG is written so that a drawable height of 5 shows the header decoded this
			// exact file from its local path.
			Bitmap.createBitmap(3, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		BarzEngine.SimpleHeaderWidget h = BarzEngine.getSimpleImageTitleHeader(a, "Title", png.getPath());
		assertEquals("Title", ((TextView) h.view.findViewById(R.id.textView)).getText().toString());
		assertEquals(5, ((BitmapDrawable) h.remoteImage.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void bestOfQueries() {
		BestOfDB db = BestOfDB.INSTANCE;
		// An encoded comma keeps "Bars, Pubs" as one tag; "Sights, Bars%2C Pubs" names two tags
		// and returns their nodes across all types.
		assertEquals("[11, 12]", nids(db.getNodesByTypeAndTags(BarzDataType.LOCATION, "Bars%2C Pubs")));
		assertEquals("[11, 12, 13, 21, 22, 23]", nids(db.getNodesByTypeAndTags(BarzDataType.ALL, "Sights, Bars%2C Pubs")));
		// The unencoded "Bars, Pubs" with a null type matches nothing, while a null type with null
		// tags returns all 11 fixture nodes.
		assertEquals("[]", nids(db.getNodesByTypeAndTags(null, "Bars, Pubs")));
		assertEquals(11, db.getNodesByTypeAndTags(null, null).size());
		assertEquals("[21, 22, 23, 24, 25, 26]", nids(db.getNodesByCategoryId(2, null, null, null, null)));
	}

	@Test
	public void occurrence() throws Exception {
		long now = System.currentTimeMillis(), h = 3600000;
		assertFalse(node("{type:EVENT}").isOccurable());
		// h is one hour in ms; starts 23 and 25 hours ahead fall inside and outside the soon
		// window, and a start already past is not soon.
		assertTrue(node("{type:EVENT,start:" + (now + 23 * h) + "}").willBeOngoingSoon());
		assertFalse(node("{type:EVENT,start:" + (now + 25 * h) + "}").willBeOngoingSoon());
		assertFalse(node("{type:EVENT,start:" + (now - h) + "}").willBeOngoingSoon());
		// Only a GAME that has started counts as an ongoing game; a missing start or the EVENT
		// type does not.
		assertTrue(node("{type:GAME,start:" + (now - h) + "}").isOngoingGame());
		assertFalse(node("{type:GAME}").isOngoingGame());
		assertFalse(node("{type:EVENT,start:" + (now - h) + "}").isOngoingGame());
		// isOngoing at time 20: start 10 with end 0 is ongoing, so end 0 means no end; end 15 has
		// already passed; start 30 has not arrived.
		assertTrue(BarzDataUtils.isOngoing(node("{start:10,end:0}"), 20));
		assertFalse(BarzDataUtils.isOngoing(node("{start:10,end:15}"), 20));
		assertFalse(BarzDataUtils.isOngoing(node("{start:30}"), 20));
	}

	@Test
	public void links() {
		Context c = BarzApp.INSTANCE;
		assertTrue(PageInfo.parseAndStartLink(c, null, "barz://node/21"));
		assertEquals("TV Tower", Screens.follow(ViewNodeDetails.class).getTitle());
		assertTrue(PageInfo.parseAndStartLink(c, null, "barz://categories?category_id=1"));
		// The category link carries a Launcher whose names come from category 1, comma-encoded as
		// in the tag queries.
		NodesList.Launcher l = (NodesList.Launcher) Screens.started().getSerializableExtra("EXTRA_LAUNCHER@com.alnenor.droid.data");
		assertEquals(1, l.categoryId);
		assertEquals("Bars%2C Pubs", l.categoryNames);
		assertTrue(PageInfo.parseAndStartLink(c, null, "http://example.com/x"));
		assertEquals(Intent.ACTION_VIEW, Screens.started().getAction());
		// An unknown category id and an unsupported scheme both return false and start nothing.
		assertFalse(PageInfo.parseAndStartLink(c, null, "barz://categories?category_id=99"));
		assertFalse(PageInfo.parseAndStartLink(c, null, "ftp://example.com/x"));
		assertNull(Screens.started());
	}

	@Test
	public void zoomSpan() {
		List<BarzDrupalNode> all = BestOfDB.INSTANCE.getNodesByTypeAndTags(BarzDataType.LOCATION, null);
		// Without a fix all three locations pass the filter; with a fix only those within the 0.01
		// span of it remain, here 11 and 21.
		assertEquals(3, DataUtils.filterForZoomSpan("0.01", all).size());
		fix(52.52, 13.405);
		assertEquals("[11, 21]", nids(DataUtils.filterForZoomSpan("0.01", all)));
	}

	@Test
	public void restErrors() throws Exception {
		// Port 1 on loopback is not served here, so getNodesForIds gives an empty list and the
		// package request posts null.
		api("http://127.0.0.1:1/");
		assertTrue(GetDataByIds.getNodesForIds(BarzDataType.ALL, "11").isEmpty());
		Object[] got = { "none" };
		Handler h = new Handler(Looper.getMainLooper(), m -> (got[0] = m.obj) == got);
		// run is called directly, so the request executes on the test thread and its message waits
		// on the main looper until idle.
		new RestGetPackageLocations(h, 1, null).run();
		idle();
		assertNull(got[0]);

		BarzApiServer server = Screens.serve(Screens.dump());
		// A path the stub does not serve also ends in an empty list.
		api(server.getUrl() + "x/");
		assertTrue(GetDataByIds.getNodesForIds(BarzDataType.ALL, "11").isEmpty());
		api(server.getUrl());
		// With isBestOf false the handler receives a Nearby, which puts nodes 11 and 12 in
		// locations and 13 in deals.
		PreferenceManager.getDefaultSharedPreferences(BarzApp.INSTANCE).edit().putBoolean("isBestOf", false).commit();
		new RestGetPackageLocations(h, 1, null).run();
		idle();
		server.stop();
		Nearby n = (Nearby) got[0];
		assertEquals("[11, 12]", nids(n.locations));
		assertEquals("[13]", nids(n.deals));
	}
}
