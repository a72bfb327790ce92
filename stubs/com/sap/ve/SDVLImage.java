package com.sap.ve;

/**
 * Stand-in for the 3D rendering library's image record: the encoded bytes (PNG) of a file's or a
 * step's thumbnail.
 */
public class SDVLImage {
	/** PNG bytes, or null. */
	public byte[] data;
}
