package com.sap.ve;

/**
 * Stand-in for the 3D rendering library's link record: one hotspot link of a node, a title and a
 * destination (a URL, or "#fragment" for a place in the same drawing).
 */
public class SDVLURI {
	public String title = "";
	public String destination = "";
}
