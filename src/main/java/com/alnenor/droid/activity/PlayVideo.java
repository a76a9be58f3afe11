package com.alnenor.droid.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alnenor.droid.data.DB;
import com.alnenor.droid.util.A;

public final class PlayVideo {

	/** Hands the video to a player app. */
	public static void playVideo(Context context, String url, DB.StateType state, String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Both are set in one call because setData and setType each clear the other, so setting
		// the URI and then the type would lose the URI.
		intent.setDataAndType(Uri.parse(url), "video/*");
		A.startActivity(context, intent);
	}
}
