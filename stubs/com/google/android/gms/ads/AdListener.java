// Stand-in for the ad service's AdListener (com.google.android.gms.ads): callbacks of an ad load.
package com.google.android.gms.ads;

public class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
