/*
 * Holds the callback through which a chosen sort type is reported.
 */
package com.alnenor.droid.holder;

import com.alnenor.droid.data.BarzDB;

public final class ContestHolder {

	private ContestHolder() {
	}

	public interface OnSortingSelectedListener {
		void onSortingSelected(BarzDB.SortType type);
	}
}
