/*
 * Holds one day's meal flags: three deduction flags, three taxable-meal flags and an own-lodging
 * flag. It moves them between the deduction table and this object. A record starts from
 * Day.createDeductionAndBenefit, which fills the trip, day and try-me mode through the
 * package-private setters. The public setters then change the flags, and save writes them in a
 * caller's Transaction, inserting on the first call and updating after that. get reads back
 * through the mode view, so it finds only records of the current try-me mode. doCreate builds the
 * table with a cascading link to day_tab and then the view.
 */
package com.draterio.triptracker10.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.apputils.db.Transaction;

/**
 * Database bean for a day's meal deductions, taxable meals and own lodging.
 */
public final class DeductionAndBenefit implements IDbObject {
	public static final String TABLE_NAME = "deduction_tab";
	public static final String VIEW_NAME = "deduction";

	public static final String COL_TRIP_ID = "trip_id";
	public static final String COL_DAY_ID = "day_id";
	public static final String COL_DEDUCT_BREAKFAST = "deduct_breakfast";
	public static final String COL_DEDUCT_LUNCH = "deduct_lunch";
	public static final String COL_DEDUCT_DINNER = "deduct_dinner";
	public static final String COL_TAXABLE_BREAKFAST = "taxable_breakfast";
	public static final String COL_TAXABLE_LUNCH = "taxable_lunch";
	public static final String COL_TAXABLE_DINNER = "taxable_dinner";
	public static final String COL_OWN_ACCOMMODATION = "own_accommodation";
	public static final String COL_TRY_ME = "try_me";

	/**
	 * The order here only sets the order of the queried columns; the Cursor constructor looks each
	 * column up by name.
	 */
	public static final String[] ALL_VIEW_COLUMNS = new String[] {"_id", COL_TRIP_ID, COL_DAY_ID,
			COL_DEDUCT_BREAKFAST, COL_DEDUCT_LUNCH, COL_DEDUCT_DINNER, COL_TAXABLE_BREAKFAST, COL_TAXABLE_LUNCH,
			COL_TAXABLE_DINNER, COL_OWN_ACCOMMODATION, COL_TRY_ME};

	/**
	 * Zero until the first save, which stores the id returned by the insert; save uses it to
	 * choose between insert and update.
	 */
	private long rowId;
	private long tripId;
	private long dayId;
	private boolean deductBreakfast;
	private boolean deductLunch;
	private boolean deductDinner;
	private boolean taxableBreakfast;
	private boolean taxableLunch;
	private boolean taxableDinner;
	private boolean ownAccommodation;
	private boolean tryMe;

	DeductionAndBenefit() {
	}

	/**
	 * Expects a cursor positioned on a row holding every ALL_VIEW_COLUMNS column. A flag is true
	 * only for a stored 1, so a null flag reads as 0 and becomes false.
	 */
	DeductionAndBenefit(Cursor c) {
		rowId = c.getLong(c.getColumnIndex("_id"));
		tripId = c.getLong(c.getColumnIndex(COL_TRIP_ID));
		dayId = c.getLong(c.getColumnIndex(COL_DAY_ID));
		deductBreakfast = c.getInt(c.getColumnIndex(COL_DEDUCT_BREAKFAST)) == 1;
		deductLunch = c.getInt(c.getColumnIndex(COL_DEDUCT_LUNCH)) == 1;
		deductDinner = c.getInt(c.getColumnIndex(COL_DEDUCT_DINNER)) == 1;
		taxableBreakfast = c.getInt(c.getColumnIndex(COL_TAXABLE_BREAKFAST)) == 1;
		taxableLunch = c.getInt(c.getColumnIndex(COL_TAXABLE_LUNCH)) == 1;
		taxableDinner = c.getInt(c.getColumnIndex(COL_TAXABLE_DINNER)) == 1;
		ownAccommodation = c.getInt(c.getColumnIndex(COL_OWN_ACCOMMODATION)) == 1;
		tryMe = c.getInt(c.getColumnIndex(COL_TRY_ME)) == 1;
	}

	/**
	 * Package-private so that storage code such as Day.createDeductionAndBenefit links a record to
	 * its trip, day and mode.
	 */
	void setTripId(long tripId) {
		this.tripId = tripId;
	}

	void setDayId(long dayId) {
		this.dayId = dayId;
	}

	void setTryMe(boolean tryMe) {
		this.tryMe = tryMe;
	}

	public boolean isDeductBreakfast() {
		return deductBreakfast;
	}

	public boolean isDeductLunch() {
		return deductLunch;
	}

	public boolean isDeductDinner() {
		return deductDinner;
	}

	public boolean isTaxableBreakfast() {
		return taxableBreakfast;
	}

	public boolean isTaxableLunch() {
		return taxableLunch;
	}

	public boolean isTaxableDinner() {
		return taxableDinner;
	}

	public boolean isOwnAccommodation() {
		return ownAccommodation;
	}

	public void setDeductBreakfast(boolean deductBreakfast) {
		this.deductBreakfast = deductBreakfast;
	}

	public void setDeductLunch(boolean deductLunch) {
		this.deductLunch = deductLunch;
	}

	public void setDeductDinner(boolean deductDinner) {
		this.deductDinner = deductDinner;
	}

	public void setTaxableBreakfast(boolean taxableBreakfast) {
		this.taxableBreakfast = taxableBreakfast;
	}

	public void setTaxableLunch(boolean taxableLunch) {
		this.taxableLunch = taxableLunch;
	}

	public void setTaxableDinner(boolean taxableDinner) {
		this.taxableDinner = taxableDinner;
	}

	public void setOwnAccommodation(boolean ownAccommodation) {
		this.ownAccommodation = ownAccommodation;
	}

	public void save(Transaction tx) throws SQLException {
		// Every column is written on each save, so a flag that was never set stays false and is
		// stored as 0 rather than null.
		ContentValues values = new ContentValues(10);
		values.put(COL_TRIP_ID, tripId);
		values.put(COL_DAY_ID, dayId);
		values.put(COL_DEDUCT_BREAKFAST, deductBreakfast);
		values.put(COL_DEDUCT_LUNCH, deductLunch);
		values.put(COL_DEDUCT_DINNER, deductDinner);
		values.put(COL_TAXABLE_BREAKFAST, taxableBreakfast);
		values.put(COL_TAXABLE_LUNCH, taxableLunch);
		values.put(COL_TAXABLE_DINNER, taxableDinner);
		values.put(COL_OWN_ACCOMMODATION, ownAccommodation);
		values.put(COL_TRY_ME, tryMe);
		// For example, a record built by createDeductionAndBenefit has rowId 0 and is inserted.
		// Saving it again in a later transaction updates the same row by _id.
		if (rowId == 0) {
			rowId = tx.insert(TABLE_NAME, values);
		} else {
			tx.update(TABLE_NAME, values, "_id = ?", new String[] {Long.toString(rowId)});
		}
	}

	/**
	 * Returns the day's record, or null when the day has none yet.
	 */
	public static DeductionAndBenefit get(Context context, Day day) {
		DeductionAndBenefit d = null;
		// Looks up by day_id in the mode view; if several rows share the day, only the first row
		// the cursor returns is read.
		Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, COL_DAY_ID + " = ?",
				new String[] {Long.toString(day.getRowId())});
		if (c.moveToFirst()) {
			d = new DeductionAndBenefit(c);
		}
		c.close();
		return d;
	}

	public void doCreate(SQLiteDatabase db) {
		// The meal columns allow null, while the ids and try_me do not. With SQLite foreign-key
		// enforcement on, deleting a day_tab row also deletes its record through the cascade.
		db.execSQL("create table " + TABLE_NAME + " (_id integer primary key autoincrement,\n" +
				"   " + COL_TRIP_ID + " integer not null,\n" +
				"   " + COL_DAY_ID + " integer not null,\n" +
				"   " + COL_DEDUCT_BREAKFAST + " boolean,\n" +
				"   " + COL_DEDUCT_LUNCH + " boolean,\n" +
				"   " + COL_DEDUCT_DINNER + " boolean,\n" +
				"   " + COL_TAXABLE_BREAKFAST + " boolean,\n" +
				"   " + COL_TAXABLE_LUNCH + " boolean,\n" +
				"   " + COL_TAXABLE_DINNER + " boolean,\n" +
				"   " + COL_OWN_ACCOMMODATION + " boolean,\n" +
				"   " + COL_TRY_ME + " boolean not null,\n" +
				"   foreign key (" + COL_DAY_ID + ") references day_tab(_id) on delete cascade)");
		// Made after the table because the view selects from it and filters on the mode table.
		TripTrackerDb.createModeView(db, VIEW_NAME, TABLE_NAME);
	}

	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
