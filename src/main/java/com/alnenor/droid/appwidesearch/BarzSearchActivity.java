/*
 * Opens a screen titled with the search string resource. show starts it through an explicit
 * intent, and onCreate sets only the title without adding a content view.
 */
package com.alnenor.droid.appwidesearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alnenor.droid.R;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.util.A;

public class BarzSearchActivity extends Activity {

	public static void show(Context context, int packageId, DB.StateType state, String tags, String categoryNames, String page, String query, String link) {
		A.startActivity(context, new Intent(context, BarzSearchActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.screen_title_search);
	}
}
