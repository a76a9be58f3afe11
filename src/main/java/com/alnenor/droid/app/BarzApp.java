/*
 * An Application subclass that publishes itself in the static INSTANCE during onCreate; other code
 * reads it as a Context. closeApp stops triggering through ServiceHelper and then finishes every
 * activity in the caller's task affinity.
 */
package com.alnenor.droid.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.alnenor.droid.service.ServiceHelper;

public class BarzApp extends Application {

	public static BarzApp INSTANCE;

	// The thumbnail of the last clicked row (Morris gallery).
	private Bitmap mThumbBitmap;

	@Override
	public void onCreate() {
		super.onCreate();
		INSTANCE = this;
	}

	public void closeApp(Context context) {
		ServiceHelper.INSTANCE.stopTriggering(context);
		if (context instanceof Activity) {
			((Activity) context).finishAffinity();
		}
	}

	public void setThumbBitmap(Bitmap bitmap) {
		mThumbBitmap = bitmap;
	}
}
