// Stand-in for the ad service's AdRequest (com.google.android.gms.ads): what an ad load asks for.
package com.google.android.gms.ads;

import android.location.Location;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {
	public static final int ERROR_CODE_NO_FILL = 3;

	final Location mLocation;
	final List<AdMobExtras> mExtras;

	private AdRequest(Builder builder) {
		mLocation = builder.mLocation;
		mExtras = builder.mExtras;
	}

	public static final class Builder {
		private Location mLocation;
		private final List<AdMobExtras> mExtras = new ArrayList<>();

		public Builder setLocation(Location location) {
			mLocation = location;
			return this;
		}

		public Builder addNetworkExtras(AdMobExtras extras) {
			mExtras.add(extras);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
