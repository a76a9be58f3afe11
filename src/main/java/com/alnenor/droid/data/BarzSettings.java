/*
 * Every getter goes through flag, which reads the default SharedPreferences at call time, so a
 * stored change takes effect on the next call. flag needs BarzApp.INSTANCE to be set, which
 * happens in the Application's onCreate. isDownloaded is separate and looks only at the files
 * directory.
 */
package com.alnenor.droid.data;

import android.content.Context;
import android.preference.PreferenceManager;

import com.alnenor.droid.R;
import com.alnenor.droid.app.BarzApp;

import java.io.File;

/**
 * The app's configuration: the bool resources of res/values/settings.xml, each replaced by a value
 * stored under the same name in the default SharedPreferences.
 */
public enum BarzSettings {
	INSTANCE;

	private boolean flag(int resId, String name) {
		Context c = BarzApp.INSTANCE;
		// The resource value is only the default; for example, a stored false for hasBookmarks
		// wins over a true resource. A value of another type stored under the same name makes
		// getBoolean throw ClassCastException.
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(name, c.getResources().getBoolean(resId));
	}

	public boolean usesV2Maps() {
		return flag(R.bool.usesV2Maps, "usesV2Maps");
	}

	public boolean usesCustomMap() {
		return flag(R.bool.usesCustomMap, "usesCustomMap");
	}

	public boolean isBestOf() {
		return flag(R.bool.isBestOf, "isBestOf");
	}

	public boolean hasBookmarks() {
		return flag(R.bool.hasBookmarks, "hasBookmarks");
	}

	public boolean hasCustomIcon() {
		return flag(R.bool.hasCustomIcon, "hasCustomIcon");
	}

	public boolean hasDfpAds() {
		return flag(R.bool.hasDfpAds, "hasDfpAds");
	}

	public boolean hasFramedPhoto() {
		return flag(R.bool.hasFramedPhoto, "hasFramedPhoto");
	}

	public boolean hasMorrisGallery() {
		return flag(R.bool.hasMorrisGallery, "hasMorrisGallery");
	}

	public boolean hasPostcard() {
		return flag(R.bool.hasPostcard, "hasPostcard");
	}

	public boolean putBanerOnTop() {
		return flag(R.bool.putBanerOnTop, "putBanerOnTop");
	}

	public boolean shouldShowAds() {
		return flag(R.bool.shouldShowAds, "shouldShowAds");
	}

	public boolean shouldShowInterstitialAds() {
		return flag(R.bool.shouldShowInterstitialAds, "shouldShowInterstitialAds");
	}

	public boolean shouldShowLogoOnList() {
		return flag(R.bool.shouldShowLogoOnList, "shouldShowLogoOnList");
	}

	public boolean supportsLocationAwareAds() {
		return flag(R.bool.supportsLocationAwareAds, "supportsLocationAwareAds");
	}

	/**
	 * @return true when a package has been downloaded (a folder under files/packages)
	 */
	public static boolean isDownloaded(Context context) {
		// list returns null when the folder is missing or is not a directory, which counts as
		// nothing downloaded. Any entry at all, even a plain file, counts as a download.
		String[] packages = new File(context.getFilesDir(), "packages").list();
		return packages != null && packages.length > 0;
	}
}
