/*
 * Defines the schema of viewer.db and lets SQLiteOpenHelper create it on first open, or rebuild it
 * when the stored version is lower than DATABASE_VERSION. FILEDETAILS and OUTSIDEFILES are keyed
 * by file name and FOLDER by a generated id, while FOLDERDETAILS links a folder id to file names
 * with one row per pair.
 */
package com.sap.ve.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sap.ve.FileConstants;

//this is sql helper to create data base
public class ViewerSQLiteHelper extends SQLiteOpenHelper implements
		FileConstants {

	private static final String DATABASE_NAME = "viewer.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which
	 * discards all their data.
	 */
	private static final int DATABASE_VERSION = 4;

	// Create statements for all tables

	// File details create statement
	private static final String DATABASE_CREATE_TABLE_FILE_DETAILS = "create table FILEDETAILS"
			+ "( FILENAME"
			+ " text primary key, ISFAVORITE"
			+ " integer, CHANGEDON"
			+ " integer, ACCESSEDON integer);";

	// Folder details create statement
	private static final String DATABASE_CREATE_TABLE_FOLDER = "create table FOLDER"
			+ "( FOLDER_ID"
			+ " integer primary key autoincrement, FOLDERNAME"
			+ " text not null,CHANGEDON integer, "
			+ "ACCESSEDON integer);";

	// Folder to inner file link create statement
	private static final String DATABASE_CREATE_TABLE_FOLDER_DETAILS = "create table FOLDERDETAILS"
            + "( FOLDER_ID"
            + " integer not null, "
            + "FILENAME"
            + " text not null,"
            + " PRIMARY KEY("
            + "FOLDER_ID"
            + ",FILENAME)"+",FOREIGN KEY("
            + "FOLDER_ID)"
            + " REFERENCES "
            + "FOLDER"
            + "(FOLDER_ID)" + ");";

	// OUTSIDE FILE DETAILS create statement
	private static final String DATABASE_CREATE_TABLE_OUTSIDE_FILE_DETAILS = "create table OUTSIDEFILES"
			+ "( FILENAME"
			+ " text primary key, URI text );";

	public ViewerSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the database does not yet exist. FOLDER is created before FOLDERDETAILS,
	 * whose foreign key refers to it.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		// Creating all tables
		database.execSQL(DATABASE_CREATE_TABLE_FILE_DETAILS);
		database.execSQL(DATABASE_CREATE_TABLE_FOLDER);
		database.execSQL(DATABASE_CREATE_TABLE_FOLDER_DETAILS);
		database.execSQL(DATABASE_CREATE_TABLE_OUTSIDE_FILE_DETAILS);

	}

	/**
	 * Drops every table and recreates them rather than migrating, so records from any older
	 * version are lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(ViewerSQLiteHelper.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// Dropping all tables
		db.execSQL("DROP TABLE IF EXISTS FILEDETAILS");
		db.execSQL("DROP TABLE IF EXISTS FOLDER");
		db.execSQL("DROP TABLE IF EXISTS FOLDERDETAILS");
		db.execSQL("DROP TABLE IF EXISTS OUTSIDEFILES");
		//create new Tables
		onCreate(db);
	}

}
