/*
 * An entry screen that hands off at once: onCreate builds a Launcher asking for CATEGORY nodes,
 * launches NodesList2 with it and finishes, so it leaves no screen of its own behind. Launcher is
 * a serializable set of list options. Callers start from prepare(), chain its setters, and call
 * launch, which puts the whole object into the intent as one extra.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alnenor.droid.data.BarzDB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.A;

import java.io.Serializable;

/** The launcher: opens the list of CATEGORY nodes and finishes. */
public class NodesList extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Launcher.prepare().setDataType(RestStatic.BarzDataType.CATEGORY).launch(this);
		finish();
	}

	/** What NodesList2 lists; passed whole as its EXTRA_LAUNCHER extra. */
	public static final class Launcher implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * All start as null. Only categoryNames, page, rawUrl and ids have setters here.
		 */
		public String adKey, interstitialKey, categoryNames, ids, zoomSpan, typesInc, typesExc, catsInc, catsExc, page, rawUrl;
		public RestStatic.BarzDataType singleType;
		public boolean singleCategory;
		/**
		 * Set by setContainerId, and 0 when it is never called.
		 */
		public long categoryId;
		public BarzDB.SortType sortType;
		public boolean showNavigationDrawer;

		public static Launcher prepare() {
			return new Launcher();
		}

		public Launcher setCategoryNames(String categoryNames) {
			this.categoryNames = categoryNames;
			return this;
		}

		public Launcher setPage(String page) {
			this.page = page;
			return this;
		}

		public Launcher setDataType(RestStatic.BarzDataType type) {
			this.singleType = type;
			return this;
		}

		public Launcher setSingleCategory() {
			this.singleCategory = true;
			return this;
		}

		public Launcher setContainerId(long id) {
			this.categoryId = id;
			return this;
		}

		public Launcher setRawUrl(String rawUrl) {
			this.rawUrl = rawUrl;
			return this;
		}

		public Launcher setSortType(BarzDB.SortType sortType) {
			this.sortType = sortType;
			return this;
		}

		public Launcher setIds(String ids) {
			this.ids = ids;
			return this;
		}

		/**
		 * True only after setIds was given a string that DataUtils.isNotEmpty accepts.
		 */
		public boolean isForIds() {
			return DataUtils.isNotEmpty(ids);
		}

		public boolean getShowNavigationDrawer() {
			return showNavigationDrawer;
		}

		public void launch(Context context) {
			Intent intent = new Intent(context, NodesList2.class);
			// The screen that is started must read the Launcher back under this exact key, so
			// changing the string breaks the hand-off.
			intent.putExtra("EXTRA_LAUNCHER@com.alnenor.droid.data", this);
			A.startActivity(context, intent);
		}
	}
}
