/*
 * A screen that only sets its title, started through show with A.startActivity.
 */
package com.alnenor.droid.passport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alnenor.droid.R;
import com.alnenor.droid.util.A;

public class PassportIntro extends Activity {

	public static void show(Context context) {
		A.startActivity(context, new Intent(context, PassportIntro.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.screen_title_passport_intro);
	}
}
