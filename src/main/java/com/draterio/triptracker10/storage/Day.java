package com.draterio.triptracker10.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.apputils.db.Transaction;

import java.util.Date;

/**
 * Database bean for the day table: one day of a trip. Days are made by other parts of the app.
 */
public final class Day implements IDbObject {
	public static final String TABLE_NAME = "day_tab";
	public static final String VIEW_NAME = "day";

	public static final String COL_TRIP_ID = "trip_id";
	public static final String COL_DATE = "day_date";
	public static final String COL_TRY_ME = "try_me";

	public static final String[] ALL_VIEW_COLUMNS = new String[] {"_id", COL_TRIP_ID, COL_DATE, COL_TRY_ME};

	private long rowId;
	private long tripId;
	private long date;
	private boolean tryMe;

	Day() {
	}

	Day(Cursor c) {
		rowId = c.getLong(c.getColumnIndex("_id"));
		tripId = c.getLong(c.getColumnIndex(COL_TRIP_ID));
		date = c.getLong(c.getColumnIndex(COL_DATE));
		tryMe = c.getInt(c.getColumnIndex(COL_TRY_ME)) == 1;
	}

	public long getRowId() {
		return rowId;
	}

	public Date getDate() {
		return new Date(date);
	}

	/**
	 * A new mileage entry of this day, in this day's try-me mode.
	 */
	public Mileage createMileage() {
		Mileage m = new Mileage();
		m.setTripId(tripId);
		m.setDayId(rowId);
		m.setTryMe(tryMe);
		return m;
	}

	/**
	 * New meal deductions of this day, in this day's try-me mode.
	 */
	public DeductionAndBenefit createDeductionAndBenefit() {
		DeductionAndBenefit d = new DeductionAndBenefit();
		d.setTripId(tripId);
		d.setDayId(rowId);
		d.setTryMe(tryMe);
		return d;
	}

	public void save(Transaction tx) throws SQLException {
		ContentValues values = new ContentValues(3);
		values.put(COL_TRIP_ID, tripId);
		values.put(COL_DATE, date);
		values.put(COL_TRY_ME, tryMe);
		if (rowId == 0) {
			rowId = tx.insert(TABLE_NAME, values);
		} else {
			tx.update(TABLE_NAME, values, "_id = ?", new String[] {Long.toString(rowId)});
		}
	}

	/**
	 * Returns null when the day is absent or belongs to the other try-me mode.
	 */
	public static Day get(Context context, long rowId) {
		Day d = null;
		Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, "_id = ?", new String[] {Long.toString(rowId)});
		if (c.moveToFirst()) {
			d = new Day(c);
		}
		c.close();
		return d;
	}

	public void doCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_NAME + " (_id integer primary key autoincrement,\n" +
				"   " + COL_TRIP_ID + " integer not null,\n" +
				"   " + COL_DATE + " integer not null,\n" +
				"   " + COL_TRY_ME + " boolean not null)");
		TripTrackerDb.createModeView(db, VIEW_NAME, TABLE_NAME);
	}

	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
