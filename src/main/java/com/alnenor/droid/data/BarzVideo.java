/*
 * A plain holder for one video's URL. BarzDrupalNode fills it field by field from the entries of a
 * node's videos array.
 */
package com.alnenor.droid.data;

public class BarzVideo {
	public String videoUrl;
}
