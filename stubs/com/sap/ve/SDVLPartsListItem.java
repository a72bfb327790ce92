package com.sap.ve;

import java.util.ArrayList;

/**
 * Stand-in for the 3D rendering library's parts list entry: a part name and the ids of the nodes
 * that bear it.
 */
public class SDVLPartsListItem extends ListSelectionItem {
	public String partName = "";
	public ArrayList<Long> nodesList = new ArrayList<Long>();

	@Override
	public String toString() {
		return partName;
	}
}
