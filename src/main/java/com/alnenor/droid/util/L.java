/*
 * Both methods log at debug level under the Barz tag; the varargs one builds its message with
 * String.format, which is skipped while debug is false.
 */
package com.alnenor.droid.util;

import android.util.Log;

/**
 * Logging to Logcat, only while debug is on.
 */
public final class L {

	public static boolean debug = true;

	public static void p(String msg) {
		if (debug) {
			Log.d("Barz", msg);
		}
	}

	public static void p(String format, Object... args) {
		if (debug) {
			Log.d("Barz", String.format(format, args));
		}
	}
}
