/*
 * Holds only the SortType enum, which names the orders a node list can take.
 */
package com.alnenor.droid.data;

public final class BarzDB {

	public enum SortType {
		AZ, NEAREST, DATE, RANDOM, MAP, PASSPORT, GAME, TYPE, SUGGESTED, LINKS
	}
}
