/*
 * Fetches nodes by piped ids on a background thread and hands the result to BarzService.jobDone
 * with JOB_NODES_BY_IDS.
 */
package com.alnenor.droid.rest;

import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alnenor.droid.data.BarzDrupalNode;

public enum RestHelper {
	INSTANCE;

	// GETs the nodes in the background (saved in BestOfDB), then BarzService tells its listeners JOB_NODES_BY_IDS.
	public void getNodesByIds(Context context, final String pipedIds) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				final List<BarzDrupalNode> nodes = GetDataByIds.getNodesForIds(null, pipedIds);
				// Posting to the main looper keeps jobDone on the main thread; a failed fetch
				// still reports, with an empty list.
				main.post(() -> BarzService.jobDone(BarzService.JOB_NODES_BY_IDS, nodes));
			}
		}.start();
	}
}
