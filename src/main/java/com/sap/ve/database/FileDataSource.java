/*
 * Wraps one SQLite database, reached through ViewerSQLiteHelper, as a single shared instance. It
 * stores per-file records (name, favorite flag, changed and accessed times), named folders, the
 * file names linked to each folder, and files kept with a URI. Callers get the instance through
 * createDataSource or getDataSource(Context), then must call open() before any query, because
 * every method uses the database field that open() sets. Reads walk a Cursor row by row into
 * FileDetails, FolderDetails or plain name lists, reading columns by position, so the order of the
 * column arrays matters. Writes build ContentValues and insert or update by file name or folder
 * id.
 */
package com.sap.ve.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sap.ve.FileConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

//This is DaoClass for Querying database
public class FileDataSource implements FileConstants {

	/**
	 * Null until open() is called; every query and write goes through it, so calling them earlier
	 * throws a NullPointerException.
	 */
	private SQLiteDatabase database;
	private ViewerSQLiteHelper dbHelper;

	/**
	 * Shared by all callers; set by the first createDataSource or getDataSource(Context) call and
	 * never cleared.
	 */
	private static FileDataSource instance;

	/**
	 * Builds the instance only on the first call; later calls ignore their context and return that
	 * first instance.
	 */
	public static FileDataSource createDataSource(Context context) {

		if (instance == null) {
			instance = new FileDataSource(context);
		}

		return instance;
	}

	// Needs to be used to get the singleton dao object after its creation
	public static FileDataSource getDataSource() {
		// Returns null if neither factory method has run yet.
		return instance;
	}

	public static FileDataSource getDataSource(Context context) {
		if (instance == null) {
			instance = createDataSource(context);
		}
		return instance;
	}

	/**
	 * Only builds the helper; no database connection is made until open().
	 */
	private FileDataSource(Context context) {
		dbHelper = new ViewerSQLiteHelper(context);
	}

	/**
	 * Order matches the indexes cursorToFileDetails reads: 0 name, 1 favorite, 2 changed, 3
	 * accessed.
	 */
	private String[] allColumns = { "FILENAME",
			"ISFAVORITE",
			"CHANGEDON",
			"ACCESSEDON" };

	/**
	 * getOutSideFileDetails reads index 0 as the name and index 1 as the URI.
	 */
	private String[] allOutSideColumns = {
			"FILENAME",
			"URI" };

	/**
	 * Order matches cursorToFolderDetails: 0 id, 1 name, 2 changed, 3 accessed.
	 */
	private String[] allFolderColumns = {
			"FOLDER_ID",
			"FOLDERNAME",
			"CHANGEDON",
			"ACCESSEDON" };

	/**
	 * getInnerFiles reads the file name at index 1.
	 */
	private String[] allFolderDetailsColumns = {
			"FOLDER_ID",
			"FILENAME" };

	/**
	 * getWritableDatabase creates or upgrades the schema through ViewerSQLiteHelper on first use,
	 * and throws SQLException if the database cannot be opened.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Closes the helper's database, but the database field still refers to it, so open() must be
	 * called again before further use.
	 */
	public void close() {
		dbHelper.close();
	}

	/**
	 * Inserts the record. When insertOrThrow fails, for example because FILENAME is the primary
	 * key and the name already exists, it overwrites that row through updateFileDetails instead.
	 * It then reads the row back by name, and returns null rather than throwing if that read
	 * fails.
	 */
	public FileDetails createFileDetails(FileDetails fileDetails) {
		ContentValues values = new ContentValues();
		// SQLite has no boolean column, so the flag is stored as 1 or 0.
		int isFavorite = 0;
		if (fileDetails.isFavorite()) {
			isFavorite = 1;
		}

		values.put("FILENAME",
				fileDetails.getFileName());
		values.put("ISFAVORITE", isFavorite);
		values.put("CHANGEDON",
				fileDetails.getChangedOn());
		values.put("ACCESSEDON",
				fileDetails.getAccessedOn());
		try {
			database.insertOrThrow("FILEDETAILS", null,
					values);
		} catch (Exception e) {
			Log.w(FileDataSource.class.getName(),
					"File already exists, insertion cancelled");
			updateFileDetails(fileDetails);
		}
		try {
			String whereClause = "FILENAME = ?";
			String[] whereArgs = { fileDetails.getFileName() };
			Cursor cursor = database.query(
					"FILEDETAILS", allColumns,
					whereClause, whereArgs, null, null, null, null);
			cursor.moveToFirst();
			FileDetails createdFileDetails = cursorToFileDetails(cursor);
			// Make sure to close the cursor
			cursor.close();
			return createdFileDetails;
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * A duplicate name only logs a warning, so the returned record is the existing row with its
	 * old URI, not the uri passed in.
	 */
	public OutSideFileDetails createOutSideFileDetails(String fileName,
			String uri) {
		ContentValues values = new ContentValues();
		values.put("FILENAME", fileName);
		values.put("URI", uri);
		try {
			database.insertOrThrow("OUTSIDEFILES",
					null, values);
		} catch (Exception e) {
			Log.w(FileDataSource.class.getName(),
					"File already exists, insertion cancelled");
		}
		return getOutSideFileDetails(fileName);
	}
	
	/**
	 * Returns null when no row has this name.
	 */
	public OutSideFileDetails getOutSideFileDetails(String fileName) {
		String whereClause = "FILENAME = ?";
		String[] whereArgs = { fileName };
		// A query failure is also reported as null, the same as a missing row.
		try {
			Cursor cursor = database.query("OUTSIDEFILES",allOutSideColumns, whereClause, whereArgs, null, null, null);
			if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}
			OutSideFileDetails outSideFileDetails = new OutSideFileDetails();
			outSideFileDetails.setFileName(cursor.getString(0));
			outSideFileDetails.setUri(cursor.getString(1));
			cursor.close();
			return outSideFileDetails;
		} catch (Exception e) {
			return null;
		}
		
	}
	
	/**
	 * Removes only the FILEDETAILS row; FOLDERDETAILS links with the same name remain.
	 */
	public void deleteFileDetails(FileDetails fileDetails) {

		String whereClause = "FILENAME = ?";
		String[] whereArgs = { fileDetails.getFileName() };
		database.delete("FILEDETAILS", whereClause,
				whereArgs);
	}

	/**
	 * Rows come back in the database's own order, since no ORDER BY is given.
	 */
	public List<FileDetails> getAllFileDetails() {
		List<FileDetails> fileDetailsList = new ArrayList<FileDetails>();

		Cursor cursor = database.query("FILEDETAILS",
				allColumns, null, null, null, null, null);

		// On an empty table moveToFirst leaves the cursor past the end, so the loop never runs and
		// an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			FileDetails fileDetails = cursorToFileDetails(cursor);
			fileDetailsList.add(fileDetails);
			cursor.moveToNext();
		}
		cursor.close();
		return fileDetailsList;
	}

	/**
	 * Gives names of up to count files whose ACCESSEDON is nonzero, most recently accessed first.
	 */
	public List<String> getRecentFileNames(int count) {
		List<String> fileNameList = new ArrayList<String>();
		Cursor cursor = getRecentFileCursor(count);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			FileDetails fileDetails = cursorToFileDetails(cursor);
			fileNameList.add(fileDetails.getFileName());
			cursor.moveToNext();
		}
		cursor.close();
		return fileNameList;
	}

	public List<FileDetails> getRecentFileDetails(int count) {
		List<FileDetails> fileDetailsList = new ArrayList<FileDetails>();
		Cursor cursor = getRecentFileCursor(count);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			FileDetails fileDetails = cursorToFileDetails(cursor);
			fileDetailsList.add(fileDetails);
			cursor.moveToNext();
		}
		cursor.close();
		return fileDetailsList;
	}

	/**
	 * The cursor holds only FOLDERNAME, so index 0 is the name.
	 */
	public List<String> getRecentFolderNames(int count) {
		List<String> folderNameList = new ArrayList<String>();
		Cursor cursor = getRecentFolderCursor(count);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			folderNameList.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		return folderNameList;
	}

	/**
	 * Returns the number of rows changed: 0 when no row has this name, otherwise 1, since FILENAME
	 * is the primary key.
	 */
	public int updateFileDetails(FileDetails fileDetails) {
		ContentValues values = populateValuesForFileDetailsUpadate(fileDetails);
		String whereClause = "FILENAME= ?";
		String[] whereArgs = { fileDetails.getFileName() };
		return database.update("FILEDETAILS", values,
				whereClause, whereArgs);
	}

	/**
	 * Holds the same values createFileDetails inserts, including FILENAME, so an update writes the
	 * key back with its own value.
	 */
	private ContentValues populateValuesForFileDetailsUpadate(
			FileDetails fileDetails) {
		int isFavorite = 0;
		if (fileDetails.isFavorite()) {
			isFavorite = 1;
		}
		ContentValues values = new ContentValues();
		values.put("FILENAME",
				fileDetails.getFileName());
		values.put("ISFAVORITE", isFavorite);
		values.put("CHANGEDON",
				fileDetails.getChangedOn());
		values.put("ACCESSEDON",
				fileDetails.getAccessedOn());
		return values;
	}

	/**
	 * Checks for the row first rather than catching an insert failure as createFileDetails does;
	 * the query is used only for its count.
	 */
	public void updateOrInsertFileDetails(FileDetails fileDetails) {
		ContentValues values = populateValuesForFileDetailsUpadate(fileDetails);
		String whereClause = "FILENAME = ?";
		String[] whereArgs = { fileDetails.getFileName() };
		Cursor cursor = database.query("FILEDETAILS",allColumns, whereClause, whereArgs, null, null, null,null);
		if (cursor.getCount() > 0) {
			database.update("FILEDETAILS", values,"FILENAME= ?", whereArgs);
		} else {
			database.insert("FILEDETAILS", null, values);
		}
		cursor.close();
	}

	// to get File details from Cursor
	private FileDetails cursorToFileDetails(Cursor cursor) {
		FileDetails fileDetails = new FileDetails();
		fileDetails.setFileName(cursor.getString(0));
		// Any value other than 1 leaves favorite false, the default of a new FileDetails.
		int isFav = cursor.getInt(1);
		if (isFav == 1) {
			fileDetails.setFavorite(true);
		}
		fileDetails.setChangedOn(cursor.getLong(2));
		fileDetails.setAccessedOn(cursor.getLong(3));
		return fileDetails;
	}

	/**
	 * Get all favorites
	 * 
	 * @return names of all files marked as favorite
	 */
	public ArrayList<String> getAllFavorites() {
		ArrayList<String> fileNameList = new ArrayList<String>();

		Cursor cursor = database.query("FILEDETAILS",
				allColumns, "ISFAVORITE= 1", null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			FileDetails fileDetails = cursorToFileDetails(cursor);
			fileNameList.add(fileDetails.getFileName());
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return fileNameList;
	}

	// returns recent files Cursor
	private Cursor getRecentFileCursor(int count) {
		// count is joined into the SQL text, so count 5 gives LIMIT 5. Rows with ACCESSEDON 0
		// count as never accessed and are skipped. SELECT * returns columns in table order, which
		// matches allColumns, so cursorToFileDetails reads them correctly.
		Cursor cursor = database.rawQuery("SELECT * FROM FILEDETAILS"
				+ " WHERE ACCESSEDON != 0 "
				+ " ORDER BY ACCESSEDON"
				+ " DESC LIMIT " + count, null);
		return cursor;
	}

	// returns recent folders cursor
	private Cursor getRecentFolderCursor(int count) {
		// Uses the same filter and ordering as the file query, but over FOLDER, and returns only
		// the name column.
		Cursor cursor = database.rawQuery("SELECT FOLDERNAME FROM FOLDER"
				+ " WHERE ACCESSEDON != 0"
				+ " ORDER BY ACCESSEDON"
				+ "  DESC LIMIT " + count, null);
		return cursor;
	}

	/**
	 * Matches folders by name, not id. An existing name is updated, and a new one is inserted with
	 * an id generated by AUTOINCREMENT. Each listed file name is then linked to the id that
	 * folderDetails holds.
	 */
	public FolderDetails createOrUpdateFolder(FolderDetails folderDetails) {
		ContentValues values = populateValuesForFolderDetails(folderDetails);

		String whereClause = "FOLDERNAME = ?";
		String[] whereArgs = { folderDetails.getFolderName() };
		Cursor cursor = database.query("FOLDER",allFolderColumns, whereClause, whereArgs, null, null, null,null);
		if (cursor.getCount() > 0) {
			database.update("FOLDER", values,"FOLDERNAME= ?", whereArgs);
		} else {
			database.insert("FOLDER", null, values);
		}
		cursor.close();
		// A null or empty list skips linking and leaves existing links untouched.
		if (folderDetails.getFileNameList() != null
				&& !folderDetails.getFileNameList().isEmpty()) {
			createFolderFileLink(folderDetails);
		}
		return folderDetails;
	}

	/**
	 * Matches by id, so the stored name can change. Nothing is written when no row has that id.
	 */
	public FolderDetails renameFolder(FolderDetails folderDetails) {
		ContentValues values = populateValuesForFolderDetails(folderDetails);
		Cursor cursor = database.query("FOLDER",allFolderColumns, "FOLDER_ID = " + folderDetails.getFolderID(), null, null, null, null);
		if (cursor.getCount() > 0) {
			database.update("FOLDER", values,"FOLDER_ID= " + folderDetails.getFolderID(),null);
		}
		cursor.close();
		return folderDetails;
	}

	private ContentValues populateValuesForFolderDetails(
			FolderDetails folderDetails) {
		ContentValues values = new ContentValues();
		values.put("FOLDERNAME",
				folderDetails.getFolderName());
		values.put("CHANGEDON",
				folderDetails.getChangedOn());
		values.put("ACCESSEDON",
				folderDetails.getAccessedOn());
		return values;
	}

	/**
	 * If several folders share the name, the loop keeps the last row. Returns null when none
	 * match; otherwise the folder's linked file names are attached.
	 */
	public FolderDetails getFolderDetailsByName(String folderName) {
		FolderDetails folderDetails = null;
		String whereClause = "FOLDERNAME=?";
		String[] whereArgs = { folderName };
		Cursor cursor = database.query("FOLDER",
				allFolderColumns, whereClause, whereArgs, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			folderDetails = cursorToFolderDetails(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		if (folderDetails != null) {
			folderDetails.setFileNameList(getInnerFiles(folderDetails
					.getFolderID()));
		}
		return folderDetails;
	}
	
	/**
	 * Null when no row matches. FILENAME is the primary key, so at most one row is read.
	 */
	public FileDetails getFileDetailsByName(String fileName) {
		FileDetails fileDetails = null;
		String whereClause = "FILENAME=?";
		String[] whereArgs = { fileName };
		Cursor cursor = database.query("FILEDETAILS",
				allColumns, whereClause, whereArgs, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			fileDetails = cursorToFileDetails(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		return fileDetails;
	}

	private FolderDetails cursorToFolderDetails(Cursor cursor) {
		FolderDetails folderDetails = new FolderDetails();
		folderDetails.setFolderID(cursor.getLong(0));
		folderDetails.setFolderName(cursor.getString(1));
		folderDetails.setChangedOn(cursor.getLong(2));
		folderDetails.setAccessedOn(cursor.getLong(3));
		return folderDetails;
	}

	/**
	 * The id is joined into the where clause, and the result is an empty list when the folder has
	 * no links.
	 */
	private ArrayList<String> getInnerFiles(long folderID) {
		ArrayList<String> fileNameList = new ArrayList<String>();
		String whereClause = "FOLDER_ID="+ folderID;
		Cursor cursor = database.query("FOLDERDETAILS",allFolderDetailsColumns, whereClause, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			fileNameList.add(cursor.getString(1));
			cursor.moveToNext();
		}
		cursor.close();
		return fileNameList;
	}

	public ArrayList<String> getAllFolder() {
		ArrayList<String> folderNameList = new ArrayList<String>();

		Cursor cursor = database.query("FOLDER",
				allFolderColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			FolderDetails folderDetails = cursorToFolderDetails(cursor);
			folderNameList.add(folderDetails.getFolderName());
			cursor.moveToNext();
		}
		cursor.close();
		return folderNameList;
	}

	/**
	 * Collects only the FILENAME column at index 0.
	 */
	public ArrayList<String> getAllOutSideRecentFiles() {
		ArrayList<String> outSideFileNameList = new ArrayList<String>();
		Cursor cursor = database.query("OUTSIDEFILES", allOutSideColumns, null, null, null, null, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			outSideFileNameList.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		return outSideFileNameList;
	}
	
	/**
	 * One ContentValues is cleared and refilled for each name. Unlike insertOrThrow, insert
	 * reports a failure such as a duplicate (FOLDER_ID, FILENAME) pair by returning -1, so
	 * repeated names do not stop the loop.
	 */
	private void createFolderFileLink(FolderDetails folderDetails) {
		ContentValues values = new ContentValues();
		long folderId = folderDetails.getFolderID();
		for (String fileName : folderDetails.getFileNameList()) {
			values.clear();
			values.put("FOLDER_ID", folderId);
			values.put("FILENAME",fileName);
			database.insert("FOLDERDETAILS", null,
					values);
		}
	}

	/**
	 * Deletes by file name alone, so each listed name is unlinked from every folder that holds it.
	 */
	public void deleteFolderFileLink(FolderDetails folderDetails) {
		ContentValues values = new ContentValues();
		long folderId = folderDetails.getFolderID();
		for (String fileName : folderDetails.getFileNameList()) {
			values.clear();
			values.put("FOLDER_ID", folderId);
			values.put("FILENAME",fileName);
			String whereClause = "FILENAME=?";
			String[] whereArgs = { fileName };
			database.delete("FOLDERDETAILS",whereClause,whereArgs);
		}
	}

	/**
	 * Links are deleted before the folder row, so no FOLDERDETAILS row is left pointing at a
	 * removed FOLDER_ID.
	 */
	public void deleteFolder(long folderID) {
		database.delete("FOLDERDETAILS",
				"FOLDER_ID=" + folderID,
				null);
		database.delete("FOLDER",
				"FOLDER_ID=" + folderID, null);
	}

	/**
	 * Runs one folder query plus one link query for each folder name.
	 */
	public ArrayList<FolderDetails> getAllFolderDetails() {
		ArrayList<FolderDetails> folderDetailsList = new ArrayList<FolderDetails>();
		for (String folderName : getAllFolder()) {
			FolderDetails folderDetails = getFolderDetailsByName(folderName);
			folderDetailsList.add(folderDetails);
		}
		return folderDetailsList;
	}

	/**
	 * Throws NullPointerException if no folder has this name, since getFolderDetailsByName then
	 * returns null. For each linked name it adds the FILEDETAILS row only when ISFAVORITE is 1;
	 * linked names with no row add nothing.
	 */
	public ArrayList<FileDetails> getFavoritesForFolder(String folderName) {
		ArrayList<FileDetails> fileDetailsList = new ArrayList<FileDetails>();

		FolderDetails folderDetails = getFolderDetailsByName(folderName);
		Iterator<String> fileNameIterator = getInnerFiles(folderDetails.getFolderID()).iterator();
		while (fileNameIterator.hasNext()) {
			String whereCondition = "ISFAVORITE=1 AND FILENAME=?";
			String whereArgs[] = { fileNameIterator.next() };
			Cursor cursor = database.query("FILEDETAILS",allColumns, whereCondition, whereArgs, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				FileDetails fileDetails = cursorToFileDetails(cursor);
				fileDetailsList.add(fileDetails);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return fileDetailsList;
	}

	/**
	 * Works like getFavoritesForFolder but keeps rows with ACCESSEDON above 0; results follow link
	 * order, not access time.
	 */
	public ArrayList<FileDetails> getRecentForFolder(String folderName) {
		ArrayList<FileDetails> fileDetailsList = new ArrayList<FileDetails>();

		FolderDetails folderDetails = getFolderDetailsByName(folderName);
		Iterator<String> fileNameIterator = getInnerFiles(folderDetails.getFolderID()).iterator();
		while (fileNameIterator.hasNext()) {
			String whereCondition = "ACCESSEDON>0 AND FILENAME=?";
			String whereArgs[] = { fileNameIterator.next() };
			Cursor cursor = database.query("FILEDETAILS",allColumns, whereCondition, whereArgs, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				FileDetails fileDetails = cursorToFileDetails(cursor);
				fileDetailsList.add(fileDetails);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return fileDetailsList;
	}

	/**
	 * OUTSIDEFILES is not cleared here.
	 */
	public void deleteAllRecords() {
		database.delete("FILEDETAILS", null, null);
		database.delete("FOLDER", null, null);
		database.delete("FOLDERDETAILS", null, null);
	}

}
