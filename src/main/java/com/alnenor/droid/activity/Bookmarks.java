/*
 * Opens a screen titled with the bookmarks string resource. show builds an explicit intent for
 * this activity, and onCreate sets only the title and adds no content view.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alnenor.droid.R;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.util.A;

public class Bookmarks extends Activity {

	public static void show(Context context, DB.StateType state) {
		A.startActivity(context, new Intent(context, Bookmarks.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.screen_title_bookmarks);
	}
}
