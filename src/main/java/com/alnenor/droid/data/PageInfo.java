package com.alnenor.droid.data;

import android.content.Context;
import android.net.Uri;

import com.alnenor.droid.activity.NodesList2;
import com.alnenor.droid.activity.ViewNodeDetails;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.A;

/**
 * The page a screen stands for, and the barz:// links between pages.
 */
public class PageInfo {
	private final String mPage;

	public PageInfo(String page, Context context, DB.StateType state) {
		mPage = page;
	}

	public static String linkFromPlace(Interfaces.BarzPlace place) {
		return "barz://node/" + place.getId();
	}

	public static String linkFromData(RestStatic.BarzDataType type, String categoryNames, long categoryId) {
		// The type appears as its toString. The tags are percent-encoded, so "Food & Drink" cannot
		// break the query.
		return "barz://list?type=" + type + "&category_id=" + categoryId
				+ (categoryNames == null ? "" : "&tags=" + Uri.encode(categoryNames));
	}

	/**
	 * @return the analytics path from the container to the link
	 */
	public static String pathFromData(String to, String containerCategoryNames) {
		// pathFromData("Bars", "Food") gives "Food > Bars". With null containers it gives just
		// "Bars".
		return containerCategoryNames == null ? to : containerCategoryNames + " > " + to;
	}

	/**
	 * Opens what the link names: barz://node/N (the node's details), barz://categories?category_id=N
	 * (that category's list), http(s) (the browser).
	 * 
	 * @return true when something was started
	 */
	public static boolean parseAndStartLink(Context context, PageInfo pageInfo, String link) {
		Uri uri = Uri.parse(link);
		String page = pageInfo == null ? null : pageInfo.mPage;
		if ("barz".equals(uri.getScheme()) && "node".equals(uri.getHost())) {
			// The last path segment must be numeric, or Long.parseLong throws
			// NumberFormatException.
			ViewNodeDetails.Launcher.prepare().setNodeId(Long.parseLong(uri.getLastPathSegment())).setPage(page).launch(context);
			return true;
		}
		if ("barz".equals(uri.getScheme()) && "categories".equals(uri.getHost())) {
			// A missing category_id passes null to Long.parseLong, which throws. An id not found
			// in BestOfDB returns false without starting anything.
			BarzDrupalNode category = BestOfDB.INSTANCE.getNode(Long.parseLong(uri.getQueryParameter("category_id")));
			if (category != null) {
				NodesList2.onNodeClick(context, category, null, page, null);
			}
			return category != null;
		}
		// Scheme checks are exact strings, so any other scheme falls through to false.
		if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
			A.viewURL(context, link, false);
			return true;
		}
		return false;
	}
}
