/*
 * Shared HTTP plumbing for the REST calls: get reads a URL's whole body, and getNodes puts the
 * configured base URL in front of a path, parses the body as a node array and stores the nodes in
 * BestOfDB before returning them. Every call here blocks, so callers run them on their own
 * threads.
 */
package com.alnenor.droid.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import android.content.Context;
import android.preference.PreferenceManager;

import com.alnenor.droid.R;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.util.L;

public final class RestStatic {

	public enum BarzDataType {
		ALL, CATEGORY, ASSET, CAMPAIGN, LINK, WEBFORM, DEAL, FEATURE, EVENT, GAME, LOCATION, MANIFEST, LOYALTYCARD
	}

	// The API's base URL, always ending with '/': the string resource, or a stored preference of the same name.
	public static String getBaseUrl(Context context) {
		String url = PreferenceManager.getDefaultSharedPreferences(context).getString("barz_api_url", context.getString(R.string.barz_api_url));
		return url.endsWith("/") ? url : url + "/";
	}

	static String encode(String value) {
		try {
			// A null value encodes to an empty string, so a null id list yields a query ending in
			// ids= with nothing after it.
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	// GETs <base>/<pathAndQuery> (off the main thread), parses the node array and saves it in BestOfDB; null on any failure.
	public static List<BarzDrupalNode> getNodes(String pathAndQuery) {
		try {
			List<BarzDrupalNode> nodes = BarzDrupalNode.fromJsonArray(new String(get(getBaseUrl(BarzApp.INSTANCE) + pathAndQuery), "UTF-8"));
			// save is reached only after fetching and parsing succeed, so a failed or malformed
			// response never reaches BestOfDB.
			BestOfDB.INSTANCE.save(nodes);
			return nodes;
		} catch (Exception e) {
			L.p("GET failed: " + e);
			return null;
		}
	}

	// GETs the URL (off the main thread); an answer other than 200 throws.
	public static byte[] get(String url) throws IOException {
		L.p("GET " + url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// Any status other than 200 becomes an IOException, which getNodes turns into null and
			// RemoteImage into no image.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1;) {
					out.write(buf, 0, n);
				}
			}
			return out.toByteArray();
		} finally {
			// disconnect runs in finally so the connection is released on both the throwing and
			// the returning path.
			conn.disconnect();
		}
	}
}
