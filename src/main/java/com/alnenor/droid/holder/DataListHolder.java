/*
 * fromActivity binds the list screen's views into public fields. setMixedSortingButtons decides
 * from the shown nodes which sort types to offer. showSortingOptions lists those types in a dialog
 * and passes the picked one to the registered listener. onDestroy dismisses that dialog.
 * setIconFromSortType marks any sorter view with a type's icon and keeps the type as its tag.
 */
package com.alnenor.droid.holder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.alnenor.droid.R;
import com.alnenor.droid.data.BarzDB;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;
import java.util.Locale;

// The views of the node list screen, its banner ad and its sorting dialog.
public final class DataListHolder {

	public EditText search;
	public View sorter, tagSelector, downloadButton, triggered, postcardCamera, appWideSearch, refresh, customIcon, passport;
	public TextView textCount;
	// The list at child 0, the map at child 1.
	public ViewAnimator switcher;

	/**
	 * Read when a row is tapped, not when the dialog opens, so a listener set later still gets the
	 * choice. Null drops the choice.
	 */
	private ContestHolder.OnSortingSelectedListener mListener;
	/**
	 * Replaced wholesale, never edited, so a dialog already open keeps the list it was built from.
	 */
	private List<BarzDB.SortType> mSortTypes = J.newArrayList();
	private AlertDialog mDialog;

	public static DataListHolder fromActivity(Activity activity) {
		DataListHolder h = new DataListHolder();
		h.search = (EditText) A.fromId(activity, R.id.search);
		h.sorter = A.fromId(activity, R.id.sorter);
		h.tagSelector = A.fromId(activity, R.id.tag_selector);
		h.downloadButton = A.fromId(activity, R.id.download_button);
		h.textCount = (TextView) A.fromId(activity, R.id.txtCount);
		h.triggered = A.fromId(activity, R.id.triggered);
		h.postcardCamera = A.fromId(activity, R.id.postcard);
		h.appWideSearch = A.fromId(activity, R.id.wide_search);
		h.refresh = A.fromId(activity, R.id.refresh);
		h.customIcon = A.fromId(activity, R.id.icon_custom);
		h.passport = A.fromId(activity, R.id.passport);
		h.switcher = (ViewAnimator) A.fromId(activity, R.id.switcher);
		return h;
	}

	// A banner ad in the layout's banner slot when there is an ad unit id and ads are on.
	public void setKeys(Activity activity, String adKey, String interstitialKey) {
		ViewGroup banner = (ViewGroup) A.fromId(activity, R.id.banner);
		if (banner != null && DataUtils.notEmpty(adKey) && BarzSettings.INSTANCE.shouldShowAds()) {
			AdView adView = new AdView(activity);
			adView.setAdUnitId(adKey);
			banner.addView(adView);
			adView.loadAd(new AdRequest.Builder().build());
		}
	}

	public void setOnSortingSelectedListener(ContestHolder.OnSortingSelectedListener listener) {
		mListener = listener;
	}

	// The sort types that make sense for these nodes, RANDOM last.
	public void setMixedSortingButtons(List<BarzDrupalNode> nodes, boolean showSuggested) {
		// Each flag becomes true once any node qualifies. mixed is true once a node's type differs
		// from the first node's.
		boolean located = false, occurable = false, game = false, link = false, stamp = false, mixed = false;
		// An empty list leaves every flag false, so only AZ, RANDOM and possibly SUGGESTED are
		// offered.
		RestStatic.BarzDataType firstType = nodes.isEmpty() ? null : nodes.get(0).getType();
		for (BarzDrupalNode node : nodes) {
			located |= node.hasLocation();
			occurable |= node.isOccurable();
			game |= node.getType() == RestStatic.BarzDataType.GAME;
			link |= node.getType() == RestStatic.BarzDataType.LINK;
			stamp |= node.getType() == RestStatic.BarzDataType.LOYALTYCARD;
			mixed |= node.getType() != firstType;
		}
		List<BarzDB.SortType> types = J.newArrayList();
		// With two LOCATION nodes that have locations and one node of another type that is
		// occurable, the result is AZ, NEAREST, DATE, MAP, TYPE, RANDOM.
		types.add(BarzDB.SortType.AZ);
		if (located) {
			types.add(BarzDB.SortType.NEAREST);
		}
		if (occurable) {
			types.add(BarzDB.SortType.DATE);
		}
		if (located) {
			types.add(BarzDB.SortType.MAP);
		}
		if (stamp) {
			types.add(BarzDB.SortType.PASSPORT);
		}
		if (game) {
			types.add(BarzDB.SortType.GAME);
		}
		if (mixed) {
			types.add(BarzDB.SortType.TYPE);
		}
		if (link) {
			types.add(BarzDB.SortType.LINKS);
		}
		if (showSuggested) {
			types.add(BarzDB.SortType.SUGGESTED);
		}
		types.add(BarzDB.SortType.RANDOM);
		mSortTypes = types;
	}

	// Nothing to offer before the first setMixedSortingButtons.
	public void showSortingOptions(Activity activity) {
		// Copied into a final local so the click handler indexes the same list the names were
		// built from.
		final List<BarzDB.SortType> types = mSortTypes;
		if (types.isEmpty()) {
			return;
		}
		String[] names = new String[types.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = nameOf(types.get(i));
		}
		// Row i of the dialog is types.get(i), which is why the names follow the same order.
		mDialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.sort_by)
				.setItems(names, (d, which) -> {
					if (mListener != null) {
						mListener.onSortingSelected(types.get(which));
					}
				})
				.show();
	}

	private static String nameOf(BarzDB.SortType type) {
		if (type == BarzDB.SortType.AZ) {
			return "A-Z";
		}
		String name = type.name();
		// NEAREST becomes "Nearest". Locale.ENGLISH keeps the lowercasing the same on every device
		// locale.
		return name.charAt(0) + name.substring(1).toLowerCase(Locale.ENGLISH);
	}

	public void onDestroy() {
		// Dismissing here keeps the dialog from staying attached to a finished activity.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	// The sorter shows the type's icon (left of a Button's text) and keeps the type as its tag.
	public static void setIconFromSortType(Context context, View sorter, BarzDB.SortType type) {
		if (sorter == null || type == null) {
			return;
		}
		int icon = iconOf(type);
		// ImageView is tested first. A Button is a TextView, so it gets the icon as a left
		// compound drawable.
		if (sorter instanceof ImageView) {
			((ImageView) sorter).setImageResource(icon);
		}
		else if (sorter instanceof TextView) {
			((TextView) sorter).setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		}
		// The type is stored as the tag so callers can read the current sort type back from the
		// view.
		sorter.setTag(type);
	}

	private static int iconOf(BarzDB.SortType type) {
		// A switch expression must cover every SortType, so a new constant will not compile until
		// it has an icon here.
		return switch (type) {
			case AZ -> R.drawable.sort_az;
			case NEAREST -> R.drawable.sort_nearest;
			case DATE -> R.drawable.sort_date;
			case RANDOM -> R.drawable.sort_random;
			case MAP -> R.drawable.sort_map;
			case PASSPORT -> R.drawable.sort_passport;
			case GAME -> R.drawable.sort_game;
			case TYPE -> R.drawable.sort_type;
			case SUGGESTED -> R.drawable.sort_suggested;
			case LINKS -> R.drawable.sort_links;
		};
	}
}
