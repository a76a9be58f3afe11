/*
 * Shows dialogs while remembering them per Context, so hideDialogs can later dismiss every dialog
 * still open for that Context. Every public show method builds its dialog and passes it to show.
 * show registers the dialog, installs a dismiss listener that unregisters it, and then displays
 * it.
 */
package com.alnenor.droid.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alnenor.droid.R;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class DialogManager {

	// The dialogs shown and not yet dismissed, per Context (main thread only).
	private static final Map<Context, List<Dialog>> mDialogs = new WeakHashMap<Context, List<Dialog>>();

	private DialogManager() {
	}

	private static void show(final Context context, final Dialog dialog) {
		List<Dialog> list = mDialogs.get(context);
		if (list == null) {
			list = J.newArrayList();
			mDialogs.put(context, list);
		}
		list.add(dialog);
		// This replaces any dismiss listener set earlier on the dialog. It removes the Context's
		// entry once the last dialog goes, so the map keeps no empty lists.
		dialog.setOnDismissListener(d -> {
			List<Dialog> shown = mDialogs.get(context);
			if (shown != null) {
				shown.remove(dialog);
				if (shown.isEmpty()) {
					mDialogs.remove(context);
				}
			}
		});
		dialog.show();
	}

	public static void showSimpleInfoDialog(Context context, String title, String msg) {
		show(context, new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).create());
	}

	public static void showSimpleOkCancelDialog(Context context, String title, String msg, final Runnable onOk) {
		show(context, new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, (d, which) -> {
					if (onOk != null) {
						onOk.run();
					}
				})
				.setNegativeButton(android.R.string.cancel, null).create());
	}

	public static void showSimpleBusyDialog(Context context, String title, String msg, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(msg);
		// Shows a spinner with no progress value. A non-cancelable one stays until code dismisses
		// it, for example through hideDialogs.
		dialog.setIndeterminate(true);
		dialog.setCancelable(cancelable);
		show(context, dialog);
	}

	/**
	 * This overload is cancelable by default.
	 */
	public static void showSimpleBusyDialog(Context context, int title, int msg) {
		showSimpleBusyDialog(context, title, msg, true);
	}

	public static void showSimpleBusyDialog(Context context, int title, int msg, boolean cancelable) {
		// The int arguments are resolved as string resources first; an int that is not a string
		// resource throws Resources.NotFoundException.
		showSimpleBusyDialog(context, context.getString(title), context.getString(msg), cancelable);
	}

	public static void showCallConfirmationDialog(final Context context, final String number) {
		// call_question is formatted with the number. OK opens the dialer with tel:number filled
		// in, since ACTION_DIAL places no call by itself.
		show(context, new AlertDialog.Builder(context).setMessage(context.getString(R.string.call_question, number))
				.setPositiveButton(android.R.string.ok, (d, which) ->
						A.startActivity(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number))))
				.setNegativeButton(android.R.string.cancel, null).create());
	}

	public static void hideDialogs(Context context) {
		// The entry is removed before dismissing, so the dismiss listeners then find no list and
		// do nothing. As a result, the loop never walks a list that is being edited.
		List<Dialog> list = mDialogs.remove(context);
		if (list != null) {
			for (Dialog dialog : list) {
				// Skips dialogs that are no longer showing.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}
	}
}
