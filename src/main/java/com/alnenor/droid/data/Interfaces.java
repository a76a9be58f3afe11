/*
 * Groups the shared interfaces of the data layer.
 */
package com.alnenor.droid.data;

import android.location.Location;
import android.os.Parcelable;

import java.util.List;

public final class Interfaces {

	/**
	 * A place that lists and maps show.
	 */
	public interface BarzPlace extends Parcelable {
		long getId();

		String getName();

		double getLat();

		double getLon();

		boolean hasLocation();

		String getEmail();

		String getPhoneNumber();

		String getDetailsUrl();

		/**
		 * @return HTML
		 */
		String getDescription();

		boolean hasVideos();

		List<BarzVideo> getVideos();

		/**
		 * @return true when the location lies within the place's trigger radius
		 */
		boolean triggersAt(Location location);
	}
}
