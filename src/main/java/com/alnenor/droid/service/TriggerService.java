/*
 * Runs while started, taking GPS and network fixes and, for each, asking BestOfDB which nodes
 * trigger there, storing their count and list in static fields and sending a NearbyItems GpsEvent
 * to every registered listener. A providers-changed broadcast re-registers for updates and sends a
 * GpsStatus event with the last fix. Listeners and the last fix are static, so screens register
 * without binding; forgetOldApp resets both whenever BarzApp.INSTANCE differs from the app seen
 * last.
 */
package com.alnenor.droid.service;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.GpsEvent;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.data.Nearby;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

// While running: takes GPS and network fixes, finds the nodes triggering at each and tells the listeners.
public class TriggerService extends Service implements LocationListener {

	public static int triggeredLocations;
	/**
	 * Cleared and refilled on every fix, so it holds the places of the latest fix only.
	 */
	public static final List<Interfaces.BarzPlace> mDisplaying = J.newArrayList();

	// Held weakly, and dropped with the last fix when a new Application (a new test) is running.
	private static final Set<GpsEventListener> sListeners = Collections.newSetFromMap(new WeakHashMap<GpsEventListener, Boolean>());
	private static Location sLastLocation;
	/**
	 * Starts empty, so the first forgetOldApp call made while BarzApp.INSTANCE is non-null resets
	 * the listeners and the last fix.
	 */
	private static WeakReference<Context> sApp = new WeakReference<Context>(null);

	private LocationManager mLocationManager;

	private final BroadcastReceiver mProvidersReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Providers may have been switched on or off, so updates are re-requested before the
			// status is reported.
			requestUpdates();
			send(new GpsEvent(GpsEvent.Type.GpsStatus, sLastLocation, isGpsEnabled(TriggerService.this), null));
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		requestUpdates();
		IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
		// The overload that takes receiver flags exists only from API 33, so older releases use
		// the two-argument call.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mProvidersReceiver, filter, RECEIVER_EXPORTED);
		} else {
			registerReceiver(mProvidersReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mProvidersReceiver);
		mLocationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void requestUpdates() {
		// Removing first drops any provider that has just been turned off, since only enabled ones
		// are requested again.
		mLocationManager.removeUpdates(this);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (mLocationManager.isProviderEnabled(provider)) {
				mLocationManager.requestLocationUpdates(provider, 5000, 10, this);
			}
		}
	}

	@Override
	public void onLocationChanged(Location fix) {
		// The reset runs before sLastLocation is written, so a new app's first fix is kept rather
		// than cleared.
		forgetOldApp();
		sLastLocation = fix;
		List<BarzDrupalNode> nodes = BestOfDB.INSTANCE.getTriggeringAt(fix);
		triggeredLocations = nodes.size();
		mDisplaying.clear();
		mDisplaying.addAll(nodes);
		L.p("TriggerService: %d triggering", triggeredLocations);
		send(new GpsEvent(GpsEvent.Type.NearbyItems, fix, isGpsEnabled(this), new Nearby(nodes)));
	}

	private static void forgetOldApp() {
		if (sApp.get() != BarzApp.INSTANCE) {
			sApp = new WeakReference<Context>(BarzApp.INSTANCE);
			sListeners.clear();
			sLastLocation = null;
		}
	}

	// Location callbacks and the receiver run on the main thread.
	private static void send(GpsEvent event) {
		// A copy is iterated so a listener may unregister during delivery, or the weak map may
		// lose an entry, without breaking the loop.
		for (GpsEventListener listener : new ArrayList<GpsEventListener>(sListeners)) {
			listener.onGpsEvent(event);
		}
	}

	public static Location getLastKnownLocation() {
		forgetOldApp();
		// A cached fix wins. Without one, and with an app to ask, the GPS provider's last fix is
		// tried before the network one; e.g. no cache, no GPS fix and a network fix returns the
		// network fix.
		if (sLastLocation != null || BarzApp.INSTANCE == null) {
			return sLastLocation;
		}
		LocationManager lm = (LocationManager) BarzApp.INSTANCE.getSystemService(LOCATION_SERVICE);
		try {
			Location fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			return fix != null ? fix : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			return null;
		}
	}

	public static boolean isGpsEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static void registerGpsEventListener(Context context, GpsEventListener listener) {
		forgetOldApp();
		sListeners.add(listener);
	}

	public static void unregisterGpsEventListener(GpsEventListener listener) {
		sListeners.remove(listener);
	}
}
