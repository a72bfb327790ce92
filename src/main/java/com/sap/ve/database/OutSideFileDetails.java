/*
 * Pairs a file's name with the URI string it came from; both start null, and the setters store
 * whatever they get.
 */
package com.sap.ve.database;

// Model class for a file opened from outside the app: a row of OUTSIDEFILES
public class OutSideFileDetails {

	private String fileName;
	private String uri;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

}
