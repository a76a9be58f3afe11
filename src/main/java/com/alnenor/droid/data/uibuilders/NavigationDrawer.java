/*
 * Adds a category drawer to an activity's content frame at run time. The drawer is a hidden
 * ListView of the categories from BestOfDB plus a button that toggles it. Tapping a category hides
 * the panel and opens that category through NodesList2.
 */
package com.alnenor.droid.data.uibuilders;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.alnenor.droid.activity.NodesList2;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.rest.RestStatic;

import java.util.List;

/**
 * A panel at the screen's left edge, opened and closed by a handle, listing the categories.
 */
public final class NavigationDrawer {

	/**
	 * Each call adds another panel and handle, so call it once per activity, after its content
	 * view is set.
	 */
	public static void setup(final Activity activity, boolean show) {
		if (!show) {
			return;
		}
		// The categories are read once; the panel does not see later changes.
		final List<BarzDrupalNode> categories = BestOfDB.INSTANCE.getNodesByTypeAndTags(RestStatic.BarzDataType.CATEGORY, null);
		FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);

		final ListView panel = new ListView(activity);
		panel.setBackgroundColor(0xFFFAFAFA);
		panel.setVisibility(View.GONE);
		// ArrayAdapter shows each node's toString as the row text.
		panel.setAdapter(new ArrayAdapter<BarzDrupalNode>(activity, android.R.layout.simple_list_item_1, categories));
		panel.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The panel hides first, so it is already closed when the user returns from the
				// category list.
				panel.setVisibility(View.GONE);
				NodesList2.onNodeClick(activity, categories.get(position), null, null, null);
			}
		});
		// Width is 240 dp converted to pixels: on a density-2 screen the panel is 480 px wide.
		content.addView(panel, new FrameLayout.LayoutParams((int) (240 * activity.getResources().getDisplayMetrics().density),
				ViewGroup.LayoutParams.MATCH_PARENT));

		Button handle = new Button(activity);
		handle.setText("☰");
		handle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		// Added after the panel, so the frame draws the handle above it and it stays tappable
		// while the panel is open.
		content.addView(handle, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.Gravity.BOTTOM | android.view.Gravity.START));
	}
}
