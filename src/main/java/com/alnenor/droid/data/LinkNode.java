/*
 * Opens a link node through PageInfo.parseAndStartLink, with no current page.
 */
package com.alnenor.droid.data;

import android.content.Context;

public final class LinkNode {

	/**
	 * Opens the link node's URL.
	 */
	public static void show(Context context, BarzDrupalNode node) {
		PageInfo.parseAndStartLink(context, null, node.getUrl());
	}
}
