/*
 * A postcard screen that only sets its title. show starts it with A.startActivity and a plain
 * Intent to this class.
 */
package com.alnenor.droid.postcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alnenor.droid.R;
import com.alnenor.droid.util.A;

public class MainPostcardScreen extends Activity {

	public static void show(Context context, String page, boolean hasPostcard, boolean hasFramedPhoto) {
		A.startActivity(context, new Intent(context, MainPostcardScreen.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.screen_title_postcard);
	}
}
