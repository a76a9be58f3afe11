/*
 * Events are built with newEvent, given parameters through chained setParam calls, and written by
 * fire as the event name followed by the parameter map.
 */
package com.alnenor.droid.api;

import java.util.LinkedHashMap;
import java.util.Map;

import android.content.Context;
import android.util.Log;

// Analytics: the service is not rebuilt, sessions and events are written to Logcat (tag "Flurry").
public enum Flurry {
	INSTANCE;

	public enum FlurryEvent {
		barz_map_show, barz_map_route, barz_ui_transition
	}

	public void startSession(Context context) {
		Log.i("Flurry", "session start " + context.getClass().getSimpleName());
	}

	public void endSession(Context context) {
		Log.i("Flurry", "session end " + context.getClass().getSimpleName());
	}

	public Event newEvent(FlurryEvent event) {
		return new Event(event);
	}

	public static final class Event {
		private final FlurryEvent mEvent;
		/**
		 * LinkedHashMap keeps the parameters in the order they were set in the logged text.
		 * Setting the same name twice replaces its value but keeps its first position.
		 */
		private final Map<String, String> mParams = new LinkedHashMap<String, String>();

		Event(FlurryEvent event) {
			mEvent = event;
		}

		public Event setParam(String name, String value) {
			mParams.put(name, value);
			return this;
		}

		public void fire() {
			Log.i("Flurry", mEvent.name() + " " + mParams);
		}
	}
}
