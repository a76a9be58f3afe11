/*
 * Shows one stored node. Launcher.launch puts the nid in the intent, and onCreate reloads the node
 * from BestOfDB by that nid. The layout is then built in code: a vertical LinearLayout with a
 * title TextView above the view returned by BarzEngine.getDescriptionWebView for the node's
 * description.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.util.A;

/** A node's details: its title and its description. */
public class ViewNodeDetails extends Activity {
	private static final String EXTRA_NODE_ID = "EXTRA_NODE_ID@com.alnenor.droid.data";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra the id reads as -1. An unknown nid closes the screen before any view
		// is built.
		BarzDrupalNode node = BestOfDB.INSTANCE.getNode(getIntent().getLongExtra(EXTRA_NODE_ID, -1));
		if (node == null) {
			finish();
			return;
		}
		setTitle(node.getTitle());
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText(node.getTitle());
		layout.addView(title);
		layout.addView(BarzEngine.getDescriptionWebView(node.getDescription()));
		setContentView(layout);
	}

	public static final class Launcher {
		/**
		 * Stays 0 when setNodeId is never called, so the screen then looks up nid 0.
		 */
		private long mNodeId;

		public static Launcher prepare() {
			return new Launcher();
		}

		public Launcher setNodeId(long nodeId) {
			mNodeId = nodeId;
			return this;
		}

		// The details screen has no use for the page; accepted for the callers' chain.
		public Launcher setPage(String page) {
			return this;
		}

		public void launch(Context context) {
			A.startActivity(context, new Intent(context, ViewNodeDetails.class).putExtra(EXTRA_NODE_ID, mNodeId));
		}
	}
}
