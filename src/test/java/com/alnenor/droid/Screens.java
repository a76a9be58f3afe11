/*
 * Helpers that run the app's screens in a chain the way the app starts them. serve must run before
 * any screen is launched so that the API URL preference is in place. follow turns the last intent
 * the app started into a set-up activity, and it fails if another class was started. await pumps
 * the main looper while background threads finish, and list and tapPin build on it and on the map
 * view.
 */
package com.alnenor.droid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.stub.BarzApiServer;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import org.json.JSONArray;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs the app's screens as the app joins them, with the API stand-in serving.
 */
public final class Screens {

	public static JSONArray dump() throws Exception {
		// The path is resolved against the process's working directory, so the tests expect to run
		// from the module root.
		return new JSONArray(new String(Files.readAllBytes(Paths.get("src/main/assets/dump.json")), "UTF-8"));
	}

	/** Serves the nodes and points the app's barz_api_url at the server. */
	public static BarzApiServer serve(JSONArray nodes) throws Exception {
		BarzApiServer server = new BarzApiServer(nodes);
		server.start();
		// commit writes the URL before serve returns, so the first screen launched reads it.
		PreferenceManager.getDefaultSharedPreferences(BarzApp.INSTANCE).edit().putString("barz_api_url", server.getUrl()).commit();
		return server;
	}

	/** Runs the main looper until the condition holds (background work posts its results there). */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds with a 10 ms sleep each give at least 5 s before failing; the sleep lets real
		// background threads move on between idles.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** The Intent that the app started last. */
	public static Intent started() {
		// Each call removes the intent from the recorded queue; with none left the result is null,
		// and follow then throws NullPointerException.
		return shadowOf(BarzApp.INSTANCE).getNextStartedActivity();
	}

	/** Starts the screen that the app started last, as the given Activity. */
	public static <T extends Activity> T follow(Class<T> type) {
		Intent intent = started();
		if (!intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("started " + intent.getComponent().getClassName());
		}
		// setup drives the activity through create, start and resume.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for a list screen's first load and returns its list. */
	public static ListView list(Activity activity) throws InterruptedException {
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		// A set adapter is taken as the sign that the first load is done.
		await(() -> list.getAdapter() != null);
		return list;
	}

	/** A tap just above the item's point, on its pin. */
	public static void tapPin(MapView map, OverlayItem item) {
		// With a null second argument, toPixels returns a new Point; y - 5 moves the tap onto the
		// pin above the anchor point.
		Point p = map.getProjection().toPixels(item.getPoint(), null);
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
	}
}
