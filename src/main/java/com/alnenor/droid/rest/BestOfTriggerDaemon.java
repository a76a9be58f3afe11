/*
 * Listens for GPS and network fixes and, at each one, replaces its list of triggering nodes with
 * what BestOfDB.getTriggeringAt returns, publishes the count in a static field and sends a copy to
 * the messenger. start begins updates and at once replays each enabled provider's last known fix.
 * destroy removes the updates and drops the messenger, so no further message is sent.
 */
package com.alnenor.droid.rest;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.util.J;

// Checks each fix for the BestOfDB nodes triggering there and sends them (what 8004) to the messenger.
public class BestOfTriggerDaemon implements LocationListener {

	public static final int WHAT_TRIGGERED = 8004;
	public static int triggeredCount;

	private HandlerMessenger mMessenger;
	private final LocationManager mLocationManager;
	private final List<BarzDrupalNode> mTriggered = J.newArrayList();

	public interface Triggerer {
		boolean isTriggering(BarzDrupalNode node);
	}

	public BestOfTriggerDaemon(HandlerMessenger messenger, Context context) {
		mMessenger = messenger;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void start() {
		startLocationUpdates();
	}

	public void startLocationUpdates() {
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (mLocationManager.isProviderEnabled(provider)) {
				// Updates come at most every 5000 ms and only after 10 m of movement; a disabled
				// provider is skipped, so with both off no fix ever arrives.
				mLocationManager.requestLocationUpdates(provider, 5000, 10, this);
				Location last = mLocationManager.getLastKnownLocation(provider);
				if (last != null) {
					onLocationChanged(last);
				}
			}
		}
	}

	public void stopLocationUpdates() {
		mLocationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location fix) {
		// Clearing before refilling means the list never mixes nodes from two fixes, and a fix
		// where nothing triggers empties it.
		mTriggered.clear();
		mTriggered.addAll(BestOfDB.INSTANCE.getTriggeringAt(fix));
		triggeredCount = mTriggered.size();
		if (mMessenger != null) {
			// A copy is sent so the receiver's list does not change when the next fix clears and
			// refills mTriggered.
			mMessenger.send(WHAT_TRIGGERED, new ArrayList<BarzDrupalNode>(mTriggered));
		}
	}

	public List<BarzDrupalNode> getTriggered() {
		return mTriggered;
	}

	public boolean isTriggering(BarzDrupalNode node) {
		return mTriggered.contains(node);
	}

	public void destroy() {
		stopLocationUpdates();
		mMessenger = null;
	}
}
