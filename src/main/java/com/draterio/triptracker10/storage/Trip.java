/*
 * Reads a trip row into an object with its state, type, purpose, company and project fields.
 * getByRowId queries the view built by TripTrackerDb.createModeView, so a trip of the other try-me
 * mode is not found. State and type are stored as integers and turned back into TripState and
 * TripType on read. doCreate creates the table and then its view.
 */
package com.draterio.triptracker10.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.triptracker10.TripState;
import com.draterio.triptracker10.TripType;

/**
 * Database bean for the trip table. Trips are made by other parts of the app; here they are read.
 */
public final class Trip implements IDbObject {
	public static final String TABLE_NAME = "trip_tab";
	public static final String VIEW_NAME = "trip";

	public static final String COL_STATE = "state";
	public static final String COL_TYPE = "type";
	public static final String COL_PURPOSE = "purpose";
	public static final String COL_COMPANY = "company";
	public static final String COL_PROJ_ID = "project_id";
	public static final String COL_SUB_PROJ_ID = "sub_project_id";
	public static final String COL_PROJECT_ACTIVITY = "project_activity";
	public static final String COL_TRY_ME = "try_me";

	/**
	 * try_me is left out, so trip objects never carry the mode; the view already filters on it.
	 */
	public static final String[] ALL_VIEW_COLUMNS = new String[] {"_id", COL_STATE, COL_TYPE, COL_PURPOSE,
			COL_COMPANY, COL_PROJ_ID, COL_SUB_PROJ_ID, COL_PROJECT_ACTIVITY};

	/**
	 * Taken from _id; it is zero only for an object made by the empty constructor.
	 */
	private long rowId;
	private TripState state;
	private TripType type;
	private String purpose;
	private String company;
	private String projectId;
	private String subProjectId;
	private String projectActivity;

	Trip() {
	}

	Trip(Cursor c) {
		rowId = c.getLong(c.getColumnIndex("_id"));
		// State and type are stored as their db values, as AppTest's trip helper writes them with
		// getDbValue. TripState.getValue and TripType.getValue map them back.
		state = TripState.getValue(c.getInt(c.getColumnIndex(COL_STATE)));
		type = TripType.getValue(c.getInt(c.getColumnIndex(COL_TYPE)));
		purpose = c.getString(c.getColumnIndex(COL_PURPOSE));
		company = c.getString(c.getColumnIndex(COL_COMPANY));
		// The project columns and the activity may be null in the table; getString then returns
		// null.
		projectId = c.getString(c.getColumnIndex(COL_PROJ_ID));
		subProjectId = c.getString(c.getColumnIndex(COL_SUB_PROJ_ID));
		projectActivity = c.getString(c.getColumnIndex(COL_PROJECT_ACTIVITY));
	}

	public long getRowId() {
		return rowId;
	}

	public TripState getTripState() {
		return state;
	}

	public TripType getTripType() {
		return type;
	}

	public String getPurpose() {
		return purpose;
	}

	public String getCompany() {
		return company;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getSubProjectId() {
		return subProjectId;
	}

	public String getProjectActivity() {
		return projectActivity;
	}

	/**
	 * Returns null when the trip is absent or belongs to the other try-me mode.
	 */
	public static Trip getByRowId(Context context, long rowId) {
		Trip t = null;
		// With the mode table holding 0, a row inserted with try_me 1 is filtered out by the view
		// and this returns null.
		Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, "_id = ?", new String[] {Long.toString(rowId)});
		if (c.moveToFirst()) {
			t = new Trip(c);
		}
		c.close();
		return t;
	}

	public void doCreate(SQLiteDatabase db) {
		// state, type and try_me are not null, so every insert must give them; the other columns
		// may be null.
		db.execSQL("create table " + TABLE_NAME + " (_id integer primary key autoincrement,\n" +
				"   " + COL_STATE + " integer not null,\n" +
				"   " + COL_TYPE + " integer not null,\n" +
				"   " + COL_PURPOSE + " text,\n" +
				"   " + COL_COMPANY + " text,\n" +
				"   " + COL_PROJ_ID + " text,\n" +
				"   " + COL_SUB_PROJ_ID + " text,\n" +
				"   " + COL_PROJECT_ACTIVITY + " text,\n" +
				"   " + COL_TRY_ME + " boolean not null)");
		// The view selects from trip_tab and tryme_tab, so it is created after the table. The mode
		// table comes first in getDbObjects.
		TripTrackerDb.createModeView(db, VIEW_NAME, TABLE_NAME);
	}

	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
