/*
 * Shows a list of places as pins on a Google map hosted in a fragment, and opens a place's details
 * when its info window is tapped. fromNodes seeds the list, renderTo adds the map fragment to a
 * view's container, and updateLocations redraws every pin and moves the camera to fit them. If the
 * map is not available when updateLocations runs, a flag is set, and onMapReady, called from the
 * fragment's onActivityCreated, redraws from the stored list.
 */
package com.alnenor.droid.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.alnenor.droid.R;
import com.alnenor.droid.activity.ViewMap2;
import com.alnenor.droid.activity.ViewNodeDetails;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * A component for displaying a node map.
 */
public class BarzMap implements ViewMap2.MapCallback {
    private List<Interfaces.BarzPlace> mNodes = J.newArrayList();
    /**
     * Held weakly so this object does not keep the view alive; it is used only to post the camera
     * animation.
     */
    private WeakReference<View> mParent;
    private SimpleMapFragment mMapFragment;
    /**
     * Set when updateLocations ran before the map existed, and checked by onMapReady.
     */
    private boolean mReloadWhenReady;

    private BarzMap() {
    }

    /**
     * Copies the given places into a new instance; nothing is shown until renderTo is called.
     */
    public static BarzMap fromNodes(List<? extends Interfaces.BarzPlace> nodes) {
        BarzMap bMap = new BarzMap();
        bMap.mNodes.addAll(nodes);
        return bMap;
    }

    /**
     * The view's id names the container the fragment is added to. The callback is set before
     * commit, so it is in place when the fragment reaches onActivityCreated.
     */
    public BarzMap renderTo(View view, FragmentActivity activity) {
        mParent = new WeakReference<>(view);
        mMapFragment = new SimpleMapFragment();
        mMapFragment.setMapCallback(this);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.add(view.getId(), mMapFragment).commit();
        return this;
    }

    public void updateLocations(List<? extends Interfaces.BarzPlace> nodes) {
        // Does nothing before renderTo has created the fragment.
        if (mMapFragment == null || nodes == null) {
            return;
        }
        // Kept before the map check, so a map that is not ready yet draws these nodes once it is.
        mNodes.clear();
        mNodes.addAll(nodes);
        final GoogleMap map = mMapFragment.getMap();
        if (map != null) {
            final LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            final Map<Marker, Interfaces.BarzPlace> markerMap = J.newHashMap();
            // Removes all old pins so that repeated calls do not stack markers.
            map.clear();

            if (L.debug) L.p("Maps v2 nodes: %d. ", mNodes.size());
            for (final Interfaces.BarzPlace node : mNodes) {
                LatLng latlng = new LatLng(node.getLat(), node.getLon());
                MarkerOptions opts = new MarkerOptions()
                        .position(latlng)
                        .title(node.getName())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue));
                Marker marker = map.addMarker(opts);
                // Lets the click listener find the place behind a tapped marker.
                markerMap.put(marker, node);
                bounds.include(latlng);
            }
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                @Override
                public void onInfoWindowClick(Marker marker) {
                    Interfaces.BarzPlace node = markerMap.get(marker);
                    if (L.debug)
                        L.p("Maps v2 Clicked Node: %s/%d. ", node.getName(), node.getId());
                    ViewNodeDetails.Launcher.prepare().setNodeId(node.getId()).launch(mMapFragment.getActivity());
                }
            });
            final Runnable animate = new Runnable() {
                @Override
                public void run() {
                    try {
                        // 200 is the padding in pixels around the bounds. With an empty list no
                        // point is included, so build() throws and the catch leaves the camera
                        // where it is.
                        final CameraUpdate camera = CameraUpdateFactory.newLatLngBounds(bounds.build(), 200);
                        map.animateCamera(camera);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            };
            // Posting defers the animation to the view's message queue instead of running it
            // inside this call; it is skipped once the view has been collected.
            if (mParent != null && mParent.get() != null) {
                mParent.get().post(animate);
            }
        } else {
            // will update next time.
            mReloadWhenReady = true;
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        if (mReloadWhenReady) {
            // A copy is passed because updateLocations clears mNodes before adding the given list,
            // so passing mNodes itself would leave it empty and draw no pins.
            List<Interfaces.BarzPlace> temp = J.newArrayList();
            temp.addAll(mNodes);
            updateLocations(temp);
        }
    }

    /**
     * Map fragment that passes its map to a callback from onActivityCreated.
     */
    public static class SimpleMapFragment extends SupportMapFragment {
        private ViewMap2.MapCallback callback;

        public void setMapCallback(ViewMap2.MapCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            if (callback != null) {
                callback.onMapReady(getMap());
            }
        }
    }
}
