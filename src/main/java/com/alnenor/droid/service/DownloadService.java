/*
 * A service with no binding whose only entry point is stopDownload, which asks Android to stop any
 * running instance; onBind returning null means no client can bind to it.
 */
package com.alnenor.droid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

// Downloads are not rebuilt: the service only exists so that a running download can be stopped.
public class DownloadService extends Service {

	public static void stopDownload(Context context) {
		context.stopService(new Intent(context, DownloadService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
