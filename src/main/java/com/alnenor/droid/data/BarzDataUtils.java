/*
 * A time-window test on a node in which both bounds are inclusive, so a now equal to the start or
 * the end counts as ongoing.
 */
package com.alnenor.droid.data;

public final class BarzDataUtils {

	/**
	 * @return true when the node has started and not yet ended (an end of 0 never ends)
	 */
	public static boolean isOngoing(BarzDrupalNode node, long now) {
		return node.getStart() <= now && (node.getEnd() == 0 || now <= node.getEnd());
	}
}
