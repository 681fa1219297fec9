/*
 * Reads favourite projects and supplies a placeholder project for trips without one. get looks a
 * favourite up by project and sub-project id and falls back to getDummy, whose name comes from the
 * app's string resources. getAllProjects hands the table to the caller as a cursor. Only the local
 * name and the dummy flag are loaded into objects.
 */
package com.draterio.triptracker10.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.triptracker10.R;

/**
 * Database bean for the favourite projects.
 */
public final class Project implements IDbObject {
	public static final String TABLE_NAME = "project";

	public static final String COL_PROJ_ID = "project_id";
	public static final String COL_SUB_PROJ_ID = "sub_project_id";
	public static final String COL_LOCAL_NAME = "local_name";
	public static final String COL_IS_DUMMY = "is_dummy";

	public static final String[] ALL_VIEW_COLUMNS = new String[] {"_id", COL_PROJ_ID, COL_SUB_PROJ_ID, COL_LOCAL_NAME, COL_IS_DUMMY};

	private String localName;
	private boolean dummy;

	Project() {
	}

	Project(Cursor c) {
		localName = c.getString(c.getColumnIndex(COL_LOCAL_NAME));
		// is_dummy allows null, which reads as 0 and so as not dummy.
		dummy = c.getInt(c.getColumnIndex(COL_IS_DUMMY)) == 1;
	}

	public String getLocalName() {
		return localName;
	}

	public boolean isDummy() {
		return dummy;
	}

	/**
	 * The placeholder that stands for no project.
	 */
	public static Project getDummy(Context context) {
		Project p = new Project();
		p.localName = context.getString(R.string.project_dummy_name);
		p.dummy = true;
		return p;
	}

	/**
	 * Returns the dummy project when no favourite has these ids.
	 */
	public static Project get(Context context, String projectId, String subProjectId) {
		// The dummy is built first and replaced only when a row matches, so the result is never
		// null.
		Project p = getDummy(context);
		// Both ids must match; with several matches only the first row read is used.
		Cursor c = DbHelper.query(context, TABLE_NAME, ALL_VIEW_COLUMNS, COL_PROJ_ID + " = ? and " + COL_SUB_PROJ_ID + " = ?",
				new String[] {projectId, subProjectId});
		if (c.moveToFirst()) {
			p = new Project(c);
		}
		c.close();
		return p;
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public static Cursor getAllProjects(Context context) {
		return DbHelper.query(context, TABLE_NAME, ALL_VIEW_COLUMNS, COL_LOCAL_NAME);
	}

	public void doCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_NAME + " (_id integer primary key autoincrement,\n" +
				"   " + COL_PROJ_ID + " text not null,\n" +
				"   " + COL_SUB_PROJ_ID + " text not null,\n" +
				"   " + COL_LOCAL_NAME + " text,\n" +
				"   " + COL_IS_DUMMY + " integer)");
	}

	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
