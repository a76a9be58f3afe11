/*
 * Shows an image either from a local file path, decoded at once, or from an http or https URL
 * fetched with RestStatic.get on a background thread and applied on the main thread.
 */
package com.alnenor.droid.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alnenor.droid.data.DB;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.L;

import java.io.IOException;
import java.util.Locale;

// An ImageView showing an image from a file path or, loaded in the background, an http(s) URL.
public class RemoteImage extends ImageView {

	// The last path asked for: a late download of an older one is dropped.
	private String mPath;

	public RemoteImage(Context context) {
		super(context);
	}

	public RemoteImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBitmapUrl(DB.StateType state, final String path) {
		// A null or empty path is ignored and leaves both the current image and mPath unchanged.
		if (path == null || path.isEmpty()) {
			return;
		}
		mPath = path;
		String lower = path.toLowerCase(Locale.ENGLISH);
		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			final Handler main = new Handler(Looper.getMainLooper());
			new Thread(() -> {
				final Bitmap bitmap = download(path);
				main.post(() -> {
					// Only the latest request may set the image: if setBitmapUrl was called again
					// with another path in the meantime, this result is dropped, and a failed
					// download leaves the old image in place.
					if (bitmap != null && path.equals(mPath)) {
						setImageBitmap(bitmap);
					}
				});
			}).start();
		}
		else {
			// A local file is decoded on the calling thread, and the call replaces any image still
			// loading, because mPath has already moved on.
			setImageBitmap(BitmapFactory.decodeFile(path));
		}
	}

	private static Bitmap download(String url) {
		try {
			byte[] bytes = RestStatic.get(url);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		catch (IOException e) {
			L.p("RemoteImage: cannot load %s: %s", url, e);
			return null;
		}
	}
}
