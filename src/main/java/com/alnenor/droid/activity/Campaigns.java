/*
 * Holds one static helper that writes a count into the txtCount view of an activity's layout. The
 * activity must already have a layout that contains that view.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.rest.BestOfTriggerDaemon;
import com.alnenor.droid.util.A;

public final class Campaigns {

	/** The txtCount badge shows the count, hidden at 0 or less. */
	public static void setupBadge(Activity activity, BestOfTriggerDaemon daemon, int count) {
		TextView badge = (TextView) A.fromId(activity, R.id.txtCount);
		if (count > 0) {
			badge.setText(String.valueOf(count));
			badge.setVisibility(View.VISIBLE);
		}
		else {
			// GONE rather than INVISIBLE also frees the badge's space in the layout.
			badge.setVisibility(View.GONE);
		}
	}
}
