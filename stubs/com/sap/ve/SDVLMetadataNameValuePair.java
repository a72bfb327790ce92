package com.sap.ve;

/**
 * Stand-in for the 3D rendering library's metadata record: one name/value pair of a node's
 * metadata or VEIDs. An empty value marks a section header.
 */
public class SDVLMetadataNameValuePair {
	public String name = "";
	public String value = "";
}
