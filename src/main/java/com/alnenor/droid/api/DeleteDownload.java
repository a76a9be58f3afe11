/*
 * A Thread whose run removes one package folder depth-first and then reports the result through
 * the Handler. The result is therefore delivered on the handler's thread, not the worker thread.
 */
package com.alnenor.droid.api;

import java.io.File;

import android.os.Handler;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.rest.RestStatic;

// Deletes files/packages/<packageId>, then sends the handler one message, obj = Boolean success.
public class DeleteDownload extends Thread {

	private final Handler mHandler;
	private final long mPackageId;

	public DeleteDownload(Handler handler, RestStatic.BarzDataType type, String url, long packageId, String tags) {
		mHandler = handler;
		mPackageId = packageId;
	}

	@Override
	public void run() {
		File dir = new File(BarzApp.INSTANCE.getFilesDir(), "packages/" + mPackageId);
		delete(dir);
		// Success means the folder is gone afterwards, so a package that was never downloaded also
		// reports true.
		mHandler.sendMessage(mHandler.obtainMessage(0, Boolean.valueOf(!dir.exists())));
	}

	private static void delete(File file) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
