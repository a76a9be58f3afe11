// Stand-in for the ad service's AdMobExtras (com.google.android.gms.ads.mediation.admob): extra request parameters.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {
	private final Bundle mExtras;

	public AdMobExtras(Bundle extras) {
		mExtras = extras;
	}
}
