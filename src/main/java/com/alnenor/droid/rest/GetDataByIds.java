/*
 * Builds the nodes-by-id query, adding a type filter unless the type is null or ALL, and fetches
 * it through RestStatic.getNodes; a failed request comes back as an empty list rather than null.
 */
package com.alnenor.droid.rest;

import java.util.List;

import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.util.J;

public final class GetDataByIds {

	// GET nodes?ids=1|2[&type=T], off the main thread; an empty list on failure.
	public static List<BarzDrupalNode> getNodesForIds(RestStatic.BarzDataType type, String pipedIds) {
		String query = "nodes?ids=" + RestStatic.encode(pipedIds);
		if (type != null && type != RestStatic.BarzDataType.ALL) {
			query += "&type=" + type.name();
		}
		List<BarzDrupalNode> nodes = RestStatic.getNodes(query);
		return nodes == null ? J.<BarzDrupalNode>newArrayList() : nodes;
	}
}
