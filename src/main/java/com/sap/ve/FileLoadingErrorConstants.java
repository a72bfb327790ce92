/*
 * String keys for file-loading error text: a title, a message mask, a generic fallback, and keys
 * for access denied, bad format, file not found, out of memory and wrong version.
 */
package com.sap.ve;

public class FileLoadingErrorConstants {

	public static final String TITLE = "FileLoadingError_Title";
	public static final String MSG_MASK = "FileLoadingError_MessageMask";
	public static final String DEFAULT = "FileLoadingError_GenericErrorMask";
	public static final String DVLRESULT_ACCESSDENIED = "FileLoadingError_AccessDenied";
	public static final String DVLRESULT_BADFORMAT = "FileLoadingError_BadFormat";
	public static final String DVLRESULT_FILENOTFOUND = "FileLoadingError_FileNotFound";
	public static final String DVLRESULT_OUTOFMEMORY = "FileLoadingError_OutOfMemory";
	public static final String DVLRESULT_WRONGVERSION = "FileLoadingError_WrongVersion";
}
