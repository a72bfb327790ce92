/*
 * Holds process-wide values shared between screens as static fields with getters and setters: a
 * broken-connection flag, an error-display flag, cloud folder names and file-to-image maps, an
 * Intent and an int result. Only the local file list is reached through the object returned by
 * getInstance, yet it too sits in a static field, so every instance sees the same list. setFiles
 * copies its argument, while the other setters store the caller's reference, so later changes to
 * that collection show through the getter.
 */
package com.sap.ve;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SingletonUtil {

	private static SingletonUtil instance = null;
	/**
	 * Null until setFiles is first called, so getFiles returns null before that.
	 */
	private static List<String> localfiles;

	public static boolean isConnectionBroken() {
		return connectionBroken;
	}

	public static void setConnectionBroken(boolean connectionBroken) {
		SingletonUtil.connectionBroken = connectionBroken;
	}

	/**
	 * False until a setter changes it.
	 */
	private static boolean connectionBroken;

	public List<String> getFiles() {
		return localfiles;
	}

	public void setFiles(List<String> filesAdded) {
		// Each call replaces the list with a new element-by-element copy; a null argument throws
		// NullPointerException in the loop.
		localfiles = new ArrayList<String>();
		for (String file : filesAdded)
			localfiles.add(file);
	}

	/**
	 * Protected, so code outside the package and its subclasses must go through getInstance.
	 */
	protected SingletonUtil() {
	}

	public static SingletonUtil getInstance() {
		// The first call creates the instance, and later calls return that same object.
		if (instance == null) {
			instance = new SingletonUtil();
		}
		return instance;
	}

	private static List<String> cloudFolderName;

	public static List<String> getCloudFolderName() {
		return cloudFolderName;
	}

	public static void setCloudFolderName(List<String> cloudFolders) {
		SingletonUtil.cloudFolderName = cloudFolders;
	}

	/**
	 * Stored as given, with no copy, and null until set.
	 */
	private static Map<String, String> cloudFileImageMap;

	public static Map<String, String> getCloudFileImageMap() {
		return cloudFileImageMap;
	}

	public static void setCloudFileImageMap(Map<String, String> cloudFileImageMap) {
		SingletonUtil.cloudFileImageMap = cloudFileImageMap;

	}

	private static Map<String, Map<String, String>> cloudChildFileMap;

	public static Map<String, Map<String, String>> getCloudChildFileMap() {
		return cloudChildFileMap;
	}

	public static void setCloudChildFileMap(Map<String, Map<String, String>> cloudChildFileImageMap) {
		SingletonUtil.cloudChildFileMap = cloudChildFileImageMap;
	}

	private static Map<String, String> cloudMainFileImageMap;

	public static Map<String, String> getCloudMainFileImageMap() {
		return cloudMainFileImageMap;
	}

	public static void setCloudMainFileImageMap(Map<String, String> cloudMainImageMap) {
		SingletonUtil.cloudMainFileImageMap = cloudMainImageMap;

	}

	private static boolean displayError;

	public static boolean isDisplayError() {
		return displayError;
	}

	public static void setDisplayError(boolean _displayError) {
		SingletonUtil.displayError = _displayError;
	}

	/**
	 * The Intent is kept by reference, so changes made to it after setDataIntent show through
	 * getDataIntent.
	 */
	private static Intent dataIntent;

	public static Intent getDataIntent() {
		return dataIntent;
	}

	public static void setDataIntent(Intent intent) {
		SingletonUtil.dataIntent = intent;
	}

	/**
	 * Zero until setResultVal is called.
	 */
	private static int resultVal;

	public static int getResultVal() {
		return resultVal;
	}

	public static void setResultVal(int resultValue) {
		SingletonUtil.resultVal = resultValue;
	}
}
