/*
 * Keeps a set of job listeners. jobDone, callable only from this package, passes each of them a
 * job id such as JOB_NODES_BY_IDS and its result.
 */
package com.alnenor.droid.rest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

// Tells its listeners (held weakly) when a background job is done, on the main thread.
public final class BarzService {

	public static final int JOB_NODES_BY_IDS = 1;

	/**
	 * Backed by a WeakHashMap, so a listener held nowhere else can drop out before its job
	 * finishes without remListener. Adding the same listener twice keeps one entry.
	 */
	private static final Set<BarzServiceListener> sListeners = Collections.newSetFromMap(new WeakHashMap<BarzServiceListener, Boolean>());

	public interface BarzServiceListener {
		void onJobDone(int whatJob, Object result);
	}

	public static void regListener(BarzServiceListener listener) {
		sListeners.add(listener);
	}

	public static void remListener(BarzServiceListener listener) {
		sListeners.remove(listener);
	}

	static void jobDone(int whatJob, Object result) {
		// Iterates a copy so a listener may register or remove listeners inside onJobDone without
		// a ConcurrentModificationException.
		for (BarzServiceListener listener : new ArrayList<BarzServiceListener>(sListeners)) {
			listener.onJobDone(whatJob, result);
		}
	}
}
