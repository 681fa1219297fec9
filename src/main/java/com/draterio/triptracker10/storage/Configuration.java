/*
 * Creates the configuration table and reads its first row into flags. get returns a Configuration
 * built from that row, or one with default fields when the table is empty. Rows are written
 * elsewhere by the basic data download, which deletes the table's rows and then inserts at most
 * one row.
 */
package com.draterio.triptracker10.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;

/**
 * Database bean for the one row of configuration downloaded with the basic data.
 */
public final class Configuration implements IDbObject {
	public static final String TABLE_NAME = "configuration";

	public static final String COL_FORCE_DEFAULT_COMPANY = "force_default_company";
	public static final String COL_PROJECT_HANDLING = "project_handling";
	public static final String COL_ONE_REPORT_PER_TRIP = "one_report_per_trip";
	public static final String COL_HANDLE_MEDIA = "handle_media";

	public static final String[] ALL_VIEW_COLUMNS = new String[] {"_id", COL_FORCE_DEFAULT_COMPANY,
			COL_PROJECT_HANDLING, COL_ONE_REPORT_PER_TRIP, COL_HANDLE_MEDIA};

	private boolean forceDefaultCompany;
	private int projectHandling;
	private boolean oneReportPerTrip;
	private boolean handleMedia;

	Configuration() {
	}

	Configuration(Cursor c) {
		// Only the value 1 counts as true; any other number, such as 2, reads as false.
		forceDefaultCompany = c.getInt(c.getColumnIndex(COL_FORCE_DEFAULT_COMPANY)) == 1;
		// Kept as a plain number; this class gives it no meaning.
		projectHandling = c.getInt(c.getColumnIndex(COL_PROJECT_HANDLING));
		oneReportPerTrip = c.getInt(c.getColumnIndex(COL_ONE_REPORT_PER_TRIP)) == 1;
		handleMedia = c.getInt(c.getColumnIndex(COL_HANDLE_MEDIA)) == 1;
	}

	public boolean forceDefaultCompany() {
		return forceDefaultCompany;
	}

	public int getProjectHandling() {
		return projectHandling;
	}

	public boolean oneReportPerTrip() {
		return oneReportPerTrip;
	}

	public boolean canHandleMedia() {
		return handleMedia;
	}

	/**
	 * Returns the stored configuration, or the defaults (all off, project handling 0) when none is
	 * stored yet.
	 */
	public static Configuration get(Context context) {
		// Default fields are false and 0, and they are returned when the table has no row.
		Configuration config = new Configuration();
		// No condition and no order, so the first row the query returns is used.
		Cursor c = DbHelper.query(context, TABLE_NAME, ALL_VIEW_COLUMNS, null);
		if (c.moveToFirst()) {
			config = new Configuration(c);
		}
		c.close();
		return config;
	}

	public void doCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_NAME + " (_id integer primary key autoincrement,\n" +
				"   " + COL_FORCE_DEFAULT_COMPANY + " integer,\n" +
				"   " + COL_PROJECT_HANDLING + " integer,\n" +
				"   " + COL_ONE_REPORT_PER_TRIP + " integer,\n" +
				"   " + COL_HANDLE_MEDIA + " integer)");
	}

	/**
	 * Empty, so an upgrade keeps the table and its row unchanged.
	 */
	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
