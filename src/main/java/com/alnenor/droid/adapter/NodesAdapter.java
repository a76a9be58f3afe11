/*
 * Backs a list of nodes with plain TextView rows built in code. Each row shows the node's title,
 * adds a star and bold type when the Triggerer reports the node as triggering, and adds the
 * distance when a user location is known. The adapter keeps its own list of the items, and each
 * set* sort method reorders it in place, records the sort type and refreshes the view.
 * setUserLocation re-sorts when the current sort is NEAREST, so the distance order follows the
 * user. close drops the items and the triggerer.
 */
package com.alnenor.droid.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.location.Location;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnenor.droid.data.BarzDB;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.rest.BestOfTriggerDaemon;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.J;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

// The list's rows: "title · distance", triggering rows starred and bold.
public class NodesAdapter extends BaseAdapter {

	/**
	 * Ignores case, so "bar" and "Bar" tie. Collections.sort is stable, so tied nodes keep their
	 * previous relative order.
	 */
	private static final Comparator<BarzDrupalNode> BY_TITLE = (a, b) ->
			String.CASE_INSENSITIVE_ORDER.compare(a.getTitle(), b.getTitle());
	// Nodes without a start time go last.
	private static final Comparator<BarzDrupalNode> BY_START = (a, b) ->
			Long.compare(a.getStart() == 0 ? Long.MAX_VALUE : a.getStart(), b.getStart() == 0 ? Long.MAX_VALUE : b.getStart());

	private final Context mContext;
	/**
	 * The constructor copies the caller's items into this list, so sorting and shuffling never
	 * reorder the list that was passed in. getItems returns this list itself.
	 */
	private List<BarzDrupalNode> mItems = J.newArrayList();
	/**
	 * Null until setUserLocation is called. While it is null, rows show no distance and NEAREST
	 * keeps the current order.
	 */
	private Location mUserLocation;
	private BestOfTriggerDaemon.Triggerer mTriggerer;
	/**
	 * The last sort applied, or null before any. Only setUserLocation reads it.
	 */
	private BarzDB.SortType mSort;

	public NodesAdapter(Context context, List<BarzDrupalNode> items) {
		mContext = context;
		if (items != null) {
			mItems.addAll(items);
		}
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public BarzDrupalNode getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The nid serves as the row id.
		return mItems.get(position).getNid();
	}

	public List<BarzDrupalNode> getItems() {
		return mItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is a TextView, which every row made by newRow is.
		TextView row = convertView instanceof TextView ? (TextView) convertView : newRow();
		BarzDrupalNode node = mItems.get(position);
		boolean triggering = mTriggerer != null && mTriggerer.isTriggering(node);
		StringBuilder text = new StringBuilder();
		if (triggering) {
			text.append("★ ");
		}
		text.append(node.getTitle());
		// A node at exactly 0,0 counts as having no location and gets no distance.
		if (mUserLocation != null && node.hasLocation()) {
			text.append(" · ").append(formatDistance(distanceTo(node)));
		}
		row.setText(text);
		row.setTypeface(null, triggering ? Typeface.BOLD : Typeface.NORMAL);
		return row;
	}

	private TextView newRow() {
		TextView row = new TextView(mContext);
		// Converts 12 dp to pixels for the screen's density; for example, 12 dp is 24 px at
		// density 2.0.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, mContext.getResources().getDisplayMetrics());
		row.setPadding(pad, pad, pad, pad);
		row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		return row;
	}

	private float distanceTo(BarzDrupalNode node) {
		// The provider name is only a label; this Location just carries the node's coordinates.
		Location loc = new Location("node");
		loc.setLatitude(node.getLat());
		loc.setLongitude(node.getLon());
		return DataUtils.distance(mUserLocation, loc);
	}

	/**
	 * Distances under 1000 are shown as whole metres, otherwise as km with one decimal. For
	 * example, 850.4 gives "850 m", 999.6 rounds to "1000 m", and 1234 gives "1.2 km". Locale.US
	 * keeps the dot as the decimal separator.
	 */
	private static String formatDistance(float metres) {
		return metres < 1000 ? String.format(Locale.US, "%d m", Math.round(metres))
				: String.format(Locale.US, "%.1f km", metres / 1000);
	}

	public void setUserLocation(Location location) {
		mUserLocation = location;
		// In NEAREST mode the list is re-sorted with the new position. That sort also refreshes
		// the rows, so no extra notify is needed.
		if (mSort == BarzDB.SortType.NEAREST) {
			setNearest();
		}
		else {
			notifyDataSetChanged();
		}
	}

	public void setTriggerer(BestOfTriggerDaemon.Triggerer triggerer) {
		mTriggerer = triggerer;
		notifyDataSetChanged();
	}

	/**
	 * A null comparator keeps the current order but still records the type and refreshes the rows.
	 */
	private void sort(BarzDB.SortType type, Comparator<BarzDrupalNode> comparator) {
		mSort = type;
		if (comparator != null) {
			Collections.sort(mItems, comparator);
		}
		notifyDataSetChanged();
	}

	private static Comparator<BarzDrupalNode> first(RestStatic.BarzDataType type) {
		// The arguments are reversed so that true sorts before false. For example, if a has the
		// type and b does not, compare(false, true) is -1, so a comes first.
		return (a, b) -> Boolean.compare(b.getType() == type, a.getType() == type);
	}

	public void setAz() {
		sort(BarzDB.SortType.AZ, BY_TITLE);
	}

	// Without a user location the order stays; located nodes before the others.
	public void setNearest() {
		// Located nodes are sorted by ascending distance. Unlocated nodes compare as equal, so the
		// stable sort keeps their relative order after the located ones.
		sort(BarzDB.SortType.NEAREST, mUserLocation == null ? null : (a, b) -> {
			if (a.hasLocation() != b.hasLocation()) {
				return a.hasLocation() ? -1 : 1;
			}
			return a.hasLocation() ? Float.compare(distanceTo(a), distanceTo(b)) : 0;
		});
	}

	public void setDate() {
		sort(BarzDB.SortType.DATE, BY_START);
	}

	/**
	 * Shuffles in place, so each call gives a new order. No comparator is involved, which is why
	 * this bypasses sort.
	 */
	public void setRandom() {
		mSort = BarzDB.SortType.RANDOM;
		Collections.shuffle(mItems);
		notifyDataSetChanged();
	}

	// Passport stamps (LOYALTYCARD) first, then by title.
	public void setPassport() {
		sort(BarzDB.SortType.PASSPORT, first(RestStatic.BarzDataType.LOYALTYCARD).thenComparing(BY_TITLE));
	}

	public void setGame() {
		// Ongoing games come first, with the arguments reversed as in first(); ties are then
		// ordered by start time.
		Comparator<BarzDrupalNode> ongoing = (a, b) -> Boolean.compare(b.isOngoingGame(), a.isOngoingGame());
		sort(BarzDB.SortType.GAME, ongoing.thenComparing(BY_START));
	}

	public void setType() {
		// Orders by the type constant's name alphabetically, not by its declaration order.
		Comparator<BarzDrupalNode> byType = (a, b) -> String.valueOf(a.getType()).compareTo(String.valueOf(b.getType()));
		sort(BarzDB.SortType.TYPE, byType.thenComparing(BY_TITLE));
	}

	// The category's own order of nids; nodes not in it go last.
	public void setCategoryOrder(BarzDrupalNode category) {
		// getOrder never returns null, so order is null only when category is null. A category
		// without an order array gives an empty list, every node then maps to MAX_VALUE, and the
		// current order is kept.
		final List<Long> order = category == null ? null : category.getOrder();
		sort(BarzDB.SortType.SUGGESTED, order == null ? null : (a, b) -> Integer.compare(indexIn(order, a), indexIn(order, b)));
	}

	private static int indexIn(List<Long> order, BarzDrupalNode node) {
		// With order [7, 3] and nodes 9, 3, 7, the indexes are MAX_VALUE, 1 and 0. The sorted
		// result is therefore 7, 3, 9.
		int index = order.indexOf(node.getNid());
		return index == -1 ? Integer.MAX_VALUE : index;
	}

	public void setLinks() {
		sort(BarzDB.SortType.LINKS, first(RestStatic.BarzDataType.LINK).thenComparing(BY_TITLE));
	}

	public Bitmap getBitmapFromView(View view) {
		// Each side is at least 1 because Bitmap.createBitmap rejects zero sizes, which a view
		// that has not been laid out yet would report.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	public void close() {
		// A new empty list replaces the old one instead of clearing it, so a list obtained earlier
		// from getItems keeps its nodes.
		mItems = J.newArrayList();
		mTriggerer = null;
		notifyDataSetChanged();
	}
}
