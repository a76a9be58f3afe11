/*
 * Runs the launcher NodesList, follows the NodesList2 it starts and prints the listed nodes. It
 * then clicks the first row and prints the NodesList2 that this click starts. The server is
 * started first so that both lists load from the dump.
 */
package com.alnenor.droid;

import android.widget.ListView;

import com.alnenor.droid.activity.NodesList;
import com.alnenor.droid.activity.NodesList2;
import com.alnenor.droid.adapter.NodesAdapter;
import com.alnenor.droid.stub.BarzApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the launcher, follows the screens it opens and prints what they show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		BarzApiServer server = Screens.serve(Screens.dump());
		Robolectric.buildActivity(NodesList.class).setup();
		NodesList2 categories = Screens.follow(NodesList2.class);
		ListView list = Screens.list(categories);
		print(categories, list);

		// A null view with position 0 and id 0 acts as a click on the first row, which is expected
		// to start another NodesList2.
		list.performItemClick(null, 0, 0);
		NodesList2 category = Screens.follow(NodesList2.class);
		print(category, Screens.list(category));
		server.stop();
	}

	private static void print(NodesList2 screen, ListView list) {
		NodesAdapter adapter = (NodesAdapter) list.getAdapter();
		// Prints one header per screen, then each node's title and type indented below it.
		System.out.println("== " + screen.getClass().getSimpleName() + ": " + adapter.getCount() + " nodes");
		for (int i = 0; i < adapter.getCount(); i++) {
			System.out.println("  " + adapter.getItem(i).getTitle() + " (" + adapter.getItem(i).getType() + ")");
		}
	}
}
