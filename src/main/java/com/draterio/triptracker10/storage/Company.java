/*
 * Creates the company table and looks up a company's name by its company_id. getByCompanyId
 * queries through DbHelper, builds a Company from the first matching row and closes the cursor.
 */
package com.draterio.triptracker10.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;

/**
 * Database bean for the companies downloaded with the basic data.
 */
public final class Company implements IDbObject {
	public static final String TABLE_NAME = "company";

	public static final String COL_COMPANY_ID = "company_id";
	public static final String COL_NAME = "name";
	public static final String COL_IS_CURRENT = "is_current";

	/**
	 * company_id stands at index 1.
	 */
	public static final String[] ALL_VIEW_COLUMNS = new String[] {"_id", COL_COMPANY_ID, COL_NAME, COL_IS_CURRENT};

	private String name;

	Company() {
	}

	/**
	 * Only name is read from the cursor; the other columns stay unread.
	 */
	Company(Cursor c) {
		name = c.getString(c.getColumnIndex(COL_NAME));
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns null when no company has this id.
	 */
	public static Company getByCompanyId(Context context, String companyId) {
		Company company = null;
		// company_id is not unique in the table, so when several rows share an id the first row
		// returned is used.
		Cursor c = DbHelper.query(context, TABLE_NAME, ALL_VIEW_COLUMNS, COL_COMPANY_ID + " = ?", new String[] {companyId});
		if (c.moveToFirst()) {
			company = new Company(c);
		}
		c.close();
		return company;
	}

	public void doCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_NAME + " (_id integer primary key autoincrement,\n" +
				"   " + COL_COMPANY_ID + " text not null,\n" +
				"   " + COL_NAME + " text,\n" +
				"   " + COL_IS_CURRENT + " integer)");
	}

	/**
	 * Empty, so an upgrade keeps the table and its rows unchanged.
	 */
	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
