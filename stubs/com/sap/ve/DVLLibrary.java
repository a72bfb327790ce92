package com.sap.ve;

import com.sap.ve.DVLTypes.DVLRESULT;

/**
 * Stand-in for the 3D rendering library's file-level services, the type DVLCore.GetLibrary()
 * returns: it reads a model file's thumbnail without loading the file.
 */
public class DVLLibrary {

	DVLLibrary() {
	}

	/**
	 * Fills image.data with the file's thumbnail (a PNG). fileUrl is a path, "file://" + path or
	 * "file:///" + path. ENCRYPTED for a file with a password, NOTFOUND for a file without a
	 * thumbnail, FILENOTFOUND, ACCESSDENIED or BADFORMAT when it can't be read (see ModelFile).
	 */
	public DVLRESULT RetrieveThumbnail(String fileUrl, SDVLImage image) {
		return ModelFile.readThumbnail(fileUrl, image);
	}
}
