/*
 * Holds one file row: its name, favorite flag, and changed and accessed times as longs. It is
 * filled either through the four-argument constructor or through setters, as cursorToFileDetails
 * does.
 */
package com.sap.ve.database;

// Model class for holding details of recently opened file
public class FileDetails {

	private String fileName;
	private boolean favorite;
	private long changedOn;
	/**
	 * The recent-file queries treat 0 as never accessed.
	 */
	private long accessedOn;

	public FileDetails(String fileName, long changedOn, long accessedOn,boolean isFavorite) {
		setFileName(fileName);
		setChangedOn(changedOn);
		setAccessedOn(accessedOn);
		setFavorite(isFavorite);
	}

	public FileDetails() {

	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public long getChangedOn() {
		return changedOn;
	}

	public void setChangedOn(long changedOn) {
		this.changedOn = changedOn;
	}

	public long getAccessedOn() {
		return accessedOn;
	}

	public void setAccessedOn(long accessedOn) {
		this.accessedOn = accessedOn;
	}

}
