package com.alnenor.droid.rest;

import java.io.ByteArrayOutputStream;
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
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	// GETs <base>/<pathAndQuery> (off the main thread), parses the node array and saves it in BestOfDB; null on any failure.
	public static List<BarzDrupalNode> getNodes(String pathAndQuery) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(getBaseUrl(BarzApp.INSTANCE) + pathAndQuery);
			L.p("GET " + url);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			List<BarzDrupalNode> nodes = BarzDrupalNode.fromJsonArray(out.toString("UTF-8"));
			BestOfDB.INSTANCE.save(nodes);
			return nodes;
		} catch (Exception e) {
			L.p("GET failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
