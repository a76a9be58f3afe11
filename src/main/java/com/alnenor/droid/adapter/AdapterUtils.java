/*
 * A helper that closes a NodesAdapter and accepts null, so callers can pass an adapter that was
 * never created.
 */
package com.alnenor.droid.adapter;

public final class AdapterUtils {

	private AdapterUtils() {
	}

	public static void closeAdapter(NodesAdapter adapter) {
		if (adapter != null) {
			adapter.close();
		}
	}
}
