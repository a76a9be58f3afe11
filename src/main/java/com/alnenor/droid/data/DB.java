/*
 * Holds StateType, the kind of source a set of data comes from.
 */
package com.alnenor.droid.data;

public final class DB {

	public enum StateType {
		/** The data bundled with the app */
		DUMP,
		/** A downloaded package */
		DOWNLOAD
	}
}
