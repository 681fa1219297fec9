/*
 * Reads expense codes from their table: one code by row id, or a cursor over the mileage codes.
 * The Cursor constructor keeps only the rule, code and price, so the description and the mileage
 * flag are used only in queries. The table has no try-me view, so both lookups see rows of either
 * mode.
 */
package com.draterio.triptracker10.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;

/**
 * Database bean for the expense codes downloaded with the basic data; some are mileage codes.
 */
public final class ExpenseCode implements IDbObject {
	public static final String TABLE_NAME = "expense_code";

	public static final String COL_EXP_RULE = "expense_rule";
	public static final String COL_EXP_CODE = "expense_code";
	public static final String COL_DESC = "description";
	public static final String COL_PRICE = "price";
	public static final String COL_IS_MILEAGE = "is_mileage";

	public static final String[] ALL_VIEW_COLUMNS = new String[] {"_id", COL_EXP_RULE, COL_EXP_CODE, COL_DESC, COL_PRICE};

	private String expenseRule;
	private String expenseCode;
	private Double price;

	ExpenseCode() {
	}

	ExpenseCode(Cursor c) {
		expenseRule = c.getString(c.getColumnIndex(COL_EXP_RULE));
		expenseCode = c.getString(c.getColumnIndex(COL_EXP_CODE));
		// A null price stays null instead of becoming getDouble's 0, so callers can tell a missing
		// price from a price of zero.
		int colPrice = c.getColumnIndex(COL_PRICE);
		price = c.isNull(colPrice) ? null : Double.valueOf(c.getDouble(colPrice));
	}

	public String getExpenseRule() {
		return expenseRule;
	}

	public String getExpenseCode() {
		return expenseCode;
	}

	/**
	 * Returns null when the code has no price.
	 */
	public Double getPrice() {
		return price;
	}

	/**
	 * Returns null when no code has this row id.
	 */
	public static ExpenseCode get(Context context, long rowId) {
		ExpenseCode code = null;
		Cursor c = DbHelper.query(context, TABLE_NAME, ALL_VIEW_COLUMNS, "_id = ?", new String[] {Long.toString(rowId)});
		if (c.moveToFirst()) {
			code = new ExpenseCode(c);
		}
		c.close();
		return code;
	}

	public static Cursor getMileageCodes(Context context) {
		// The mileage flag is compared with "1" as a bound argument. The caller owns the returned
		// cursor and must close it.
		return DbHelper.query(context, TABLE_NAME, ALL_VIEW_COLUMNS, COL_IS_MILEAGE + " = ?", new String[] {"1"}, COL_DESC);
	}

	public void doCreate(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE_NAME + " (_id integer primary key autoincrement,\n" +
				"   " + COL_EXP_RULE + " text,\n" +
				"   " + COL_EXP_CODE + " text,\n" +
				"   " + COL_DESC + " text,\n" +
				"   " + COL_PRICE + " decimal,\n" +
				"   " + COL_IS_MILEAGE + " integer)");
	}

	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
