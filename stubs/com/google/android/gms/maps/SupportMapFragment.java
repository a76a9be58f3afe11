// Stand-in for Google Maps v2's SupportMapFragment (com.google.android.gms.maps): a support-v4 Fragment
// whose view, a plain FrameLayout, stands for the map; getMap() is null until that view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(getActivity());
	}

	public GoogleMap getMap() {
		if (mMap == null && getView() != null) {
			mMap = new GoogleMap();
		}
		return mMap;
	}
}
