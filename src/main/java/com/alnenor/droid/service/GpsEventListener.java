/*
 * Callback through which TriggerService delivers each GpsEvent to its registered listeners.
 */
package com.alnenor.droid.service;

import com.alnenor.droid.data.GpsEvent;

public interface GpsEventListener {
	void onGpsEvent(GpsEvent event);
}
