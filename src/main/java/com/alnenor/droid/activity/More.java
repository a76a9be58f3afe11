/*
 * Opens a screen titled with the "more" string resource. start builds an explicit intent for it,
 * and onCreate sets only the title.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alnenor.droid.R;
import com.alnenor.droid.util.A;

public class More extends Activity {

	public static void start(Context context, boolean fromMenu) {
		A.startActivity(context, new Intent(context, More.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.screen_title_more);
	}
}
