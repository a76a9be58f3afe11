/*
 * Lists the nodes a serialized launcher asks for, with a title search, a sort picker, a map view
 * and a badge for nearby triggered places. onCreate reads the launcher, finishing at once if the
 * extra is missing, then builds views, map and ads and starts a background load. That load fetches
 * nodes by id or from BestOfDB by category or by type and tags, stores the result in mListInfo and
 * hands the nodes to setupFromPlaces, which builds a new NodesAdapter and applies the sort held in
 * mLastSortType. Location fixes from LocationManager and GPS events go into the static
 * mLastLocation and on to the adapter, while the trigger daemon reports back through a static
 * handler.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.adapter.AdapterUtils;
import com.alnenor.droid.adapter.NodesAdapter;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.AppRater;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.appwidesearch.BarzSearchActivity;
import com.alnenor.droid.base.BarzMapListActivity2;
import com.alnenor.droid.data.BarzDB;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.GpsEvent;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.data.LinkNode;
import com.alnenor.droid.data.PageInfo;
import com.alnenor.droid.data.PlaceItemizedOverlay;
import com.alnenor.droid.data.PlaceOverlay;
import com.alnenor.droid.data.Webform;
import com.alnenor.droid.data.uibuilders.NavigationDrawer;
import com.alnenor.droid.holder.ContestHolder;
import com.alnenor.droid.holder.DataListHolder;
import com.alnenor.droid.passport.PassportIntro;
import com.alnenor.droid.passport.PassportList;
import com.alnenor.droid.passport.data.PassportSettings;
import com.alnenor.droid.postcard.MainPostcardScreen;
import com.alnenor.droid.rest.BarzService;
import com.alnenor.droid.rest.BestOfTriggerDaemon;
import com.alnenor.droid.rest.GetDataByIds;
import com.alnenor.droid.rest.RestHelper;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.service.GpsEventListener;
import com.alnenor.droid.service.ServiceHelper;
import com.alnenor.droid.service.TriggerService;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import io.belvek.android.os.AsyncNoArgument;

import java.util.List;
import java.util.Locale;

/**
 * Implements many listener interfaces so the activity is its own callback for search text, clicks,
 * GPS events, map taps, the sort picker, location updates, service job completion and the
 * adapter's trigger queries.
 */
public class NodesList2 extends BarzMapListActivity2 implements TextWatcher, View.OnClickListener, 
																GpsEventListener, PlaceItemizedOverlay.ItemClicked, ContestHolder.OnSortingSelectedListener, LocationListener, BarzService.BarzServiceListener, BestOfTriggerDaemon.Triggerer{

	/**
	 * Built in onCreate after the launcher is read; stays null when the activity finishes early,
	 * which is why onDestroy checks it.
	 */
	private DataListHolder mHolder;
	/**
	 * Deserialized from the intent before anything else; every load, sorting default and
	 * navigation call reads from it.
	 */
	private NodesList.Launcher mLauncher;
	private NodesAdapter mAdapter;
	/**
	 * Created in initMap with DUMP state and LOCATIONS map type; setMap fills it from node lists.
	 */
	private MapState mMapState;
	/**
	 * Result of the last background load; null until the first onResult, and set before
	 * setupFromPlaces because that method and the sorting code read its category.
	 */
	private ListInfo mListInfo;
	/**
	 * Null when ads are off or no key is given; its listener is cleared in onPause.
	 */
	private InterstitialAd mInterstitialAd;
	/**
	 * Started in onCreate and destroyed in onDestroy; its triggered list drives the badge and the
	 * map shortcut.
	 */
	private BestOfTriggerDaemon mTriggerDaemon;
	/**
	 * True when the launcher's category names contain the default_sorting_if_has_tags string,
	 * ignoring case; it forces AZ for typed lists in setDefaultSorting.
	 */
	private boolean mOverrideSortingRule = false;
	/**
	 * Reset by reload from setDefaultSorting and replaced by onSortingSelected; setAdapterSorting
	 * applies it to each newly built adapter.
	 */
	private BarzDB.SortType mLastSortType = null;
	
	/**
	 * Static, so it is shared by every instance and readable by the static onNodeClick for
	 * webforms.
	 */
	private static Location mLastLocation;
	
	/**
	 * Static, so it holds no reference to one activity. The target comes from the message: only
	 * BestOfTriggerDaemon.WHAT_TRIGGERED is handled, messages with no obj are dropped, and
	 * res.caller must be a NodesList2.
	 */
	private static Handler mHandler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null){
				HandlerResult res = (HandlerResult)msg.obj;
				NodesList2 caller = (NodesList2)res.caller;
				if (msg.what == BestOfTriggerDaemon.WHAT_TRIGGERED){
					caller.onNearbyNominees((List<BarzDrupalNode>)res.result);
				}
			}
		};
	};
	
	/**
	 * Turns the daemon's result into a badge count: a null list counts as zero, three nominees set
	 * the badge to 3. Does nothing if the daemon has not been created.
	 */
	protected void onNearbyNominees(List<BarzDrupalNode> result) {
		if (mTriggerDaemon != null){
			if (result == null){
				Campaigns.setupBadge(this, mTriggerDaemon, 0);
			}
			else{
				Campaigns.setupBadge(this, mTriggerDaemon, result.size());
			}
		}
	}
    
    /**
     * Order matters here: the launcher must be read before initMap and the holder, and setViews
     * must run before getData because reload reads the search field.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered before the early return so it always pairs with the remListener call in
		// onDestroy, which still runs when the activity finishes here.
		BarzService.regListener(this);
		
		// True means finish() was already called; returning skips all setup, leaving mHolder,
		// mMapState and mAdapter null.
		if (getDataFromIntent()){
			return;
		}
		setContentView(BarzSettings.INSTANCE.putBanerOnTop() ? R.layout.act_data_list_banner_top : R.layout.act_deals_2);
		// Needs mLauncher.categoryId, so it must follow getDataFromIntent.
		initMap();
		
		if (!BarzSettings.INSTANCE.shouldShowLogoOnList()){
			A.fromId(this, R.id.logo).setVisibility(View.INVISIBLE);
		}

		mHolder = DataListHolder.fromActivity(this);

		mHolder.setKeys(this, mLauncher.adKey, mLauncher.interstitialKey);
		mInterstitialAd = setupAdsInterstitial(this, mLauncher.interstitialKey);
		setViews();
		
		getData();
		
		// The messenger carries this activity as the caller, so the static handler can route
		// daemon results back to onNearbyNominees.
		HandlerMessenger messenger = HandlerMessenger.make(this, this, mHandler);
		
        mTriggerDaemon = new BestOfTriggerDaemon(messenger, this);
        mTriggerDaemon.start();
        
        // Shared by the count badge and the triggered icon: it shows the daemon's triggered nodes
        // on the map, or an info dialog when there are none.
        View.OnClickListener onclick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mTriggerDaemon != null){
					// Collects the nodes into a separate list, so the adapter and map do not hold
					// the daemon's own collection.
					List<BarzDrupalNode> list = J.newArrayList();
					list.addAll(mTriggerDaemon.getTriggered());
					
					if (list.size() == 0){
						DialogManager.showSimpleInfoDialog(NodesList2.this, getString(R.string.information), getString(R.string.no_nearby_locations_have_triggered_));
					}
					else{
						// Rebuilds the adapter from the triggered nodes. setMap is then called
						// with force true because the non-forced call inside setupFromPlaces skips
						// an old-style map that is already set up.
						setupFromPlaces(list);
						setMap(mMapState, list, true);
			    		showMap(mHolder);
			    		DataListHolder.setIconFromSortType(NodesList2.this, mHolder.sorter, BarzDB.SortType.MAP);
					}
				}
			}
		};
		
		if (!BarzSettings.INSTANCE.hasCustomIcon()){
			View v = A.fromId(this, R.id.icon_custom);
			if (v != null){
				v.setVisibility(View.GONE);
			}
		}
		
		if (!getResources().getBoolean(R.bool.has_passport_icons_in_toolbar)){
			View v = A.fromId(this, R.id.passport);
			if (v != null){
				v.setVisibility(View.GONE);
			}
		}
		
		// setOnClickListener keeps only the last listener, so these calls after setViews decide
		// what these two views do.
		A.fromId(this, R.id.txtCount).setOnClickListener(onclick);
		A.fromId(this, R.id.triggered).setOnClickListener(onclick);
		
		NavigationDrawer.setup(this, mLauncher.getShowNavigationDrawer());
	}
    
	/**
	 * Returns null unless the activity is non-null, the key is non-empty and both ad settings are
	 * on. Otherwise it builds a request, with the last known location when allowed and a COPPA
	 * tag, and shows the ad as soon as it loads.
	 */
	public static InterstitialAd setupAdsInterstitial(Activity root, String adUnitId){
		InterstitialAd interstitialAd = null;

		if (root != null && !DataUtils.isEmpty(adUnitId) && BarzSettings.INSTANCE.shouldShowAds() && BarzSettings.INSTANCE.shouldShowInterstitialAds()){
			boolean dfp = BarzSettings.INSTANCE.hasDfpAds();
			
			L.p("Setting up interstitial ad with ID: " + adUnitId + " #ADID# " + "DFP? " + dfp);
			
			AdRequest.Builder adBuilder  = new AdRequest.Builder();
			
			// Location is added only when the setting allows it and a last known location exists.
			if (BarzSettings.INSTANCE.supportsLocationAwareAds()){
				if (TriggerService.getLastKnownLocation() != null){
					adBuilder.setLocation(TriggerService.getLastKnownLocation());
				}
			}
			Bundle extrasBundle = new Bundle();
			 // A "true" resource tags the request 1 and "false" tags it 0; any other value leaves
			 // the bundle without the key.
			 if (root.getResources().getString(R.string.admob_coppa_compliance).equals("true")) {
			      extrasBundle.putInt("tag_for_child_directed_treatment", 1);
			 }
			 
			 if (root.getResources().getString(R.string.admob_coppa_compliance).equals("false")) {
			      extrasBundle.putInt("tag_for_child_directed_treatment", 0);
			 }
			 AdMobExtras extras= new AdMobExtras(extrasBundle);
			 adBuilder.addNetworkExtras(extras);

				interstitialAd = new InterstitialAd(root);
				interstitialAd.setAdUnitId(adUnitId);
				
				// Allow the use of this ad in the listener that will run when the ad is loaded
				final InterstitialAd ad = interstitialAd;
				interstitialAd.setAdListener(new AdListener(){

					@Override
					public void onAdLoaded() {
							// Shows the ad right when loading ends; onPause removes this listener
							// so a load that finishes after the pause does not show.
							ad.show();
					}
								
				});
				
				interstitialAd.loadAd(adBuilder.build());
		}
		return interstitialAd;
	}
	
	/**
	 * Each change to the search text reaches afterTextChanged, which reloads the list.
	 */
	private void setViews(){
		mHolder.search.addTextChangedListener(this);
		A.hideKeyboardOnEnter(mHolder.search);
		// One listener covers many toolbar views; onClick dispatches on the view id.
		A.setOnClickListeners(this, mHolder.tagSelector, mHolder.downloadButton, mHolder.textCount, mHolder.triggered, mHolder.postcardCamera, mHolder.appWideSearch, mHolder.refresh, mHolder.customIcon, mHolder.passport);
		
		if (BarzSettings.INSTANCE.hasBookmarks()){
			A.fromId(this, R.id.icon_bookmark).setOnClickListener(this);
		}else{
			A.fromId(this, R.id.icon_bookmark).setVisibility(View.GONE);
		}
		
		mHolder.setOnSortingSelectedListener(this);
		
		// The sort picker's choice comes back through onSortingSelected.
		mHolder.sorter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mHolder.showSortingOptions(NodesList2.this);
			}
		});
	}
    
	/**
	 * Returns true when the caller must stop because the activity is finishing. For example,
	 * category names "Bars, Outdoor" with the resource set to "outdoor" turn on
	 * mOverrideSortingRule.
	 */
	private boolean getDataFromIntent(){
		boolean ret = false;
		if(!getIntent().hasExtra("EXTRA_LAUNCHER@com.alnenor.droid.data")){
			finish();
			ret = true;
		}
		else{
			mLauncher = (NodesList.Launcher)getIntent().getSerializableExtra("EXTRA_LAUNCHER@com.alnenor.droid.data");
			
			String excludedSortingRuleTag = getString(R.string.default_sorting_if_has_tags);
			if (DataUtils.notEmpty(excludedSortingRuleTag)){
				if (DataUtils.notEmpty(mLauncher.categoryNames) && mLauncher.categoryNames.toLowerCase(Locale.ENGLISH).contains(excludedSortingRuleTag.toLowerCase(Locale.ENGLISH))){
					mOverrideSortingRule = true;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * V2 maps are always rebuilt from all items. Old-style maps are rebuilt only when forced or
	 * when needsSetup says so, and only with nodes that have a location. A node equal, by
	 * List.indexOf, to one already added is dropped, and the kept copy is tagged "duplicate": for
	 * items A, B, A2 with A2 equal to A, the map gets A and B, and A is tagged.
	 */
	public static void setMap(MapState mapState, List<BarzDrupalNode> items, boolean force){
		if (BarzSettings.INSTANCE.usesV2Maps()){
			mapState.setupV2(items);
		}
		else if (force || mapState.needsSetup()){
			List<BarzDrupalNode> placesForMap = J.newArrayList();
	        for (BarzDrupalNode place : items){
	        	if (place.hasLocation()){
	        		int index = placesForMap.indexOf(place);
	        		if (index == -1){
	        			placesForMap.add(place);
	        		}
	        		else{
	        			placesForMap.get(index).setTag("duplicate", true);
	        		}
	        	}
	        }
	        
	        mapState.setup(placesForMap);
		}
	}
	
	/**
	 * Called after every load and from the triggered-places click; it needs mListInfo to be
	 * non-null and builds a new adapter each time, replacing the old one.
	 */
	private void setupFromPlaces(List<BarzDrupalNode> places){
		setMap(mMapState, places, false);

        mHolder.setMixedSortingButtons(places, mListInfo.shouldShowSuggestedSorter());
        
        mAdapter = new NodesAdapter(this, places);
        mAdapter.setTriggerer(this);
        setListAdapter(mAdapter);
        // Applies mLastSortType to the new adapter; it runs after setListAdapter so the sort goes
        // to the adapter that is shown.
        setAdapterSorting();
    	
    	mAdapter.setUserLocation(mLastLocation);
    	
    	// Hides the busy dialog shown by getData or by the refresh button.
    	DialogManager.hideDialogs(this);
	}
	
	/**
	 * Loads the launcher's ids for its single type in the background, applies the zoom-span filter
	 * if one is set, then adds single-category info.
	 */
	private void getForIds(){
		AsyncNoArgument<ListInfo> async = new AsyncNoArgument<ListInfo>() {
			
			@Override
			public void onResult(ListInfo result) {
				mListInfo = result;
				setupFromPlaces(result.nodes);
			}
			
			@Override
			public ListInfo work() {
				ListInfo listInfo = new ListInfo();
				listInfo.nodes.addAll(GetDataByIds.getNodesForIds(mLauncher.singleType, mLauncher.ids));
				if (DataUtils.isNotEmpty(mLauncher.zoomSpan)){
					listInfo.nodes = DataUtils.filterForZoomSpan(mLauncher.zoomSpan, listInfo.nodes);
				}
				getSingleCategoryInfo(listInfo);
				return listInfo;
			}
		};
		
		async.execute();
	}
	
	/**
	 * Runs inside both loaders' work(). category stays null when the launcher is not
	 * single-category or the lookup fails, which turns off the single-category sort order and the
	 * Suggested option.
	 */
	private void getSingleCategoryInfo(ListInfo listInfo){
		if (mLauncher.singleCategory){
        	listInfo.category = BestOfDB.INSTANCE.getNode(mLauncher.categoryId);
        	
        	if (listInfo.category != null){
        		L.p("Single Category. Must support List ordering. Sort Order is: %s.", listInfo.category.getSortOrderWithHint());
        	}
        	else{
        		L.p("Could not get single category.");
        	}
        }
	}
	
    /**
     * The busy dialog shown here is hidden by setupFromPlaces when the data arrives; onJobDone
     * uses getDataSilently to skip it.
     */
    private void getData(){
    	DialogManager.showSimpleBusyDialog(NodesList2.this, R.string.busy_title, R.string.busy_getting_data);

    	getDataSilently();
    }
    
    private void getDataSilently(){

    	if (mLauncher.isForIds()){
    		getForIds();
    	}
    	else{
    		reload();
    	}
    }
    
    /**
     * Runs on the first load and on every search edit. The sort is computed before the load, so on
     * the first call mAdapter and mListInfo are null: only icons change, and a category's own sort
     * order is seen only on later reloads.
     */
    private void reload(){
    	mLastSortType = setDefaultSorting();
    	// Read on the calling thread before work() runs, and lower-cased with the English locale
    	// to match titles lowered the same way.
    	final String search = mHolder.search.getText().toString().toLowerCase(Locale.ENGLISH);

    	// Loyalty-card lists show the passport intro to unregistered users, but the load goes on
    	// anyway.
    	if (mLauncher.singleType == RestStatic.BarzDataType.LOYALTYCARD){
	 		if (!PassportSettings.INSTANCE.hasRegistered()){
	 			PassportIntro.show(this);
	 		}
    	}

		AsyncNoArgument<ListInfo> async = new AsyncNoArgument<ListInfo>() {
			
			@Override
			public void onResult(ListInfo result) {
				mListInfo = result;
	        	setupFromPlaces(result.nodes);
			}
			
			@Override
			public ListInfo work() {
				ListInfo info = new ListInfo();
				getSingleCategoryInfo(info);
				// Single-category lists query by category id with type and category
				// include/exclude filters; other lists query by type and tag names.
				if (mLauncher.singleCategory){
					info.nodes.addAll(BestOfDB.INSTANCE.getNodesByCategoryId(mLauncher.categoryId, mLauncher.typesInc, mLauncher.typesExc, mLauncher.catsInc, mLauncher.catsExc));
				}
				else{
					info.nodes.addAll(BestOfDB.INSTANCE.getNodesByTypeAndTags(mLauncher.singleType, mLauncher.categoryNames, mLauncher.typesInc, mLauncher.typesExc));
				}
				if (DataUtils.isNotEmpty(mLauncher.zoomSpan)){
					info.nodes = DataUtils.filterForZoomSpan(mLauncher.zoomSpan, info.nodes);
				}
				// The title search runs after the zoom filter, so it narrows the already filtered
				// list; "pub" matches "The Pub House".
				if (DataUtils.isNotEmpty(search)){
					List<BarzDrupalNode> found = J.newArrayList();
					for (BarzDrupalNode node : info.nodes){
						if (node.getTitle().toLowerCase(Locale.ENGLISH).contains(search)){
							found.add(node);
						}
					}
					info.nodes = found;
				}
				return info;
			}
		};
		
		async.execute();
    }
    
    /**
     * Holds one load's nodes and, for a single-category list whose category was found, that
     * category.
     */
    public static final class ListInfo{
    	public List<BarzDrupalNode> nodes;
    	public BarzDrupalNode category;
    	
    	public ListInfo(){
    		nodes = J.newArrayList();
    	}
    	
    	public boolean isShowingSingleCategoryList(){
    		return category != null;
    	}
    	
    	/**
    	 * True only when a category is present and it allows the Suggested option; any other list
    	 * returns false.
    	 */
    	public boolean shouldShowSuggestedSorter(){
    		boolean isSingleCategory = isShowingSingleCategoryList();
    		boolean shouldIncludeSuggested = true;
    		boolean ret = false;
			if (isSingleCategory){
				shouldIncludeSuggested = category.shouldIncludeSuggestedOption();
				ret = isSingleCategory && shouldIncludeSuggested;
				L.p("This list will show Suggested: %b. (%b, %b)", ret, isSingleCategory, shouldIncludeSuggested);
			}
    		return ret;
    	}
    	
    	/**
    	 * Null when there is no category, so setDefaultSorting falls through to its per-type
    	 * rules.
    	 */
    	public BarzDB.SortType getSingleCategorySortType(){
    		return isShowingSingleCategoryList() ? category.getSortOrder() : null;
    	}
    }
    
    private void initMap(){
		mMapState = new MapState(this, this, mLauncher.categoryId);
        mMapState.init();
        mMapState.state = DB.StateType.DUMP;
        mMapState.mapType = ViewMap.MapType.LOCATIONS;
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.common, menu);
		return true;
	}
    

	/**
	 * Hands every item to the common menu handler and always reports it consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		BarzEngine.handledCommonMenu(item, this);
		return true;
	}
    
	/**
	 * The null checks cover an activity that finished in onCreate. The service listener is removed
	 * last, pairing with the registration in onCreate.
	 */
	@Override
    public void onDestroy(){
    	super.onDestroy();

    	if (mTriggerDaemon != null){
    		mTriggerDaemon.destroy();
    	}
    	DialogManager.hideDialogs(this);
    	
		AdapterUtils.closeAdapter(mAdapter);
		
		if (mHolder != null){
			mHolder.onDestroy();
		}
		
    	if (mAdapter != null){
    		mAdapter.close();
    	}
    	
    	if (mMapState != null){
    		mMapState.destroy();
    	}
    	
    	BarzService.remListener(this);
    }
	
	/**
	 * Undoes onResume: stops ad display on load, location updates from the manager and the daemon,
	 * the GPS listener and triggering.
	 */
	@Override
	public void onPause(){
		super.onPause();
		if (mInterstitialAd != null){
			mInterstitialAd.setAdListener(null);
		}
		
		AppRater.INSTANCE.onPause(this);

		// Активити ушло на паузу. Отключим обновление координат
		LocationManager locationManager = (LocationManager)	getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(this);
		
		if (mTriggerDaemon != null){
			mTriggerDaemon.stopLocationUpdates();
		}
		TriggerService.unregisterGpsEventListener(this);
		ServiceHelper.INSTANCE.stopTriggering(this);
	}
	
	/**
	 * Requests fixes from the GPS and network providers when enabled, at most every 5000 ms or 10
	 * m, and seeds the adapter with each provider's last known fix. That fix can be null, in which
	 * case onLocationChanged keeps the previous location.
	 */
	@Override
	public void onResume(){
		super.onResume();
		
		AppRater.INSTANCE.onResume(this);
		ServiceHelper.INSTANCE.startTriggering(this);
		TriggerService.registerGpsEventListener(this, this);
		
		LocationManager locationManager = (LocationManager)	getSystemService(Context.LOCATION_SERVICE);
		
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);
			onLocationChanged(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
		}
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, this);
			onLocationChanged(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
		}
			
		if (mTriggerDaemon != null){
			mTriggerDaemon.startLocationUpdates();
			// Uses the daemon's static triggered count so the badge is right before the next
			// daemon report.
			Campaigns.setupBadge(this, mTriggerDaemon, BestOfTriggerDaemon.triggeredCount);
		}
	}
	
	/**
	 * Routes a tapped node by type. A category opens a new single-category asset list whose names
	 * have commas encoded, so "Food, Drink" becomes "Food%2C Drink". Campaigns, links and webforms
	 * open their own screens, and any other type logs a transition event and opens node details.
	 */
	public static void onNodeClick(Context context, BarzDrupalNode node, String containerCategoryNames, String page, BarzDB.SortType sortType){
		L.p("Node Type is: " + node.getType());
		if (RestStatic.BarzDataType.CATEGORY == node.getType()){
    		NodesList.Launcher.prepare()
				.setCategoryNames(node.getTitle().replace(",", "%2C"))
				.setPage(page)
				.setDataType(RestStatic.BarzDataType.ASSET)
				.setSingleCategory()
				.setContainerId(node.getNid())
				.setRawUrl("barz://categories?category_id=" + node.getId())
				.setSortType(sortType)
				.launch(context);
		}
    	else if (RestStatic.BarzDataType.CAMPAIGN == node.getType()){
    		Contests.show(context, node);
    	}
    	else if (RestStatic.BarzDataType.LINK == node.getType()){
        	LinkNode.show(context, node);
        }
    	else if (RestStatic.BarzDataType.WEBFORM == node.getType()){
        	Webform.show(context, node, mLastLocation);
        }
		else{
			String to = PageInfo.linkFromPlace(node);
		
			Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_ui_transition)
				.setParam("path", PageInfo.pathFromData(to, containerCategoryNames))
				.setParam("destination", to)
				.fire();
		
			ViewNodeDetails.Launcher.prepare()
				.setNodeId(node.getId())
				.setPage(page)
				.launch(context);
		}
	}
	
	/**
	 * Null items are ignored. With the gallery setting on, the row's bitmap is stored before
	 * leaving so the next screen can use it as a thumbnail.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		BarzDrupalNode place = mAdapter.getItem(position);
		if (place != null){
			if (BarzSettings.INSTANCE.hasMorrisGallery()){
				Bitmap bitmap = mAdapter.getBitmapFromView(v);
				BarzApp.INSTANCE.setThumbBitmap(bitmap);
			}
			String from = PageInfo.linkFromData(place.getType(), mLauncher.categoryNames, mLauncher.categoryId);
			onNodeClick(this, place, from, mLauncher.page, mLauncher.sortType);
		}
	}
	
	/**
	 * Every edit reloads the whole list from the database with the new search text.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		reload();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txtCount || v.getId() == R.id.triggered){
			// Handled by the dedicated listener set up in onCreate
		}
		else if (v.getId() == R.id.postcard){
			MainPostcardScreen.show(this, mLauncher.page, BarzSettings.INSTANCE.hasPostcard(), BarzSettings.INSTANCE.hasFramedPhoto());
		}
		else if (v.getId() == R.id.wide_search){
			BarzSearchActivity.show(this, -1, DB.StateType.DUMP, null, null, mLauncher.page, null, "barz://page/" + mLauncher.page);
		}
		else if (v.getId() == R.id.icon_bookmark){
			Bookmarks.show(this, DB.StateType.DUMP);
		}
		else if (v.getId() == R.id.refresh){
			// Disables the button and collects ids of ongoing games joined by '|': ids 12 and 40
			// give "12|40" once the trailing pipe is cut. With no games, the button and dialog are
			// restored at once; otherwise onJobDone reloads and re-enables the button.
			v.setEnabled(false);
			DialogManager.showSimpleBusyDialog(this, R.string.loading____, R.string.refreshing_in_list_view, false);
			List<BarzDrupalNode> nodes = mAdapter.getItems();
			StringBuilder sb = new StringBuilder();
			for (BarzDrupalNode node : nodes){
				if (node.isOngoingGame()){
					sb.append(node.getId());
					sb.append('|');
				}
			}
			if (sb.length() > 0){
				String pipedNodeIds = sb.substring(0, sb.length() - 1);
				L.p("Getting fresh data for: " + pipedNodeIds);
				RestHelper.INSTANCE.getNodesByIds(this, pipedNodeIds);
			}
			else{
				v.setEnabled(true);
				DialogManager.hideDialogs(this);
			}
		}
		else if (v.getId() == R.id.icon_custom){
			PageInfo pageInfo = new PageInfo(mLauncher.page, this, mMapState.state);
			String link = getString(R.string.custom_icon_path);
			PageInfo.parseAndStartLink(this, pageInfo, link);
		}
		else if (v.getId() == R.id.passport){
			PassportList.show(this, mLauncher.adKey, mLauncher.interstitialKey, false);
		}
		
	}
	
	/**
	 * The analytics session spans onStart to onStop.
	 */
	@Override
    public void onStart() {
        super.onStart();
        Flurry.INSTANCE.startSession(this);
    }
   
	@Override
    public void onStop() {
        super.onStop();
        Flurry.INSTANCE.endSession(this);
    }

	/**
	 * With GPS on, the badge is hidden at zero or less and otherwise shows the count (4 shows
	 * "4"); with GPS off it always shows "X".
	 */
	public static void setupBadge(Activity context, boolean isGpsEnabled){
		L.p("setupBadge: for: " + context + ", isGpsEnabled: " + isGpsEnabled);
		TextView tv = (TextView)A.fromId(context, R.id.txtCount);
		if (isGpsEnabled){
			if (TriggerService.triggeredLocations <= 0){
				tv.setVisibility(View.GONE);
			}
			else{
				tv.setText(String.valueOf(TriggerService.triggeredLocations));
				tv.setVisibility(View.VISIBLE);
			}
		}
		else{ 
			tv.setText("X");
			tv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only NearbyItems events move the location, and only on the first fix or after the distance
	 * from the last fix exceeds 5. The badge is refreshed for every event type.
	 */
	@Override
	public void onGpsEvent(GpsEvent event) {
		switch (event.type){
			case NearbyItems:
				if (event.location != null){
					float d = DataUtils.distance(mLastLocation, event.location);
					if (mLastLocation == null || d > 5.0F){
						mLastLocation = event.location;
						
						if (mAdapter != null && mLastLocation != null){
				    		mAdapter.setUserLocation(event.location);
				    	}
					}
				}
				break;
			default:
				break;
		}
		setupBadge(this, event.gpsEnabled);
	} 
	
	/**
	 * Explains with a dialog why nothing opens when location is off or nothing has triggered;
	 * otherwise it refreshes the badge and opens the triggering map.
	 */
	public static void onBadgeClick(Activity context, DB.StateType state, String page){
		if (!TriggerService.isGpsEnabled(context)){
			DialogManager.showSimpleInfoDialog(context, context.getString(R.string.location_services_disabled), context.getString(R.string.location_sevices_disabled_explanation));
		}
		else if (TriggerService.triggeredLocations <= 0){
			DialogManager.showSimpleInfoDialog(context, context.getString(R.string.information), context.getString(R.string.no_nearby_locations_have_triggered_));
		}
		else{
	    	setupBadge(context, TriggerService.isGpsEnabled(context));
			ViewMap.showTriggering(context, state, page);
		}
	}

	/**
	 * Precedence: the launcher's sort type, then the single category's sort order, then a per-type
	 * default for typed, non-category lists. With no adapter, only icons change. A result that
	 * setAdapterSorting does not handle directly, such as RANDOM or GAME, comes back here and is
	 * applied through setSortingOptions. A single-category list without a category sort returns
	 * null.
	 */
	private BarzDB.SortType setDefaultSorting() {
		BarzDB.SortType ret = null;
		
		L.p("Launcher Sorting Type: " + mLauncher.sortType + " for " + mLauncher.singleType);
		
		if (mLauncher.sortType != null){
			if (mAdapter != null){
				switch(mLauncher.sortType){
				case AZ:
					mAdapter.setAz();
					 DataListHolder.setIconFromSortType(this, mHolder.sorter, BarzDB.SortType.AZ);
					break;
				case NEAREST:
					mAdapter.setNearest();
					DataListHolder.setIconFromSortType(this, mHolder.sorter, BarzDB.SortType.NEAREST);
					break;
				case DATE:
					mAdapter.setDate();
					DataListHolder.setIconFromSortType(this, mHolder.sorter, BarzDB.SortType.DATE);
					break;
				case RANDOM:
					mAdapter.setRandom();
					break;
				case MAP:
					setSortingOptions(this, BarzDB.SortType.MAP, mHolder, mAdapter, mMapState, null);
					break;
				case PASSPORT:
					mAdapter.setPassport();
					DataListHolder.setIconFromSortType(this, mHolder.sorter, BarzDB.SortType.PASSPORT);
					break;
				}
			}
			ret = mLauncher.sortType;
		}
		else{
			ret = mListInfo == null ? null : mListInfo.getSingleCategorySortType();
			
			if (ret == null){
				// Example: a DEAL list with no override and random_sort_deals false sorts by DATE;
				// with the override it is AZ.
				if (mLauncher.singleType != null && !mLauncher.singleCategory){
					switch (mLauncher.singleType){
						case DEAL:
							if (mOverrideSortingRule){
								ret = BarzDB.SortType.AZ;
							}
							else if (getResources().getBoolean(R.bool.random_sort_deals)){
								ret = BarzDB.SortType.RANDOM;
							}
							else{
								if (mAdapter != null){
									mAdapter.setDate();
								}
								DataListHolder.setIconFromSortType(this, mHolder.sorter, BarzDB.SortType.DATE);
								ret = BarzDB.SortType.DATE;
							}
							break;
						case FEATURE:
							if (mOverrideSortingRule){
								ret = BarzDB.SortType.AZ;
							}
							else if (getResources().getBoolean(R.bool.random_sort_features)){
								ret = BarzDB.SortType.RANDOM;
							}
							else{
								if (mAdapter != null){
									mAdapter.setAz();
								}
								DataListHolder.setIconFromSortType(this, mHolder.sorter, BarzDB.SortType.AZ);
								ret = BarzDB.SortType.AZ;
							}
							break;
						case EVENT:
							if (mOverrideSortingRule){
								ret = BarzDB.SortType.AZ;
							}
							else if (getResources().getBoolean(R.bool.random_sort_events)){
								ret = BarzDB.SortType.RANDOM;
							}
							else{
								if (mAdapter != null){
									mAdapter.setDate();
								}
								DataListHolder.setIconFromSortType(this, mHolder.sorter, BarzDB.SortType.DATE);
								ret = BarzDB.SortType.DATE;
							}
							break;
						case GAME:
							if (mOverrideSortingRule){
								ret = BarzDB.SortType.AZ;
							}
							else{
								if (mAdapter != null){
									mAdapter.setGame();
								}
								DataListHolder.setIconFromSortType(this, mHolder.sorter, BarzDB.SortType.GAME);
								ret = BarzDB.SortType.GAME;
							}
							break;
						case LOCATION:
							if (mOverrideSortingRule){
								ret = BarzDB.SortType.AZ;
							}
							else if (getResources().getBoolean(R.bool.random_sort_locations)){
								ret = BarzDB.SortType.RANDOM;
							}
							else{
								if (mAdapter != null){
									mAdapter.setNearest();
								}
								DataListHolder.setIconFromSortType(this, mHolder.sorter, BarzDB.SortType.NEAREST);
								ret = BarzDB.SortType.NEAREST;
							}
							break;
						case MANIFEST:
							if (mOverrideSortingRule){
								ret = BarzDB.SortType.AZ;
							}
							else if (getResources().getBoolean(R.bool.random_sort_manifests)){
								ret = BarzDB.SortType.RANDOM;
							}
							else{
								if (mAdapter != null){
									mAdapter.setAz();
								}
								DataListHolder.setIconFromSortType(this, mHolder.sorter, BarzDB.SortType.AZ);
								ret = BarzDB.SortType.AZ;
							}
							break;
						// Other types default to AZ without checking the override.
						default:
							if (mAdapter != null){
								mAdapter.setAz();
							}
							DataListHolder.setIconFromSortType(this, mHolder.sorter, BarzDB.SortType.AZ);
							ret = BarzDB.SortType.AZ;
							break;
					}
				}
			}
		}
		
		return ret;
	}
	
    /**
     * Maps the remembered sort onto the adapter and icon. Other values, including null, are
     * recomputed by setDefaultSorting and applied through setSortingOptions, which reads
     * mListInfo.category, so mListInfo must already be set.
     */
    private void setAdapterSorting(){
		L.p("Setting adapter sorting to: %s.", String.valueOf(mLastSortType));
		if (mAdapter != null){
			if (BarzDB.SortType.AZ == mLastSortType){
				mAdapter.setAz();
				DataListHolder.setIconFromSortType(this, mHolder.sorter, BarzDB.SortType.AZ);
			}
			else if (BarzDB.SortType.DATE == mLastSortType){
				mAdapter.setDate();
				DataListHolder.setIconFromSortType(this, mHolder.sorter, BarzDB.SortType.DATE);
			}
			else if (BarzDB.SortType.NEAREST == mLastSortType){
				mAdapter.setNearest();
				DataListHolder.setIconFromSortType(this, mHolder.sorter, BarzDB.SortType.NEAREST);
			}
			else if (BarzDB.SortType.PASSPORT == mLastSortType){
				mAdapter.setPassport();
				DataListHolder.setIconFromSortType(this, mHolder.sorter, BarzDB.SortType.PASSPORT);
			}
			else if (BarzDB.SortType.LINKS == mLastSortType){
	    		mAdapter.setLinks();
	    		DataListHolder.setIconFromSortType(this, mHolder.sorter, BarzDB.SortType.LINKS);	
	    	}
			else{
				mLastSortType = setDefaultSorting();
				if (mLastSortType != null){
					setSortingOptions(this, mLastSortType, mHolder, mAdapter, mMapState, mListInfo.category);
				}
			}
		}
	}
	
	/**
	 * Child 0 of the switcher is the list and child 1 the map; each helper switches only when
	 * needed, so repeat calls do nothing.
	 */
	private static void showList(DataListHolder holder){
		if (holder.switcher.getDisplayedChild() == 1){
			holder.switcher.showPrevious();
		}
	}
	
	private static void showMap(DataListHolder holder){
		L.p("Switching to next: " + holder.switcher.getDisplayedChild());
		if (holder.switcher.getDisplayedChild() == 0){
			holder.switcher.showNext();
		}
	}
	
	/**
	 * Static so other screens can reuse it. MAP forces a map rebuild from the adapter's current
	 * items; SUGGESTED orders by the given category. The icon updates for any non-null type once
	 * an adapter exists.
	 */
	public static void setSortingOptions(Context context, BarzDB.SortType type, DataListHolder holder, NodesAdapter adapter, MapState mapState, BarzDrupalNode category){
		if (type != null && adapter != null){
			switch (type){
	    	case DATE:
	    		showList(holder);
	    		adapter.setDate();
	    		break;
	    	case NEAREST:
	    		showList(holder);
	    		adapter.setNearest();
	    		break;
	    	case AZ:
	    		showList(holder);
	    		adapter.setAz();
	    		break;
	    	case RANDOM:
	    		showList(holder);
	    		adapter.setRandom();
	    		break;
	    	case MAP:
	    		setMap(mapState, adapter.getItems(), true);
	    		showMap(holder);
	    		break;
	    	case PASSPORT:
	    		showList(holder);
	    		adapter.setPassport();
	    		break;
	    	case GAME:
	    		showList(holder);
	    		adapter.setGame();
	    		break;
	    	case TYPE:
	    		showList(holder);
	    		adapter.setType();
	    		break;
	    	case SUGGESTED:
	    		showList(holder);
	    		adapter.setCategoryOrder(category);
	    		break;
	    	case LINKS:
	    		showList(holder);
	    		adapter.setLinks();
	    		break;
			}
			
			DataListHolder.setIconFromSortType(context, holder.sorter, type);
    	}
	}
	
	/**
	 * Nodes tagged "duplicate" by setMap open a list launched with that node's nid and type
	 * instead of its details.
	 */
	public static void onMapNodeClick(Context context, BarzDrupalNode node){
		if (context != null && node != null){
			boolean repeatingHint = node.hasTag("duplicate") 
				&& node.getTag("duplicate", Boolean.class);
			
			if (repeatingHint){
				NodesList.Launcher.prepare()
					.setIds(String.valueOf(node.getNid()))
					.setDataType(node.getType())
					.launch(context);
			}
			else{
				ViewNodeDetails.Launcher.prepare()
					.setNodeId(node.getNid())
					.launch(context);
			}
		}
	}

	@Override
	public void onMapItemClicked(PlaceOverlay item) {
		BarzDrupalNode place = BarzDrupalNode.fromPlace(item.place);
		onMapNodeClick(this, place);
	}

	/**
	 * Plays only the first video.
	 */
	@Override
	public void onRequestVideoPlay(Interfaces.BarzPlace item) {
		if (item != null && item.hasVideos()){
			PlayVideo.playVideo(this, item.getVideos().get(0).videoUrl, mMapState.state, PageInfo.linkFromPlace(item));
		}
	}

	/**
	 * Stored so a new adapter built without a reload, as in the triggered-places view, gets this
	 * sort again.
	 */
	@Override
	public void onSortingSelected(BarzDB.SortType type) {
		mLastSortType = type;
		L.p("Sorting by " + type);
		setSortingOptions(this, type, mHolder, mAdapter, mMapState, mListInfo.category);
	}

	/**
	 * Before the adapter exists fixes are dropped, and mLastLocation is not updated; a null fix
	 * re-sends the previous location.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (mAdapter != null){
			if (location != null){
				mLastLocation = location;
			}
			mAdapter.setUserLocation(mLastLocation);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	/**
	 * Called when the service finishes a job, here the refresh request; it reloads for any
	 * whatJob, without the busy dialog, and re-enables the refresh button.
	 */
	@Override
	public void onJobDone(int whatJob, Object result) {
		getDataSilently();
		if (mHolder != null && mHolder.refresh != null){
			mHolder.refresh.setEnabled(true);
		}
	}

	/**
	 * Lets the adapter ask whether a node is triggering; false when there is no daemon.
	 */
	@Override
	public boolean isTriggering(BarzDrupalNode node) {
		return mTriggerDaemon == null ? false : mTriggerDaemon.isTriggering(node);
	}
}
