/*
 * Starts and stops TriggerService by explicit intent; starting it while it is already running does
 * not create a second instance.
 */
package com.alnenor.droid.service;

import android.content.Context;
import android.content.Intent;

public enum ServiceHelper {
	INSTANCE;

	public void startTriggering(Context context) {
		context.startService(new Intent(context, TriggerService.class));
	}

	public void stopTriggering(Context context) {
		context.stopService(new Intent(context, TriggerService.class));
	}
}
