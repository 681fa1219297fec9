package com.draterio.triptracker10.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.apputils.db.Transaction;

/**
 * The app's database: the try-me table, whose one row holds the current mode, and the storage
 * beans that create the other tables.
 */
public final class TripTrackerDb implements IDbObject {
	public static final int VERSION = 13;
	public static final String TRYME_TABLE_NAME = "tryme_tab";
	private static final String COL_TRYME_MODE = "is_tryme_mode";

	private TripTrackerDb() {}

	/**
	 * In creation order: the try-me table comes first, as the views of the trip data read it.
	 */
	public static IDbObject[] getDbObjects() {
		return new IDbObject[] {new TripTrackerDb(), new Trip(), new Day(), new DeductionAndBenefit(), new Mileage(),
				new Company(), new Configuration(), new ExpenseCode(), new Project(), new ProjectActivity(),
				new ProjectSearchResult()};
	}

	public static boolean isTryMeMode(Context context) {
		Cursor c = DbHelper.query(context, TRYME_TABLE_NAME, new String[] {COL_TRYME_MODE}, null);
		boolean tryMe = c.moveToFirst() && c.getInt(0) == 1;
		c.close();
		return tryMe;
	}

	public static void setTryMeMode(Context context, boolean tryMe) {
		ContentValues values = new ContentValues(1);
		values.put(COL_TRYME_MODE, tryMe);
		Transaction tx = DbHelper.createTransaction(context);
		tx.begin();
		try {
			tx.update(TRYME_TABLE_NAME, values, null, null);
			tx.commit();
		} finally {
			if (tx.isActive()) {
				tx.rollback();
			}
		}
	}

	/**
	 * Creates a view of the table that shows only the rows of the current try-me mode.
	 */
	static void createModeView(SQLiteDatabase db, String viewName, String tableName) {
		db.execSQL("drop view if exists " + viewName);
		db.execSQL("create view " + viewName + " as select * from " + tableName
				+ " where try_me in (select " + COL_TRYME_MODE + " from " + TRYME_TABLE_NAME + ")");
	}

	public void doCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TRYME_TABLE_NAME + " (" + COL_TRYME_MODE + " boolean not null)");
		db.execSQL("insert into " + TRYME_TABLE_NAME + " (" + COL_TRYME_MODE + ") values (0)");
	}

	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
