/*
 * Factories for empty ArrayList and HashMap instances whose type arguments are inferred from the
 * call site.
 */
package com.alnenor.droid.util;

import java.util.ArrayList;
import java.util.HashMap;

public final class J {

	public static <T> ArrayList<T> newArrayList() {
		return new ArrayList<T>();
	}

	public static <K, V> HashMap<K, V> newHashMap() {
		return new HashMap<K, V>();
	}
}
