package com.sap.ve;

import java.util.ArrayList;

/**
 * Stand-in for the 3D rendering library's parts list, filled by DVLScene.BuildPartsList.
 */
public class SDVLPartsListInfo {
	public ArrayList<SDVLPartsListItem> parts = new ArrayList<SDVLPartsListItem>();
}
