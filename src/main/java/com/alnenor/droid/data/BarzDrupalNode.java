/*
 * Wraps one JSONObject and reads every property from it on demand. Nothing is cached, and missing
 * keys fall back to 0, an empty string or null. A node is identified by its nid: equals and
 * hashCode use it, and the Parcelable form is the JSON text alone. A separate in-memory tag map
 * carries runtime values that are neither written to the JSON nor parceled.
 */
package com.alnenor.droid.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.J;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * One node of the app's data, built from and written to its JSON object.
 */
public class BarzDrupalNode implements Interfaces.BarzPlace {

	private static final long DAY = 24 * 60 * 60 * 1000L;

	/**
	 * Held as given, not copied. toJson returns this same object, so any change made through it
	 * shows in every getter.
	 */
	private final JSONObject mJson;
	/**
	 * Runtime tags, not stored
	 */
	private final Map<String, Object> mTags = J.newHashMap();

	public BarzDrupalNode(JSONObject json) {
		mJson = json;
	}

	/**
	 * getJSONObject throws JSONException when an element is not an object, so one bad entry fails
	 * the whole array.
	 */
	public static List<BarzDrupalNode> fromJsonArray(String json) throws JSONException {
		JSONArray arr = new JSONArray(json);
		List<BarzDrupalNode> nodes = J.newArrayList();
		for (int i = 0; i < arr.length(); i++) {
			nodes.add(new BarzDrupalNode(arr.getJSONObject(i)));
		}
		return nodes;
	}

	public static BarzDrupalNode fromPlace(Interfaces.BarzPlace place) {
		// Returns null for any other implementation of BarzPlace.
		return place instanceof BarzDrupalNode ? (BarzDrupalNode) place : null;
	}

	public JSONObject toJson() {
		return mJson;
	}

	@Override
	public long getId() {
		// optLong gives 0 when nid is missing or not numeric, so all such nodes share nid 0 and
		// are equal to each other.
		return mJson.optLong("nid");
	}

	public long getNid() {
		return getId();
	}

	@Override
	public String getName() {
		return mJson.optString("title");
	}

	public String getTitle() {
		return getName();
	}

	public RestStatic.BarzDataType getType() {
		// A missing type reads as ASSET. valueOf is case-sensitive and throws
		// IllegalArgumentException for a name that is not a BarzDataType constant.
		return RestStatic.BarzDataType.valueOf(mJson.optString("type", "ASSET"));
	}

	public List<String> getTags() {
		List<String> tags = J.newArrayList();
		JSONArray arr = mJson.optJSONArray("tags");
		for (int i = 0; arr != null && i < arr.length(); i++) {
			tags.add(arr.optString(i));
		}
		return tags;
	}

	public long getCategoryId() {
		return mJson.optLong("category_id");
	}

	public long getStart() {
		return mJson.optLong("start");
	}

	public long getEnd() {
		return mJson.optLong("end");
	}

	public String getUrl() {
		// Returns null, not an empty string, when url is absent.
		return mJson.optString("url", null);
	}

	@Override
	public double getLat() {
		return mJson.optDouble("lat", 0);
	}

	@Override
	public double getLon() {
		return mJson.optDouble("lon", 0);
	}

	@Override
	public boolean hasLocation() {
		// Only exactly 0,0 counts as no location; for example, lat 0 with lon 12.5 is still
		// located.
		return getLat() != 0 || getLon() != 0;
	}

	@Override
	public String getEmail() {
		return mJson.optString("email", null);
	}

	@Override
	public String getPhoneNumber() {
		return mJson.optString("phone", null);
	}

	@Override
	public String getDetailsUrl() {
		return getUrl();
	}

	@Override
	public String getDescription() {
		return mJson.optString("description");
	}

	@Override
	public boolean hasVideos() {
		return !getVideos().isEmpty();
	}

	@Override
	public List<BarzVideo> getVideos() {
		List<BarzVideo> videos = J.newArrayList();
		JSONArray arr = mJson.optJSONArray("videos");
		for (int i = 0; arr != null && i < arr.length(); i++) {
			BarzVideo video = new BarzVideo();
			// Each array entry is taken as one URL string. The list is rebuilt on every call, so
			// hasVideos parses the array as well.
			video.videoUrl = arr.optString(i);
			videos.add(video);
		}
		return videos;
	}

	@Override
	public boolean triggersAt(Location location) {
		if (location == null || !hasLocation()) {
			return false;
		}
		float[] distance = new float[1];
		// distanceBetween writes the distance in metres into distance[0].
		Location.distanceBetween(getLat(), getLon(), location.getLatitude(), location.getLongitude(), distance);
		// The radius is in metres and the bound is inclusive. A missing radius reads as 0, so such
		// a node triggers only at zero distance.
		return distance[0] <= mJson.optDouble("radius", 0);
	}

	/**
	 * @return true when the node has a start time
	 */
	public boolean isOccurable() {
		return getStart() > 0;
	}

	/**
	 * @return true when the node starts within the next 24 hours
	 */
	public boolean willBeOngoingSoon() {
		long now = System.currentTimeMillis();
		// Start times are milliseconds, like currentTimeMillis. A start exactly 86,400,000 ms
		// ahead still counts, but one millisecond more does not.
		return isOccurable() && getStart() > now && getStart() - now <= DAY;
	}

	public boolean isOngoingGame() {
		// Requires type GAME, a positive start, and now inside the window as judged by
		// BarzDataUtils.isOngoing.
		return getType() == RestStatic.BarzDataType.GAME && isOccurable()
				&& BarzDataUtils.isOngoing(this, System.currentTimeMillis());
	}

	public void setTag(String key, Object value) {
		mTags.put(key, value);
	}

	public boolean hasTag(String key) {
		return mTags.containsKey(key);
	}

	public <T> T getTag(String key, Class<T> type) {
		// A missing key gives null. Class.cast throws ClassCastException when the stored value has
		// another type.
		return type.cast(mTags.get(key));
	}

	/**
	 * @return a category's own sort order, or null when it has none
	 */
	public BarzDB.SortType getSortOrder() {
		String order = mJson.optString("sort_order");
		for (BarzDB.SortType type : BarzDB.SortType.values()) {
			// Matches case-insensitively, so "az" and "AZ" both give AZ. An absent key reads as an
			// empty string and matches no constant.
			if (type.name().equalsIgnoreCase(order)) {
				return type;
			}
		}
		return null;
	}

	public String getSortOrderWithHint() {
		// Meant for logging; an absent value prints as null (sort_order "").
		return getSortOrder() + " (sort_order \"" + mJson.optString("sort_order") + "\")";
	}

	public boolean shouldIncludeSuggestedOption() {
		return mJson.optBoolean("include_suggested");
	}

	/**
	 * @return a category's own order of nids
	 */
	public List<Long> getOrder() {
		List<Long> order = J.newArrayList();
		JSONArray arr = mJson.optJSONArray("order");
		for (int i = 0; arr != null && i < arr.length(); i++) {
			// optLong turns a non-numeric entry into 0.
			order.add(arr.optLong(i));
		}
		return order;
	}

	@Override
	public boolean equals(Object o) {
		// Two nodes with the same nid are equal whatever else their JSON holds. hashCode follows
		// the same nid, so hashed collections agree with equals.
		return o instanceof BarzDrupalNode && ((BarzDrupalNode) o).getNid() == getNid();
	}

	@Override
	public int hashCode() {
		return Long.valueOf(getNid()).hashCode();
	}

	@Override
	public String toString() {
		return getTitle();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// CREATOR reads back exactly this one string, so the two must stay in step.
		dest.writeString(mJson.toString());
	}

	public static final Parcelable.Creator<BarzDrupalNode> CREATOR = new Parcelable.Creator<BarzDrupalNode>() {

		@Override
		public BarzDrupalNode createFromParcel(Parcel source) {
			try {
				return new BarzDrupalNode(new JSONObject(source.readString()));
			} catch (JSONException e) {
				// Text that cannot be parsed fails here instead of producing a node without data.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public BarzDrupalNode[] newArray(int size) {
			return new BarzDrupalNode[size];
		}
	};
}
