/*
 * Looks up project activities by short name and supplies a placeholder when none is found.
 * getDummy builds that placeholder from a string resource with the dummy flag set. Rows read from
 * the table carry only their description and keep the flag false.
 */
package com.draterio.triptracker10.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.triptracker10.R;

/**
 * Database bean for the activities of the favourite projects.
 */
public final class ProjectActivity implements IDbObject {
	public static final String TABLE_NAME = "activity";

	public static final String COL_PROJ_ID = "project_id";
	public static final String COL_SUB_PROJ_ID = "sub_project_id";
	public static final String COL_SHORT_NAME = "short_name";
	public static final String COL_DESC = "description";

	public static final String[] ALL_VIEW_COLUMNS = new String[] {"_id", COL_PROJ_ID, COL_SUB_PROJ_ID, COL_SHORT_NAME, COL_DESC};

	private String desc;
	/**
	 * Set only by getDummy; objects read from a cursor keep the default false.
	 */
	private boolean dummy;

	ProjectActivity() {
	}

	ProjectActivity(Cursor c) {
		desc = c.getString(c.getColumnIndex(COL_DESC));
	}

	public String getDesc() {
		return desc;
	}

	public boolean isDummy() {
		return dummy;
	}

	/**
	 * The placeholder that stands for no activity.
	 */
	public static ProjectActivity getDummy(Context context) {
		ProjectActivity a = new ProjectActivity();
		a.desc = context.getString(R.string.project_activity_dummy_name);
		a.dummy = true;
		return a;
	}

	/**
	 * Returns the dummy activity when no activity has this short name.
	 */
	public static ProjectActivity getByShortName(Context context, String shortName) {
		// Starting from the dummy means the method never returns null.
		ProjectActivity a = getDummy(context);
		// Only short_name is compared, not the project ids; when several rows share it, the first
		// row the cursor returns is used.
		Cursor c = DbHelper.query(context, TABLE_NAME, ALL_VIEW_COLUMNS, COL_SHORT_NAME + " = ?", new String[] {shortName});
		if (c.moveToFirst()) {
			a = new ProjectActivity(c);
		}
		c.close();
		return a;
	}

	public void doCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_NAME + " (_id integer primary key autoincrement,\n" +
				"   " + COL_PROJ_ID + " text not null,\n" +
				"   " + COL_SUB_PROJ_ID + " text not null,\n" +
				"   " + COL_SHORT_NAME + " text not null,\n" +
				"   " + COL_DESC + " text)");
	}

	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
