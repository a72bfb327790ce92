package com.sap.ve;

import java.util.ArrayList;

/**
 * Stand-in for the 3D rendering library's scene record, filled by DVLScene.RetrieveSceneInfo.
 */
public class SDVLSceneInfo {
	/** Ids of the top-level nodes (flag 1). */
	public ArrayList<Long> childNodes = new ArrayList<Long>();
	/** Ids of the selected nodes (flag 2). */
	public ArrayList<Long> selectedNodes = new ArrayList<Long>();
	/** Prefix of the localized string keys, null when the scene is not localized (flag 4). */
	public String locationPrefix;
}
