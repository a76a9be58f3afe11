/*
 * Shows places on a Google Maps v1 MapActivity, with a MapState holding the map view, its
 * controller, the user-location overlay and the chosen MapType. The static launchers pack the map
 * type, places, tags and zoom span into an Intent. They pick ViewMap or ViewMap2 from
 * BarzSettings.usesV2Maps. onCreate reads those extras and fills the map from EXTRA_PLACES, from
 * TriggerService.mDisplaying, or through a RestGetPackageLocations request that is handed
 * mHandler. While resumed, the activity listens to TriggerService GPS events, which refresh a
 * NEARBY map, and it routes marker taps, toolbar clicks and menu items to other screens.
 */
package com.alnenor.droid.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.alnenor.droid.R;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.GpsEvent;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.data.Nearby;
import com.alnenor.droid.data.PageInfo;
import com.alnenor.droid.data.PlaceItemizedOverlay;
import com.alnenor.droid.data.PlaceOverlay;
import com.alnenor.droid.data.uibuilders.NavigationDrawer;
import com.alnenor.droid.passport.PassportList;
import com.alnenor.droid.postcard.MainPostcardScreen;
import com.alnenor.droid.rest.RestGetPackageLocations;
import com.alnenor.droid.service.GpsEventListener;
import com.alnenor.droid.service.ServiceHelper;
import com.alnenor.droid.service.TriggerService;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.google.android.maps.MapActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements GpsEventListener for TriggerService updates, OnClickListener for the toolbar icons,
 * and ItemClicked for marker taps and video requests.
 */
public class ViewMap extends MapActivity implements GpsEventListener, View.OnClickListener, PlaceItemizedOverlay.ItemClicked {
    /**
     * Selects how onCreate fills the map and whether GPS events refresh it; it travels in the
     * Intent as a Serializable extra, as Java enums can.
     */
    public enum MapType {
        SINGLE,
        MULTIPLE,
        NEARBY,
        TRIGGERING,
        LOCATIONS
    }

    /**
     * Created in onCreate before anything else reads it; onResume, pause, the menu, the handler
     * and onGpsEvent all work through it.
     */
    private MapState mMapState;
    /**
     * Stays -1 until onCreate parses EXTRA_ZOOM_SPAN; it is passed to MapState.setup only with the
     * results of the LOCATIONS request.
     */
    private float mZoomSpan = -1;

    /**
     * Starts a LOCATIONS map for a package id and tags. The target class follows usesV2Maps, so
     * the drawer flag only matters when ViewMap itself is started. The zoom span travels as a
     * String and is parsed to a float in onCreate.
     */
    public static void showLocations(Context context, DB.StateType state, long packageId, String tags, String zoomSpan, boolean showNavigationDrawer) {
        Intent intent = new Intent(context,
                BarzSettings.INSTANCE.usesV2Maps() ? ViewMap2.class : ViewMap.class);
        intent.putExtra("com.alnenor.droid.data.EXTRA_STATE_TYPE", state);
        intent.putExtra("com.alnenor.droid.data.EXTRA_MAP_TYPE", MapType.LOCATIONS);
        intent.putExtra("EXTRA_MANIFEST_ID.com.barz.droid.data", packageId);
        intent.putExtra("EXTRA_TAGS@com.alnenor.droid.data", tags);
        intent.putExtra("EXTRA_ZOOM_SPAN@com.alnenor.droid.data", zoomSpan);
        intent.putExtra("EXTRA_SHOW_NAVIGATION_DRAWER@com.alnenor.droid.data", showNavigationDrawer);
        context.startActivity(intent);
    }

    /**
     * Carries no places; a TRIGGERING map reads TriggerService.mDisplaying in onCreate instead.
     */
    public static void showTriggering(Context context, DB.StateType state, String forPage) {
        Intent intent = new Intent(context,
                BarzSettings.INSTANCE.usesV2Maps() ? ViewMap2.class : ViewMap.class);
        intent.putExtra("com.alnenor.droid.data.EXTRA_STATE_TYPE", state);
        intent.putExtra("com.alnenor.droid.data.EXTRA_MAP_TYPE", MapType.TRIGGERING);
        intent.putExtra("EXTRA_PAGE@com.alnenor.droid.data", forPage);
        context.startActivity(intent);
    }

    /**
     * Wraps one place in a one-element list so that single and multiple maps share showMany's
     * extras.
     */
    public static void show(Context context, DB.StateType state, MapType mapType, Interfaces.BarzPlace place, String forPage) {
        ArrayList<Interfaces.BarzPlace> arr = J.newArrayList();
        arr.add(place);
        showMany(context, state, mapType, arr, forPage);
    }

    /**
     * The places must be Parcelable to go into the Intent as EXTRA_PLACES; onCreate reads them
     * back only for SINGLE and MULTIPLE maps.
     */
    public static void showMany(Context context, DB.StateType state, MapType mapType, ArrayList<? extends Interfaces.BarzPlace> places, String forPage) {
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

        mMapState = new MapState(this, this, 0L);

        // The state comes from BarzSettings.isDownloaded, not from the EXTRA_STATE_TYPE extra the
        // launchers put in; it is later passed to PlayVideo.
        if (BarzSettings.isDownloaded(this)) {
            mMapState.state = DB.StateType.DOWNLOAD;
        } else {
            mMapState.state = DB.StateType.DUMP;
        }
        mMapState.mapType = (MapType) getIntent().getSerializableExtra("com.alnenor.droid.data.EXTRA_MAP_TYPE");

        String zoomSpan = getIntent().getStringExtra("EXTRA_ZOOM_SPAN@com.alnenor.droid.data");
        // Example: a zoomSpan extra of "0.5" gives 0.5f, while an extra that DataUtils.isEmpty
        // rejects keeps -1. A non-numeric string makes Float.valueOf throw NumberFormatException.
        mZoomSpan = DataUtils.isEmpty(zoomSpan) ? -1 : Float.valueOf(zoomSpan);
        L.p("#ZS# Zoom Span in map View: " + mZoomSpan);
        
        setContentView(R.layout.activity_map);

        if (!getResources().getBoolean(R.bool.show_logo_on_map)) {
            //hide logo for some apps
            A.fromId(this, R.id.logo).setVisibility(View.INVISIBLE);
        }

        // In every branch below, setup runs only after init and after setContentView.
        mMapState.init();

        ArrayList<Interfaces.BarzPlace> arr = getIntent().getParcelableArrayListExtra("EXTRA_PLACES@com.alnenor.droid.data");
        // NEARBY gets places only from onGpsEvent. EXTRA_PLACES is read for SINGLE and MULTIPLE.
        if (mMapState.mapType == MapType.SINGLE || mMapState.mapType == MapType.MULTIPLE) {
            mMapState.setup(arr);
        } else if (mMapState.mapType == MapType.LOCATIONS) {
            DialogManager.showSimpleBusyDialog(this, R.string.busy_title, R.string.busy_getting_data);
            // The request is handed mHandler, whose handleMessage builds the map from the returned
            // object together with mZoomSpan.
            new RestGetPackageLocations(
                    mHandler,
                    getIntent().getLongExtra("EXTRA_MANIFEST_ID.com.barz.droid.data", 0),
                    getIntent().getStringExtra("EXTRA_TAGS@com.alnenor.droid.data")
            ).start();
        } else if (MapType.TRIGGERING == mMapState.mapType) {
            List<Interfaces.BarzPlace> list = J.newArrayList();
            // The shared static list is copied before it is cleared, so the list given to setup
            // keeps its places. Clearing it means the next TRIGGERING map starts only from newly
            // displayed places.
            list.addAll(TriggerService.mDisplaying);
            L.p("==== Displaying: " + TriggerService.mDisplaying.size() + ", " + list.size());
            mMapState.setup(list);
            TriggerService.mDisplaying.clear();
        }
        setOnClickListeners();

        boolean showNavigationDrawer = getIntent().getBooleanExtra(
                "EXTRA_SHOW_NAVIGATION_DRAWER@com.alnenor.droid.data", false);
        // The drawer shows only when the launcher set the flag; launchers that omit the extra get
        // false.
        NavigationDrawer.setup(this, showNavigationDrawer);
    }

    /**
     * Runs handleMessage on the thread that created the activity, and a null msg.obj leaves the
     * map unchanged. The object's type depends on isBestOf: it is either a list of BarzDrupalNode,
     * or a Nearby whose locations and deals are merged (its events and features are not). zoomSet
     * is cleared before each setup call, which also receives mZoomSpan.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                if (BarzSettings.INSTANCE.isBestOf()) {
                    List<BarzDrupalNode> nodes = (List<BarzDrupalNode>) msg.obj;
                    mMapState.zoomSet = false;
                    mMapState.setup(nodes, mZoomSpan);
                } else {
                    Nearby nearby = (Nearby) msg.obj;
                    mMapState.zoomSet = false;
                    List<Interfaces.BarzPlace> all = J.newArrayList();
                    all.addAll(nearby.locations);
                    all.addAll(nearby.deals);
                    mMapState.setup(all, mZoomSpan);
                }
            }
        }
    };

    /**
     * Bookmark and custom icons get a listener only when their feature is on and are hidden
     * otherwise. The passport icon is hidden when the has_passport_icons_in_toolbar resource is
     * false.
     */
    private void setOnClickListeners() {
        A.fromId(this, R.id.postcard).setOnClickListener(this);
        A.fromId(this, R.id.passport).setOnClickListener(this);
        A.fromId(this, R.id.info_icon).setOnClickListener(this);
        A.fromId(this, R.id.download_button).setOnClickListener(this);

        A.fromId(this, R.id.triggered).setOnClickListener(this);
        if (BarzSettings.INSTANCE.hasBookmarks()) {
            A.fromId(this, R.id.icon_bookmark).setOnClickListener(this);
        } else {
            A.fromId(this, R.id.icon_bookmark).setVisibility(View.GONE);
        }
        if (BarzSettings.INSTANCE.hasCustomIcon()) {
            A.fromId(this, R.id.icon_custom).setOnClickListener(this);
        } else {
            A.fromId(this, R.id.icon_custom).setVisibility(View.GONE);
        }

        if (getResources().getBoolean(R.bool.has_passport_icons_in_toolbar)) {
            A.fromId(this, R.id.passport).setOnClickListener(this);
        } else {
            A.fromId(this, R.id.passport).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Triggering and the GPS listener start here and stop in pause(), so events arrive only
        // while the activity is in the foreground.
        ServiceHelper.INSTANCE.startTriggering(this);
        TriggerService.registerGpsEventListener(this, this);

        // Paired with disableMyLocation in pause().
        mMapState.userLocation.enableMyLocation();
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    public void onPause() {
        pause();
        super.onPause();
    }

    /**
     * Undoes each step of onResume: unregisters the listener, stops triggering and turns off the
     * location overlay.
     */
    private void pause() {
        TriggerService.unregisterGpsEventListener(this);
        ServiceHelper.INSTANCE.stopTriggering(this);
        mMapState.userLocation.disableMyLocation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mMapState is null only if onCreate never reached its assignment.
        if (mMapState != null) {
            mMapState.destroy();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tab_map, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // My-location is enabled only once the overlay has a fix, and it is hidden on SINGLE maps.
        // Map and Satellite are enabled only when switching would change the view; for example,
        // satellite mode enables Map and disables Satellite.
        menu.findItem(R.id.menu_item_my_location).setEnabled(mMapState.userLocation.getLastFix() != null);
        menu.findItem(R.id.menu_item_my_location).setVisible(mMapState.mapType != MapType.SINGLE);
        menu.findItem(R.id.menu_item_map).setEnabled(mMapState.mapView.isSatellite() || mMapState.mapView.isStreetView());
        menu.findItem(R.id.menu_item_satellite).setEnabled(!mMapState.mapView.isSatellite());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, including unknown ids; my-location does nothing until a fix
        // exists.
        if (item.getItemId() == R.id.menu_item_my_location) {
            Location location = mMapState.userLocation.getLastFix();
            if (location != null) {
                mMapState.mapController.animateTo(DataUtils.toPoint(location));
            }
        } else if (item.getItemId() == R.id.menu_item_map) {
            mMapState.mapView.setStreetView(false);
            mMapState.mapView.setSatellite(false);
        } else if (item.getItemId() == R.id.menu_item_satellite) {
            mMapState.mapView.setStreetView(false);
            mMapState.mapView.setSatellite(true);
        } else if (item.getItemId() == R.id.menu_item_settings) {
            startActivity(new Intent(this, Settings.class));
        } else if (item.getItemId() == R.id.menu_item_kill) {
            BarzApp.INSTANCE.closeApp(this);
        }
        return true;
    }

    @Override
    public void onGpsEvent(GpsEvent event) {
        // The badge updates on every event, whatever the map type.
        NodesList2.setupBadge(this, TriggerService.isGpsEnabled(this));
        // GPS events leave SINGLE and TRIGGERING maps exactly as onCreate built them.
        if (mMapState.mapType != MapType.SINGLE && mMapState.mapType != MapType.TRIGGERING) {

            Nearby nearby = event.nearbyItems;
            if (event.hasNearbyItems()) {

                List<Interfaces.BarzPlace> all = J.newArrayList();
                all.addAll(nearby.locations);
                all.addAll(nearby.events);
                all.addAll(nearby.deals);
                all.addAll(nearby.features);

                //keep only the ones triggering
                List<Interfaces.BarzPlace> allTriggering = J.newArrayList();
                // Example: 3 locations and 1 deal nearby, of which 2 trigger at event.location,
                // give a 2-place list.
                for (Interfaces.BarzPlace p : all) {
                    if (p.triggersAt(event.location)) {
                        allTriggering.add(p);
                    }
                }

                // Only a NEARBY map is rebuilt with the filtered list; MULTIPLE and LOCATIONS maps
                // are left as they are.
                if (MapType.NEARBY == mMapState.mapType) {
                    //keep live updates
                    mMapState.setup(allTriggering);
                } else if (MapType.TRIGGERING == mMapState.mapType) {
                    mMapState.setup(allTriggering);
                }
            } else {
                // With no nearby items, the places stay as they were and any open dialog is
                // hidden, such as the LOCATIONS busy dialog.
                DialogManager.hideDialogs(this);
            }
        }
    }

    @Override
    public void onMapItemClicked(PlaceOverlay item) {
        if (L.debug) {
            L.p("Clicked PlaceOverlay: " + item + ". Place: " + (item == null ? "NULL OVERLAY" : item.place));
        }
        // A tap on an overlay without a place is only logged.
        if (item != null && item.place != null) {
            ViewNodeDetails.Launcher.prepare().setNodeId(item.place.getId()).launch(this);
        }
    }

    @Override
    public void onRequestVideoPlay(Interfaces.BarzPlace item) {
        if (item != null && item.hasVideos()) {
            // Only the first video plays, with the activity's state and a page link built from the
            // place.
            PlayVideo.playVideo(this, item.getVideos().get(0).videoUrl, mMapState.state, PageInfo.linkFromPlace(item));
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

    @Override
    public void onClick(View v) {
        // Dispatches toolbar clicks by view id; ids without a branch are ignored.
        if (v.getId() == R.id.postcard) {
            MainPostcardScreen.show(this, null, BarzSettings.INSTANCE.hasPostcard(), BarzSettings.INSTANCE.hasFramedPhoto());
        } else if (v.getId() == R.id.passport) {
            PassportList.show(this, getIntent());
        } else if (v.getId() == R.id.info_icon) {
            More.start(this, false);

        } else if (v.getId() == R.id.icon_custom) {
            String link = getString(R.string.custom_icon_path);
            // Opens the link from the custom_icon_path string through PageInfo, with a PageInfo
            // built from nulls as its context.
            PageInfo.parseAndStartLink(this, new PageInfo(null, null, null), link);

        } else if (v.getId() == R.id.triggered) {
            NodesList2.onBadgeClick(this, null, null);
        } else if (v.getId() == R.id.icon_bookmark) {
            Bookmarks.show(this, null);
        }
    }
}
