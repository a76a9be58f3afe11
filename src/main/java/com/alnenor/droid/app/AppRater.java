/*
 * Keeps a use counter and an asked flag in the app_rater preferences. onResume increments the
 * counter and, once it reaches the resource threshold, marks the flag and shows a dialog whose
 * positive button opens the app's market page. onPause dismisses that dialog, so it does not
 * outlive the activity's visible phase.
 */
package com.alnenor.droid.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.alnenor.droid.R;
import com.alnenor.droid.util.A;

public enum AppRater {
	INSTANCE;

	private static final String PREFS = "app_rater";
	private static final String USES = "uses";
	private static final String ASKED = "asked";

	private AlertDialog mDialog;

	// Counts a use; after R.integer.rate_after_uses of them asks once to rate the app.
	public void onResume(final Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Once the flag is set, uses stop being counted and the dialog never appears again,
		// whichever button was pressed.
		if (prefs.getBoolean(ASKED, false)) {
			return;
		}
		int uses = prefs.getInt(USES, 0) + 1;
		SharedPreferences.Editor editor = prefs.edit().putInt(USES, uses);
		// With a threshold of 5, the fifth resume shows the dialog.
		if (uses >= activity.getResources().getInteger(R.integer.rate_after_uses)) {
			editor.putBoolean(ASKED, true);
			mDialog = new AlertDialog.Builder(activity)
					.setTitle(R.string.rate_title)
					.setMessage(R.string.rate_message)
					.setPositiveButton(R.string.rate_now, (d, which) ->
							A.viewURL(activity, "market://details?id=" + activity.getPackageName(), false))
					.setNegativeButton(R.string.rate_later, null)
					.show();
		}
		// Stores the new count and, when the dialog was shown, the asked flag, even if onPause
		// later dismisses the dialog unanswered.
		editor.apply();
	}

	public void onPause(Activity activity) {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
}
