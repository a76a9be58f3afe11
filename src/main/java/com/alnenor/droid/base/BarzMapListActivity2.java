/*
 * Subclasses call setContentView with a layout that holds a ListView of id android.R.id.list, then
 * call setListAdapter, and override onListItemClick to react to taps.
 */
package com.alnenor.droid.base;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

// The list part of a ListActivity, on a FragmentActivity (the screen also holds a map).
public class BarzMapListActivity2 extends FragmentActivity {

	private ListView mList;

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// Dropping the cached list after each content change makes the next getListView look it up
		// in the new layout.
		mList = null;
	}

	// The layout's @android:id/list, found on first use after setContentView.
	public ListView getListView() {
		if (mList == null) {
			// Precondition: the current layout has a ListView with this id.
			mList = (ListView) findViewById(android.R.id.list);
			mList.setOnItemClickListener((parent, v, position, id) -> onListItemClick(mList, v, position, id));
		}
		return mList;
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
	}
}
