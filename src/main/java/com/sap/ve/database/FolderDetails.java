/*
 * Carries one collection between the database layer and the screens. The getters and setters store
 * and return values as given, with no checks or copies.
 */
package com.sap.ve.database;

import java.util.ArrayList;

// Model class for a collection: a row of FOLDER with its FOLDERDETAILS file names
public class FolderDetails {

	private long folderID;
	private String folderName;
	private ArrayList<String> fileNameList;
	private long changedOn;
	private long accessedOn;

	public long getFolderID() {
		return folderID;
	}

	public void setFolderID(long folderID) {
		this.folderID = folderID;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public ArrayList<String> getFileNameList() {
		return fileNameList;
	}

	/**
	 * The list is kept by reference, so later changes to the caller's list show through
	 * getFileNameList, and a null is stored as null.
	 */
	public void setFileNameList(ArrayList<String> fileNameList) {
		this.fileNameList = fileNameList;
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
