/*
 * Declares the table that holds the rows of a project search and gives its name and column
 * constants to the code that fills and reads it. The class has no fields and only creates the
 * table.
 */
package com.draterio.triptracker10.storage;

import android.database.sqlite.SQLiteDatabase;

import com.draterio.apputils.db.IDbObject;

/**
 * Table of the last project search's answer. A top-level project has ' ' in both sub-project
 * columns; local_name is set on the sub projects chosen as favourites.
 */
public final class ProjectSearchResult implements IDbObject {
	public static final String TABLE_NAME = "project_search_result";

	public static final String COL_COMPANY = "company";
	public static final String COL_PROJ_ID = "project_id";
	public static final String COL_NAME = "name";
	public static final String COL_SUB_PROJ_ID = "sub_project_id";
	public static final String COL_PARENT_SUB_PROJ_ID = "parent_sub_project_id";
	public static final String COL_LOCAL_NAME = "local_name";

	public static final String[] ALL_VIEW_COLUMNS = new String[] {"_id", COL_COMPANY, COL_PROJ_ID, COL_NAME,
			COL_SUB_PROJ_ID, COL_PARENT_SUB_PROJ_ID, COL_LOCAL_NAME};

	ProjectSearchResult() {
	}

	public void doCreate(SQLiteDatabase db) {
		// Only the two ids are not null, so company, name, parent and local_name may stay null. No
		// try-me view is made, so search results are shared by both modes.
		db.execSQL("create table " + TABLE_NAME + " (_id integer primary key autoincrement,\n" +
				"   " + COL_COMPANY + " text,\n" +
				"   " + COL_PROJ_ID + " text not null,\n" +
				"   " + COL_NAME + " text,\n" +
				"   " + COL_SUB_PROJ_ID + " text not null,\n" +
				"   " + COL_PARENT_SUB_PROJ_ID + " text,\n" +
				"   " + COL_LOCAL_NAME + " text)");
	}

	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
