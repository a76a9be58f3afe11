/*
 * Static helpers for strings, locations, GeoPoints and HTML. filterForZoomSpan reads
 * TriggerService's last known location and builds a GeoBounds box around it. It then keeps each
 * node that falls inside the box.
 */
package com.alnenor.droid.data;

import android.location.Location;

import com.alnenor.droid.service.TriggerService;
import com.alnenor.droid.util.J;
import com.google.android.maps.GeoPoint;

import java.util.List;

public final class DataUtils {

	/**
	 * True for null and for "" only; a string of spaces counts as not empty.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Same result as isNotEmpty; both negate isEmpty.
	 */
	public static boolean notEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * @return the distance in metres, 0 when either location is null
	 */
	public static float distance(Location a, Location b) {
		// A null on either side gives 0, which is also the result for two equal locations, so
		// callers cannot tell the two cases apart.
		return a == null || b == null ? 0 : a.distanceTo(b);
	}

	public static GeoPoint toPoint(Location location) {
		// Degrees times 1E6, truncated toward zero: -0.12781 becomes -127810. A null location
		// throws.
		return new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
	}

	/**
	 * @return a whole HTML page with the text as its body, in that style
	 */
	public static String toHTML(String text, String align, String color, String bgColor) {
		// The align, color and bgColor values go into the style attribute as given, so they must
		// already be valid CSS. A null text gives an empty body.
		return "<html><head><meta charset=\"utf-8\"></head><body style=\"text-align:" + align + ";color:" + color
				+ ";background-color:" + bgColor + "\">" + (text == null ? "" : text) + "</body></html>";
	}

	/**
	 * Keeps the nodes within ±span degrees of the last known location, all of them when there is
	 * none.
	 */
	public static List<BarzDrupalNode> filterForZoomSpan(String span, List<BarzDrupalNode> nodes) {
		// With no fix the caller's own list comes back, not a copy.
		Location last = TriggerService.getLastKnownLocation();
		if (last == null) {
			return nodes;
		}
		// The span must parse as a double: Double.parseDouble throws NumberFormatException on
		// other text and NullPointerException on null.
		double s = Double.parseDouble(span);
		GeoBounds bounds = new GeoBounds();
		// The box is lat+s/lon−s at NW and lat−s/lon+s at SE. With a fix at 10, 20 and span "0.5",
		// nodes from 9.5 to 10.5 latitude and 19.5 to 20.5 longitude are kept, edges included.
		bounds.setBounds(new GeoPoint((int) ((last.getLatitude() + s) * 1E6), (int) ((last.getLongitude() - s) * 1E6)),
				new GeoPoint((int) ((last.getLatitude() - s) * 1E6), (int) ((last.getLongitude() + s) * 1E6)));
		List<BarzDrupalNode> within = J.newArrayList();
		for (BarzDrupalNode node : nodes) {
			if (bounds.isInBounds(new GeoPoint((int) (node.getLat() * 1E6), (int) (node.getLon() * 1E6)))) {
				within.add(node);
			}
		}
		return within;
	}
}
