/*
 * Fetches one manifest's locations on its own thread and posts the outcome to the handler as a
 * message with what 0.
 */
package com.alnenor.droid.rest;

import java.util.List;

import android.os.Handler;

import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.Nearby;

// GET locations?manifest_id=N&tags=T; the handler gets obj = the nodes (isBestOf) or a Nearby, null on failure.
public class RestGetPackageLocations extends Thread {

	private final Handler mHandler;
	private final long mManifestId;
	private final String mTags;

	public RestGetPackageLocations(Handler handler, long manifestId, String tags) {
		mHandler = handler;
		mManifestId = manifestId;
		mTags = tags;
	}

	@Override
	public void run() {
		String query = "locations?manifest_id=" + mManifestId;
		// A null tags value leaves the tags filter out of the query entirely.
		if (mTags != null) {
			query += "&tags=" + RestStatic.encode(mTags);
		}
		List<BarzDrupalNode> nodes = RestStatic.getNodes(query);
		// The shape of obj is chosen from the stored best-of setting at run time: true gives the
		// raw node list, false a Nearby built from it, and a failed fetch gives null either way.
		Object obj = nodes == null ? null : BarzSettings.INSTANCE.isBestOf() ? nodes : new Nearby(nodes);
		mHandler.sendMessage(mHandler.obtainMessage(0, obj));
	}
}
