package com.alnenor.droid.data;

import android.app.Activity;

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

		void onRequestVideoPlay(Interfaces.BarzPlace item);
	}

	private final ItemClicked mOnClick;
	private List<PlaceOverlay> mOverlays = J.newArrayList();

	// The flag is true at every call and nothing needs it.
	public PlaceItemizedOverlay(Activity activity, ItemClicked onClick, boolean unused) {
		super(boundCenterBottom(activity.getDrawable(R.drawable.pin_blue)));
		mOnClick = onClick;
		populate();
	}

	public void setOverlays(List<PlaceOverlay> overlays) {
		mOverlays = J.newArrayList();
		if (overlays != null) {
			mOverlays.addAll(overlays);
		}
		populate();
	}

	public List<PlaceOverlay> getOverlays() {
		return mOverlays;
	}

	public int getSize() {
		return size();
	}

	public boolean hasLocations() {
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
		mOnClick.onMapItemClicked(getItem(index));
		return true;
	}
}
