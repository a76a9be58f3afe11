/*
 * Opens a webform node in the browser through A.viewURL.
 */
package com.alnenor.droid.data;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.alnenor.droid.util.A;

public final class Webform {

	/**
	 * Opens the form's URL in the browser, with lat and lon when there is a location.
	 */
	public static void show(Context context, BarzDrupalNode node, Location location) {
		// buildUpon keeps the URL's existing query, so "…?x=1" becomes "…?x=1&lat=…&lon=…". A null
		// location leaves the URL as it was.
		Uri.Builder url = Uri.parse(node.getUrl()).buildUpon();
		if (location != null) {
			url.appendQueryParameter("lat", String.valueOf(location.getLatitude()))
					.appendQueryParameter("lon", String.valueOf(location.getLongitude()));
		}
		A.viewURL(context, url.build().toString(), false);
	}
}
