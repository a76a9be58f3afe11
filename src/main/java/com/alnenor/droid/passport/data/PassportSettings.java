/*
 * Reads the passport settings from the app's default shared preferences through BarzApp.INSTANCE.
 */
package com.alnenor.droid.passport.data;

import android.preference.PreferenceManager;

import com.alnenor.droid.app.BarzApp;

public enum PassportSettings {
	INSTANCE;

	/** The stored "passport_registered" flag. */
	public boolean hasRegistered() {
		// False until the key has been written.
		return PreferenceManager.getDefaultSharedPreferences(BarzApp.INSTANCE).getBoolean("passport_registered", false);
	}
}
