/*
 * Keeps a list of PlaceOverlay items behind the map's ItemizedOverlay. Every change goes through
 * populate(), which makes the base class call size() and createItem(i) again. Taps on a pin reach
 * the ItemClicked callback directly or through a details/video dialog.
 */
package com.alnenor.droid.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.alnenor.droid.R;
import com.alnenor.droid.util.J;
import com.google.android.maps.ItemizedOverlay;

import java.util.List;

/**
 * The places on a map, each drawn as the blue pin; a tap on one goes to ItemClicked.
 */
public class PlaceItemizedOverlay extends ItemizedOverlay<PlaceOverlay> {

	public interface ItemClicked {
		void onMapItemClicked(PlaceOverlay item);

		/**
		 * Called with the tapped place when the user picks its video in the dialog.
		 */
		void onRequestVideoPlay(Interfaces.BarzPlace item);
	}

	private final Activity mActivity;
	private final ItemClicked mOnClick;
	private List<PlaceOverlay> mOverlays = J.newArrayList();

	// The flag is true at every call and nothing needs it.
	public PlaceItemizedOverlay(Activity activity, ItemClicked onClick, boolean unused) {
		// boundCenterBottom anchors the pin's bottom centre on the place's point.
		super(boundCenterBottom(activity.getDrawable(R.drawable.pin_blue)));
		mActivity = activity;
		mOnClick = onClick;
		// populate runs on the still-empty list so the base class starts with zero items.
		populate();
	}

	public void setOverlays(List<PlaceOverlay> overlays) {
		// The items are copied into a fresh list, so later changes to the caller's list do not
		// show. Null clears the map.
		mOverlays = J.newArrayList();
		if (overlays != null) {
			mOverlays.addAll(overlays);
		}
		// Without this call the base class keeps drawing and tapping the old items.
		populate();
	}

	public List<PlaceOverlay> getOverlays() {
		// The live list: editing it directly is only picked up by the next populate, which
		// setOverlays triggers.
		return mOverlays;
	}

	public int getSize() {
		return size();
	}

	public boolean hasLocations() {
		// False on an empty list; stops at the first place with a location.
		for (PlaceOverlay o : mOverlays) {
			if (o.place.hasLocation()) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected PlaceOverlay createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		// getItem returns the item the base class built through createItem at the last populate.
		final PlaceOverlay item = getItem(index);
		if (!item.place.hasVideos()) {
			mOnClick.onMapItemClicked(item);
			return true;
		}
		// A place with a video asks whether to open its details (index 0) or to play the video.
		CharSequence[] items = {
				mActivity.getString(R.string.view_place_details),
				mActivity.getString(R.string.view_place_video) };
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.view_place_dialog_message)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							mOnClick.onMapItemClicked(item);
						} else {
							mOnClick.onRequestVideoPlay(item.place);
						}
					}
				}).show();
		return true;
	}
}
