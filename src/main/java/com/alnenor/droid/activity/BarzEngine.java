package com.alnenor.droid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.alnenor.droid.R;
import com.alnenor.droid.api.DeleteDownload;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.data.PageInfo;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.service.DownloadService;
import com.alnenor.droid.service.TriggerService;
import com.alnenor.droid.ui.RemoteImage;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;

/**
 * Static methods used across the board in Activities, Adapters,....Everywhere!
 * 
 */
public final class BarzEngine {

	/**
	 * 
	 * Main function used to send emails, shared across all activities that may show BarzPlaces
	 * 
	 * @param context The context
	 * @param place The place
	 */
	public static void sendEmail(final Context context, final Interfaces.BarzPlace place) {
		A.sendEmail(context, place.getEmail(), null, null);
	}

	/**
	 * 
	 * Open details view of the BarzPlace in the Browser 
	 * 
	 * @param context The context
	 * @param place The place
	 * 
	 */
	public static void viewURL(final Context context, final Interfaces.BarzPlace place) {
		A.viewURL(context, place.getDetailsUrl(), false);
	}

	/**
	 * 
	 * Call the BarzPlace
	 * 
	 * @param context The context
	 * @param place The place
	 * 
	 */
	public static void callNumber(final Context context, final Interfaces.BarzPlace place) {
		callNumber(context, place.getPhoneNumber());
	}

	/**
	 * 
	 * Call the String number, after showing the confirmation Dialog
	 * 
	 * @param context The context
	 * @param number The number
	 * 
	 */
	public static void callNumber(final Context context, final String number) {
		// Nothing happens unless DataUtils.notEmpty accepts the number. Even then the call only
		// goes through the confirmation dialog.
		if (DataUtils.notEmpty(number)) {
			DialogManager.showCallConfirmationDialog(context, number);
		}
	}
	
	public static void navigate(
			final Context context,
			final String title,
			final DB.StateType state,
			final String text){
	}

	/**
	 * 
	 * Ask whether to show the BarzPlace on the internal map or to route to it
	 * in the external map application.
	 * 
	 * @param context The context
	 * @param location The place
	 * @param state The state
	 * @param intro The introduction
	 */
	public static void navigate(
			final Context context,
			final Interfaces.BarzPlace location,
			final DB.StateType state,
			final String intro) {

		// Any missing argument makes this return silently, with no dialog shown.
		if (context == null || state == null || location == null) {
			return;
		}
		
		// The link is computed once, before the dialog, and sent as the analytics parameter when
		// the map is shown.
		final String link = PageInfo.linkFromPlace(location);
		// Item order matters here: onClick treats index 0 as "show on the internal map" and any
		// other index as "route externally".
		CharSequence[] items = {
				context.getString(R.string.view_place_show),
				context.getString(R.string.view_place_route) };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.view_place_dialog_message));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					dialog.dismiss();					
					Flurry.INSTANCE
							.newEvent(Flurry.FlurryEvent.barz_map_show)
							.setParam("object", link)
							.fire();
					
					// Both map implementations get the same arguments and always the SINGLE map
					// type.
					if (BarzSettings.INSTANCE.usesV2Maps()) {
						ViewMap2.show(
								context,
								state,
								ViewMap.MapType.SINGLE,
								location,
								intro);
					} else {
						ViewMap.show(
								context,
								state,
								ViewMap.MapType.SINGLE,
								location,
								intro);
					}
				} else {
					// A last known location can still be null with GPS enabled. navigateExternal
					// answers that case with its own no-fix dialog.
					if (TriggerService.isGpsEnabled(context)) {
						navigateExternal(
								context,
								TriggerService.getLastKnownLocation(), 
								location
						);
					} else {
						DialogManager.showSimpleInfoDialog(context, 
							context.getString(R.string.location_services_disabled), 
							context.getString(R.string.location_sevices_disabled_explanation));
					}	
				}
			}
		});

		builder.setNegativeButton(
				R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * 
	 * Navigate to this BarzPlace in the Google-Maps application. Show error if
	 * last Location is null or invalid.
	 * 
	 * @param context The context
	 * @param last The last Location
	 * @param place The place to navigate to
	 * 
	 */
	public static void navigateExternal(
			final Context context,
			final Location last,
			final Interfaces.BarzPlace place) {

		// A null place or one without a location is ignored without any message.
		if (place != null && place.hasLocation()) {
			navigateExternal(context, last, PageInfo.linkFromPlace(place),
					place.getLat(), place.getLon());
		}
	}

	/**
	 * 
	 * Navigate to this lat/lon in the Google-Maps application. Show error if
	 * last Location is null or invalid.
	 * 
	 * @param context The context
	 * @param last The last Location
	 * @param title The title of the location to navigate to
	 * @param lat The latitude
	 * @param lon The longitude
	 * 
	 */
	public static void navigateExternal(
			final Context context,
			final Location last, 
			final String title, 
			final double lat, 
			final double lon) {

		// Routing needs a start point, so a missing fix shows an info dialog instead of opening
		// the map.
		if (last == null) {
			DialogManager.showSimpleInfoDialog(context, null,
					context.getString(R.string.no_gps_fix));

		} else {
			// The route event is only recorded when the intent is actually started.
			if (context != null) {
				Flurry.INSTANCE
						.newEvent(Flurry.FlurryEvent.barz_map_route)
						.setParam("object", title)
						.fire();

				// The doubles are concatenated with locale-independent formatting. For example,
				// start 52.5/13.4 and target 48.1/11.6 give "saddr=52.5,13.4&daddr=48.1,11.6".
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://maps.google.com/maps?saddr=" + last.getLatitude() + "," + last.getLongitude() + "&daddr=" + lat + "," + lon)));
			}
		}
	}

	/**
	 * 
	 * @param context The context
	 * @param onDone Runnable to be run when downloadService has stopped
	 */
	public static void stopDownload(final Context context, final Runnable onDone) {

		// This runs only when the user confirms the dialog.
		Runnable stopDownload = new Runnable() {

			public void run() {
				DownloadService.stopDownload(context);
				if (onDone != null) {
					// onDone is not tied to a real stop signal. It runs 800 ms after the stop
					// request on the looper of the thread running this.
					new Handler().postDelayed(onDone, 800);
				}
			}
		};

		DialogManager.showSimpleOkCancelDialog(context,
				context.getString(R.string.stop_label),
				context.getString(R.string.stop_download_question), stopDownload);

	}

	/**
	 * 
	 * @param type The type
	 * @param context The context
	 * @param handler The callback Handler
	 * @param tags The Tags
	 * @param url The URL
	 */
	public static void deleteDownload(final RestStatic.BarzDataType type, final Context context, final Handler handler, final String url,
			final long defaultVal, final String tags) {
		// This overload always asks for confirmation first.
		deleteDownload(type, context, handler, url, defaultVal, tags, true);
	}
	
	/**
	 * 
	 * @param type The type
	 * @param context The context
	 * @param handler The callback Handler
	 * @param tags The Tags
	 * @param url The URL
	 * @param ask If true, ask before actually deleting
	 */
	public static void deleteDownload(
			final RestStatic.BarzDataType type,
			final Context context,
			final Handler handler,
			final String url,
			final long defaultVal,
			final String tags,
			final boolean ask) {

		Runnable deleteDownload = new Runnable() {

			public void run() {
				deleteDownloadSync(type, context, handler, url, defaultVal, tags);
			}
		};

		if (ask) {
			DialogManager.showSimpleOkCancelDialog(context,
					context.getString(R.string.delete_label),
					context.getString(R.string.delete_question), deleteDownload);
		} else {
			// Without asking, the deletion starts at once on the calling thread.
			deleteDownload.run();
		}
		
	}
	
	/**
	 * 
	 * @param type The type
	 * @param context The context
	 * @param handler The callback handler
	 * @param tags The tags
	 * @param url The url
	 */
	public static void deleteDownloadSync(
			final RestStatic.BarzDataType type, 
			final Context context, 
			final Handler handler, 
			final String url, 
			final long defaultVal,
			final String tags) {

		// The busy dialog is shown before the DeleteDownload thread starts. This method returns
		// right away, and results go to handler.
		DialogManager.showSimpleBusyDialog(context, context.getString(R.string.delete_label),
				context.getString(R.string.deleting_download_msg), false);

		new DeleteDownload(handler, type, url, defaultVal, tags).start();		
	}
	
	
	/**
	 * 
	 * @param item The menu item
	 * @param context The context
	 * @return true if this menu item click has been handled
	 */
	public static boolean handledCommonMenu(MenuItem item, Context context) {
		// Unknown item ids return false so the caller can continue its own menu handling.
		boolean handled = true;
		if (item.getItemId() == R.id.menu_item_common_kill) {
			BarzApp.INSTANCE.closeApp(context);
			
			
		} else if (item.getItemId() == R.id.menu_item_common_settings) {
			Settings.start(context);

		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * @param activity The Activity to check for connectivity
	 * @param finish If true, finish the Activity when there is no connectivity
	 * @param state The State to check
	 * @return True If the Activity has no Internet-connectivity (used to show info to the user)
	 */
	public static boolean checkForConnectivity(Activity activity, boolean finish, final DB.StateType state) {
		boolean show = false;
		// The DOWNLOAD state never shows the toast or finishes the Activity. The check only
		// applies to other states.
		if (state != DB.StateType.DOWNLOAD) {
			if (!A.isOnline(activity)) {
				Toast.makeText(activity, R.string.no_connectivity,
						Toast.LENGTH_LONG).show();
				if (finish){
					activity.finish();
				}
				
				show = true;
			}
		}
		return show;
	}

	public static void setDescription(WebView view, Interfaces.BarzPlace place) {
		// Integer.MIN_VALUE means "no colour given" and selects the default #f2f2f2.
		setDescription(view, place, Integer.MIN_VALUE);
	}
	
	/**
	 * 
	 * @param view The WebView to set the description for
	 * @param place The place which contains the description
	 * @param backColor The background color
	 */
	public static void setDescription(WebView view, Interfaces.BarzPlace place, int backColor) {
		loadTextIntoWebView(view, place.getDescription(), backColor);
	}	
	
	/**
	 * 
	 * @param webView The Webview to set the html in
	 * @param text The text
	 * @param backColor The background color
	 */
	public static void loadTextIntoWebView(WebView webView, final String text, final int backColor) {
		String col = "#f2f2f2";
		if (backColor != Integer.MIN_VALUE) {
			// Alpha is dropped and the value is padded to six hex digits. For example, 0xFF336699
			// becomes "#336699" and 0xFF0000FF becomes "#0000FF".
			col = String.format("#%06X", (0xFFFFFF & backColor));
		}
		L.p("Getting color: " + backColor + ". " + col);
		final String description = DataUtils.toHTML(text, "left", "black", col);
		webView.loadDataWithBaseURL(null, description, "text/html", "utf-8", "about:blank");
	}
	
	public static void handleGenericItemClick(){
	}
	
	public static WebView getDescriptionWebView(String text) {
		return getDescriptionWebView(text, Integer.MIN_VALUE);
	}
	
	public static WebView getDescriptionWebView(String description, int backColor) {

		// The view is built on the application object rather than an Activity. A background colour
		// of 0 makes it transparent.
		final WebView webView = new WebView(BarzApp.INSTANCE);
		webView.setBackgroundColor(0);
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link click is passed to A.handleHtmlLink, and its return value decides
				// whether the WebView loads the URL itself.
				return A.handleHtmlLink(BarzApp.INSTANCE, url, false);
			}
		});

		loadTextIntoWebView(webView, description, backColor);

		return webView;
	}

	/**
	 * A SimpleHeader widget
	 */
	public static final class SimpleHeaderWidget {
		public View view;
		public RemoteImage remoteImage;
	}
	
	/**
	 * 
	 * @param context The context
	 * @param text The text
	 * @param imagePath The imagePath
	 * @return A (SimpleImageTitle) Header Widget
	 */
	public static SimpleHeaderWidget getSimpleImageTitleHeader(Context context, String text, String imagePath) {
		final View view = View.inflate(context, R.layout.simple_image_title_header, null);

		final RemoteImage remoteImage = (RemoteImage) A.fromId(view, R.id.remoteImage);
		final TextView textView = (TextView) A.fromId(view, R.id.textView);

		// The image is always requested with the DUMP state, whatever the caller's state.
		remoteImage.setBitmapUrl(DB.StateType.DUMP, imagePath);			
		textView.setText(text);

		final SimpleHeaderWidget widget = new SimpleHeaderWidget();
		widget.view = view;
		widget.remoteImage = remoteImage;

		return widget;				
	}
}
