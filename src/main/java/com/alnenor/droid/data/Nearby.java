/*
 * Sorts a list of nodes into four lists by their type.
 */
package com.alnenor.droid.data;

import com.alnenor.droid.util.J;

import java.util.List;

/**
 * Nodes near a location, split by type.
 */
public class Nearby {
	public List<BarzDrupalNode> locations = J.newArrayList();
	public List<BarzDrupalNode> events = J.newArrayList();
	public List<BarzDrupalNode> deals = J.newArrayList();
	public List<BarzDrupalNode> features = J.newArrayList();

	/**
	 * Input order is kept within each list. Nodes of any other type are dropped, and an empty
	 * input leaves all four lists empty.
	 */
	public Nearby(List<BarzDrupalNode> nodes) {
		for (BarzDrupalNode node : nodes) {
			switch (node.getType()) {
			case LOCATION:
				locations.add(node);
				break;
			case EVENT:
				events.add(node);
				break;
			case DEAL:
				deals.add(node);
				break;
			case FEATURE:
				features.add(node);
				break;
			default:
				break;
			}
		}
	}
}
