package com.sap.ve;

import java.util.ArrayList;

/**
 * Stand-in for the 3D rendering library's node record, filled by DVLScene.RetrieveNodeInfo. Two
 * records are equal when they describe the same node.
 */
public class SDVLNodeInfo extends ListSelectionItem {
	public long nodeID = -1;
	public String nodeName = "";
	/** Ids of the node's children. */
	public ArrayList<Long> childNodes = new ArrayList<Long>();
	/** Ids of the node's ancestors, the top-level one first. */
	public ArrayList<Long> parentNodes = new ArrayList<Long>();
	/** The node's hotspot links. */
	public ArrayList<SDVLURI> uriList = new ArrayList<SDVLURI>();
	/** DVLScene.FLAG_VISIBLE and DVLScene.FLAG_SELECTED. */
	int flags;

	public boolean isSelected() {
		return (flags & DVLScene.FLAG_SELECTED) != 0;
	}

	public boolean isVisible() {
		return (flags & DVLScene.FLAG_VISIBLE) != 0;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof SDVLNodeInfo) && ((SDVLNodeInfo) o).nodeID == nodeID;
	}

	@Override
	public int hashCode() {
		return Long.valueOf(nodeID).hashCode();
	}

	@Override
	public String toString() {
		return nodeName;
	}
}
