/*
 * Shows places on a Google Maps v2 map held by a BarzMap fragment instead of a MapActivity. Its
 * static launchers mirror ViewMap's and also choose the class from usesV2Maps. onCreate reads
 * EXTRA_MAP_TYPE and builds the map at once for SINGLE, MULTIPLE, NEARBY and TRIGGERING. For
 * LOCATIONS it builds the map only after an AsyncJob has queried and filtered BestOfDB nodes.
 * While resumed, it listens to TriggerService GPS events and feeds the triggering nearby places to
 * a NEARBY map; marker taps open node details.
 */
package com.alnenor.droid.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;

import com.alnenor.droid.R;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzDataUtils;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.GpsEvent;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.data.Nearby;
import com.alnenor.droid.data.PlaceItemizedOverlay;
import com.alnenor.droid.data.PlaceOverlay;
import com.alnenor.droid.fragment.BarzMap;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.service.GpsEventListener;
import com.alnenor.droid.service.ServiceHelper;
import com.alnenor.droid.service.TriggerService;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.google.android.gms.maps.GoogleMap;

import io.belvek.android.os.AsyncJob;

import java.util.ArrayList;
import java.util.List;

public class ViewMap2 extends FragmentActivity implements GpsEventListener, PlaceItemizedOverlay.ItemClicked {
    public interface MapCallback {
        void onMapReady(GoogleMap map);
    }

    /**
     * Read once in onCreate; it decides which GPS events reach the map.
     */
    ViewMap.MapType mMapType;

    /**
     * Unlike ViewMap.showLocations, this passes no drawer flag, so ViewMap would read false.
     */
    public static void showLocations(Context context, DB.StateType state, long packageId, String tags, String zoomSpan) {
        Intent intent = new Intent(context,
                BarzSettings.INSTANCE.usesV2Maps() ? ViewMap2.class : ViewMap.class);
        intent.putExtra("com.alnenor.droid.data.EXTRA_STATE_TYPE", state);
        intent.putExtra("com.alnenor.droid.data.EXTRA_MAP_TYPE", ViewMap.MapType.LOCATIONS);
        intent.putExtra("EXTRA_MANIFEST_ID.com.barz.droid.data", packageId);
        intent.putExtra("EXTRA_TAGS@com.alnenor.droid.data", tags);
        intent.putExtra("EXTRA_ZOOM_SPAN@com.alnenor.droid.data", zoomSpan);
        context.startActivity(intent);
    }

    public static void showTriggering(Context context, DB.StateType state, String forPage) {
        Intent intent = new Intent(context,
                BarzSettings.INSTANCE.usesV2Maps() ? ViewMap2.class : ViewMap.class);
        intent.putExtra("com.alnenor.droid.data.EXTRA_STATE_TYPE", state);
        intent.putExtra("com.alnenor.droid.data.EXTRA_MAP_TYPE", ViewMap.MapType.TRIGGERING);
        intent.putExtra("EXTRA_PAGE@com.alnenor.droid.data", forPage);
        context.startActivity(intent);
    }

    public static void show(Context context, DB.StateType state, ViewMap.MapType mapType, Interfaces.BarzPlace place, String forPage) {
        ArrayList<Interfaces.BarzPlace> arr = J.newArrayList();
        arr.add(place);
        showMany(context, state, mapType, arr, forPage);
    }

    /**
     * Uses the same extras as ViewMap.showMany, so either activity can read them.
     */
    public static void showMany(Context context, DB.StateType state, ViewMap.MapType mapType, ArrayList<? extends Interfaces.BarzPlace> places, String forPage) {
        Intent intent = new Intent(context,
                BarzSettings.INSTANCE.usesV2Maps() ? ViewMap2.class : ViewMap.class);
        intent.putExtra("com.alnenor.droid.data.EXTRA_STATE_TYPE", state);
        intent.putExtra("com.alnenor.droid.data.EXTRA_MAP_TYPE", mapType);
        intent.putParcelableArrayListExtra("EXTRA_PLACES@com.alnenor.droid.data", places);
        intent.putExtra("EXTRA_PAGE@com.alnenor.droid.data", forPage);
        context.startActivity(intent);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMapType = (ViewMap.MapType) getIntent().getSerializableExtra("com.alnenor.droid.data.EXTRA_MAP_TYPE");

        // The layout follows usesV2Maps, although the launchers shown start this class only when
        // it is true.
        setContentView(BarzSettings.INSTANCE.usesV2Maps() ? R.layout.activity_map2 : R.layout.activity_map);

        ArrayList<Interfaces.BarzPlace> arr = getIntent().getParcelableArrayListExtra("EXTRA_PLACES@com.alnenor.droid.data");
        // NEARBY starts with no places; onGpsEvent fills it. SINGLE and MULTIPLE show EXTRA_PLACES.
        if (mMapType == ViewMap.MapType.SINGLE || mMapType == ViewMap.MapType.MULTIPLE) {
            addMapFragment(arr);
        } else if (mMapType == ViewMap.MapType.NEARBY) {
            addMapFragment(J.<Interfaces.BarzPlace>newArrayList());
        } else if (mMapType == ViewMap.MapType.LOCATIONS) {
            getPackageLocations();
        } else if (ViewMap.MapType.TRIGGERING == mMapType) {
            List<Interfaces.BarzPlace> list = J.newArrayList();
            // Copied before the shared static list is cleared, so the fragment keeps its places.
            list.addAll(TriggerService.mDisplaying);
            L.p("==== Displaying: " + TriggerService.mDisplaying.size() + ", " + list.size());
            addMapFragment(list);
            TriggerService.mDisplaying.clear();
        }
    }

    /**
     * Shows a busy dialog, filters stored nodes in work, then builds the map and hides the dialog
     * in onResult; until then mMap stays null.
     */
    private void getPackageLocations() {
        DialogManager.showSimpleBusyDialog(this, R.string.busy_title, R.string.busy_getting_data);
        new AsyncJob<String, List<BarzDrupalNode>>() {
            @Override
            public void onResult(List<BarzDrupalNode> result) {
                List<Interfaces.BarzPlace> places = J.newArrayList();
                // Copies into a BarzPlace list because, under Java generics, a
                // List<BarzDrupalNode> is not a List<Interfaces.BarzPlace>.
                for (BarzDrupalNode node : result) {
                    places.add(node);
                }
                addMapFragment(places);
                DialogManager.hideDialogs(ViewMap2.this);
            }

            @Override
            public List<BarzDrupalNode> work() {
                // Fetches nodes of every type for the job's data; execute below passes the tags
                // extra.
                List<BarzDrupalNode> nodes = BestOfDB.INSTANCE.getNodesByTypeAndTags(RestStatic.BarzDataType.ALL, data);
                List<BarzDrupalNode> result = J.newArrayList();
                for (BarzDrupalNode node : nodes) {
                    // Keeps a node only if it has a location. An occurable node must also be
                    // ongoing now or ongoing soon, while other nodes pass. Example: of a located
                    // occurrence that has ended and is not coming up, a located ongoing one and a
                    // located non-occurable node, only the last two are kept.
                    if (node.hasLocation()) {
                        if (node.isOccurable()) {
                            if (BarzDataUtils.isOngoing(node, System.currentTimeMillis()) ||
                                    node.willBeOngoingSoon()) {
                                result.add(node);
                            }
                        } else {
                            result.add(node);
                        }
                    }
                }
                L.p("Sending msg back to handler: " + result.size() + ". Filtered out from " + nodes.size());
                return result;
            }
        }.execute(getIntent().getStringExtra("EXTRA_TAGS@com.alnenor.droid.data"));
    }

    /**
     * Stays null until addMapFragment runs, which for LOCATIONS happens only after the background
     * query; onGpsEvent checks it for that reason.
     */
    private BarzMap mMap;

    private void addMapFragment(List<Interfaces.BarzPlace> nodes) {
        mMap = BarzMap.fromNodes(nodes);
        // Renders into R.id.MapLayout, passing this activity, which implements ItemClicked, and
        // then loads the same list of places into the map.
        mMap.renderTo(A.fromId(this, R.id.MapLayout), this);

        mMap.updateLocations(nodes);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Started here and stopped in pause(); unlike ViewMap, there is no my-location overlay to
        // toggle.
        ServiceHelper.INSTANCE.startTriggering(this);
        TriggerService.registerGpsEventListener(this, this);
    }

    @Override
    public void onPause() {
        pause();
        super.onPause();
    }

    private void pause() {
        TriggerService.unregisterGpsEventListener(this);
        ServiceHelper.INSTANCE.stopTriggering(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tab_map, menu);
        return true;
    }

    @Override
    public void onGpsEvent(GpsEvent event) {
        // Events are ignored for SINGLE and TRIGGERING maps and before mMap exists.
        if (mMapType != ViewMap.MapType.SINGLE && mMapType != ViewMap.MapType.TRIGGERING && mMap != null) {

            Nearby nearby = event.nearbyItems;
            if (event.hasNearbyItems()) {

                List<Interfaces.BarzPlace> all = J.newArrayList();
                all.addAll(nearby.locations);
                all.addAll(nearby.events);
                all.addAll(nearby.deals);
                all.addAll(nearby.features);

                //keep only the ones triggering
                List<Interfaces.BarzPlace> allTriggering = J.newArrayList();
                // Keeps only places whose triggersAt accepts the event location, as in ViewMap.
                for (Interfaces.BarzPlace p : all) {
                    if (p.triggersAt(event.location)) {
                        allTriggering.add(p);
                    }
                }

                // Only a NEARBY map receives the filtered list through updateLocations.
                if (ViewMap.MapType.NEARBY == mMapType) {
                    //keep live updates
                    mMap.updateLocations(allTriggering);
                } else if (ViewMap.MapType.TRIGGERING == mMapType) {
                    mMap.updateLocations(allTriggering);
                }
            } else {
                // Without nearby items, the map is unchanged and open dialogs are hidden.
                DialogManager.hideDialogs(this);
            }
        }
    }

    @Override
    public void onMapItemClicked(PlaceOverlay item) {
        if (L.debug) {
            L.p("Clicked PlaceOverlay: " + item + ". Place: " + (item == null ? "NULL OVERLAY" : item.place));
        }
        // Opens node details for the tapped place; a null overlay or place is only logged.
        if (item != null && item.place != null) {
            ViewNodeDetails.Launcher.prepare().setNodeId(item.place.getId()).launch(this);
        }
    }

    @Override
    public void onRequestVideoPlay(Interfaces.BarzPlace item) {
        if (item != null) {
            item.hasVideos();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each session started here is ended in onStop.
        Flurry.INSTANCE.startSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Flurry.INSTANCE.endSession(this);
    }
}
