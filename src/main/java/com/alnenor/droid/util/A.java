/*
 * Small static helpers for activities and views. Every helper that launches an intent goes through
 * startActivity, so a Service or Application context gets the new-task flag it needs.
 * handleHtmlLink routes a link by its scheme to the app's own screens, to an email or to a browser
 * view.
 */
package com.alnenor.droid.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alnenor.droid.data.PageInfo;

/**
 * Static helpers for Activities and Views.
 */
public final class A {

	public static View fromId(Activity activity, int id) {
		return activity.findViewById(id);
	}

	public static View fromId(View view, int id) {
		return view.findViewById(id);
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A missing connectivity service and no active network both count as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Starts the intent, as a new task when the context is not an Activity.
	 */
	public static void startActivity(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			// Without this flag, starting an activity from a context that is not an Activity
			// throws on Android.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void sendEmail(Context context, String to, String subject, String body) {
		// A null recipient gives a bare mailto: URI, leaving the address empty for the user to
		// fill in.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (to == null ? "" : to)));
		if (subject != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (body != null) {
			intent.putExtra(Intent.EXTRA_TEXT, body);
		}
		startActivity(context, intent);
	}

	public static void viewURL(Context context, String url, boolean inApp) {
		startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * barz:// links open their screen, mailto: an email, anything else the browser.
	 * 
	 * @return true when something was started
	 */
	public static boolean handleHtmlLink(Context context, String url, boolean inApp) {
		if (url == null) {
			return false;
		}
		if (url.startsWith("barz://")) {
			return PageInfo.parseAndStartLink(context, null, url);
		}
		if (url.startsWith("mailto:")) {
			// The text after mailto: becomes the recipient, e.g. mailto:x@y gives to = x@y; any
			// query part stays in that string.
			sendEmail(context, url.substring("mailto:".length()), null, null);
		} else {
			viewURL(context, url, inApp);
		}
		return true;
	}

	public static void hideKeyboardOnEnter(final EditText editText) {
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});
	}

	public static void setOnClickListeners(View.OnClickListener listener, View... views) {
		for (View v : views) {
			// null views are skipped, so views that a layout may lack can be passed directly.
			if (v != null) {
				v.setOnClickListener(listener);
			}
		}
	}
}
