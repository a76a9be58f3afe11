/*
 * Opens a screen for one stored node. show passes only the node's nid as an extra, and onCreate
 * reloads the node from BestOfDB by that nid before setting the title.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.util.A;

/** A campaign's screen, titled with the campaign node's title. */
public class Contests extends Activity {
	private static final String EXTRA_NID = "EXTRA_NID@com.alnenor.droid.data";

	public static void show(Context context, BarzDrupalNode node) {
		A.startActivity(context, new Intent(context, Contests.class).putExtra(EXTRA_NID, node.getNid()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra reads as -1. When no stored node has the nid, the screen closes at once
		// instead of showing with no title.
		BarzDrupalNode node = BestOfDB.INSTANCE.getNode(getIntent().getLongExtra(EXTRA_NID, -1));
		if (node == null) {
			finish();
			return;
		}
		setTitle(node.getTitle());
	}
}
