/*
 * Stores mileage entries of trips in SQLite and maps each row to and from a Mileage bean. Writes
 * go to the table through a Transaction, inserting when the bean has no row id yet and updating
 * otherwise. Reads go through a view that shows only rows whose try_me flag matches a value in
 * tryme_tab.is_tryme_mode, so queries only see entries of the current mode. DbCreator builds the
 * table, its two indexes and both views on first creation, and adds columns step by step on
 * upgrade before rebuilding the views.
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
import com.draterio.triptracker10.TransferState;

import java.util.ArrayList;
import java.util.List;

/**
 * Database bean for the mileage table.
 */
public final class Mileage implements IDbObject {
	/**
	 * Raw table; save, delete and deleteAll write here directly, so they are not limited by the
	 * try-me filter of the view.
	 */
	public static final String TABLE_NAME = "mileage_tab";
	/**
	 * Filtered view used by every read method; it selects the table's columns for rows whose
	 * try_me is in tryme_tab.is_tryme_mode.
	 */
	public static final String VIEW_NAME = "mileage";
	
	public static final String COL_TRIP_ID = "trip_id";
	public static final String COL_DAY_ID = "day_id";
	public static final String COL_DESC = "description";
	public static final String COL_QUANTITY = "quantity";
	public static final String COL_QUANTITY_UNIT = "quantity_unit";
	public static final String COL_EXP_RULE = "expense_rule";
	public static final String COL_EXP_CODE = "expense_code";
	public static final String COL_EXP_COST = "expense_cost";
	public static final String COL_GROSS_COST = "gross_cost";
	public static final String COL_EXP_DESC = "expense_desc";
	public static final String COL_XFER_STATE = "transfer_state";
	public static final String COL_XFER_MSG = "transfer_message";
	public static final String COL_PROJ_ID = "project_id";
	public static final String COL_SUB_PROJ_ID = "sub_project_id";
	public static final String COL_PROJECT_ACTIVITY = "project_activity";
	public static final String COL_TRY_ME = "try_me";
	public static final String COL_PIC_FILE = "picture_file";
	public static final String COL_PIC_XFER_STATE = "picture_transfer_state";
	public static final String COL_PIC_XFER_MSG = "picture_transfer_message";
	
	private static final String TAG = Mileage.class.getSimpleName();
	
	/**
	 * The cursor constructor looks columns up by name, so the order here does not affect how a row
	 * is read, but every column it reads must be listed.
	 */
	public static final String[] ALL_TABLE_COLUMNS = new String[] {"_id", COL_TRIP_ID, COL_DAY_ID, COL_DESC,
			COL_QUANTITY, COL_QUANTITY_UNIT, COL_EXP_RULE, COL_EXP_CODE, COL_EXP_COST, COL_GROSS_COST,
			COL_EXP_DESC, COL_XFER_STATE, COL_XFER_MSG, COL_PROJ_ID, COL_SUB_PROJ_ID, COL_PROJECT_ACTIVITY, COL_TRY_ME,
			COL_PIC_FILE, COL_PIC_XFER_STATE, COL_PIC_XFER_MSG};
	/**
	 * The same array instance as ALL_TABLE_COLUMNS, since the view selects the table's columns
	 * unchanged; changing an element of one changes the other.
	 */
	public static final String[] ALL_VIEW_COLUMNS = ALL_TABLE_COLUMNS;
	public static final String[] RECENT_VIEW_COLUMNS = new String[] {COL_DESC};
	
	private static final String TRIP_WHERE = COL_TRIP_ID + " = ?";
	private static final String DAY_WHERE = COL_DAY_ID + " = ?";
	private static final String RECENT_VIEW_NAME = "recent_" + VIEW_NAME;
	/**
	 * Restricts deleteAll to rows of the current try-me mode, using the same condition as the
	 * view.
	 */
	private static final String DELETE_ALL_WHERE = TABLE_NAME + "." + COL_TRY_ME + " in (select tryme_tab.is_tryme_mode from tryme_tab)";

	private long rowId;
	private long tripId; 
	private long dayId;
	private String description;
	private double quantity;
	private String quantityUnit;
	private String expenseRule;
	private String expenseCode;
	private double expenseCost;
	private double grossCost; 
	private String expenseDesc;
	/**
	 * Defaults to NOT_SENT so a new bean can be saved without setting a state; save calls
	 * getDbValue on it, so it must not be null when saved.
	 */
	private TransferState xferState = TransferState.NOT_SENT;
	private String xferMsg;
	private String projectId;
	private String subProjectId;
	private String projectActivity;
	private boolean tryMe;
	private String pictureFile;
	/**
	 * Same default and the same non-null rule on save as the main transfer state.
	 */
	private TransferState pictureXferState = TransferState.NOT_SENT;
	private String pictureXferMsg;
	
	/**
	 * Leaves rowId at 0, which save takes as "not yet stored" and answers with an insert.
	 */
	Mileage() {

	}

	/**
	 * Reads every column by name, so the cursor must include all of them, as queries with
	 * ALL_VIEW_COLUMNS do. Both transfer states go from their stored int through
	 * TransferState.getValue, and try_me counts as true only when it is exactly 1.
	 */
	Mileage(Cursor c) {
		rowId = c.getLong(c.getColumnIndex("_id"));
		tripId = c.getLong(c.getColumnIndex(COL_TRIP_ID));
		dayId = c.getLong(c.getColumnIndex(COL_DAY_ID));
		description = c.getString(c.getColumnIndex(COL_DESC));
		quantity = c.getDouble(c.getColumnIndex(COL_QUANTITY));
		quantityUnit = c.getString(c.getColumnIndex(COL_QUANTITY_UNIT));
		expenseRule = c.getString(c.getColumnIndex(COL_EXP_RULE));
		expenseCode = c.getString(c.getColumnIndex(COL_EXP_CODE));
		expenseCost = c.getDouble(c.getColumnIndex(COL_EXP_COST));
		grossCost = c.getDouble(c.getColumnIndex(COL_GROSS_COST));
		expenseDesc = c.getString(c.getColumnIndex(COL_EXP_DESC));
		xferState = TransferState.getValue(c.getInt(c.getColumnIndex(COL_XFER_STATE)));
		xferMsg = c.getString(c.getColumnIndex(COL_XFER_MSG));
		projectId = c.getString(c.getColumnIndex(COL_PROJ_ID));
		subProjectId = c.getString(c.getColumnIndex(COL_SUB_PROJ_ID));
		projectActivity = c.getString(c.getColumnIndex(COL_PROJECT_ACTIVITY));
		pictureFile = c.getString(c.getColumnIndex(COL_PIC_FILE));
		pictureXferState = TransferState.getValue(c.getInt(c.getColumnIndex(COL_PIC_XFER_STATE)));
		pictureXferMsg = c.getString(c.getColumnIndex(COL_PIC_XFER_MSG));
		tryMe = c.getInt(c.getColumnIndex(COL_TRY_ME)) == 1;
	}

	public long getRowId() {
		return rowId;
	}

	public long getTripId() {
		return tripId;
	}
	
	public long getDayId() {
		return dayId;
	}
	
	public String getDescription() {
		return description;
	}

	public double getQuantity() {
		return quantity;
	}

	public String getQuantityUnit() {
		return quantityUnit;
	}

	public String getExpenseRule() {
		return expenseRule;
	}

	public String getExpenseCode() {
		return expenseCode;
	}

	public double getExpenseCost() {
		return expenseCost;
	}

	public double getGrossCost() {
		return grossCost;
	}

	public String getExpenseDescription() {
		return expenseDesc;
	}

	public TransferState getTransferState() {
		return xferState;
	}

	public String getTransferMessage() {
		return xferMsg;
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
	
	public String getPictureFile() {
		return pictureFile;
	}
	
	public TransferState getPictureXferState() {
		return pictureXferState;
	}
	
	public String getPictureXferMsg() {
		return pictureXferMsg;
	}
	
	/**
	 * Package-private, like setDayId and setTryMe, so only code in this package can move an entry
	 * to another trip or day or change its mode.
	 */
	void setTripId(long tripId) {
		this.tripId = tripId;
	}
	
	void setDayId(long dayId) {
		this.dayId = dayId;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public void setQuantityUnit(String quantityUnit) {
		this.quantityUnit = quantityUnit;
	}

	public void setExpenseRule(String expenseRule) {
		this.expenseRule = expenseRule;
	}

	public void setExpenseCode(String expenseCode) {
		this.expenseCode = expenseCode;
	}

	public void setExpenseCost(double expenseCost) {
		this.expenseCost = expenseCost;
	}

	public void setGrossCost(double grossCost) {
		this.grossCost = grossCost;
	}
	
	public void setExpenseDescription(String desc) {
		expenseDesc = desc;
	}

	public void setTransferState(TransferState state) {
		xferState = state;
	}

	public void setTransferMessage(String message) {
		xferMsg = message;
	}
	
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	
	public void setSubProjectId(String subProjectId) {
		this.subProjectId = subProjectId;
	}
	
	public void setProjectActivity(String projectActivity) {
		this.projectActivity = projectActivity;
	}
	
	void setTryMe(boolean tryMe) {
		this.tryMe = tryMe;
	}
	
	public void setPictureFile(String pictureFile) {
		this.pictureFile = pictureFile;
	}
	
	public void setPictureXferState(TransferState xferState) {
		this.pictureXferState = xferState;
	}
	
	public void setPictureXferMsg(String xferMsg) {
		this.pictureXferMsg = xferMsg;
	}
	
	/**
	 * Puts every column except _id into one ContentValues, then inserts or updates by row id;
	 * either call goes through the caller's Transaction, so commit and rollback are up to the
	 * caller.
	 */
	public void save(Transaction tx) throws SQLException {
		ContentValues values = new ContentValues(18);
		values.put(COL_TRIP_ID, tripId);
		values.put(COL_DAY_ID, dayId);
		values.put(COL_DESC, description);
		values.put(COL_QUANTITY, quantity);
		values.put(COL_QUANTITY_UNIT, quantityUnit);
		values.put(COL_EXP_RULE, expenseRule);
		values.put(COL_EXP_CODE, expenseCode);
		values.put(COL_EXP_COST, expenseCost);
		values.put(COL_GROSS_COST, grossCost);
		values.put(COL_EXP_DESC, expenseDesc);
		values.put(COL_XFER_STATE, xferState.getDbValue());
		values.put(COL_XFER_MSG, xferMsg);
		values.put(COL_PROJ_ID, projectId);
		values.put(COL_SUB_PROJ_ID, subProjectId);
		values.put(COL_PROJECT_ACTIVITY, projectActivity);
		// The boolean goes in as a ContentValues Boolean, which SQLite keeps as 1 or 0; the cursor
		// constructor turns 1 back into true.
		values.put(COL_TRY_ME, tryMe);
		values.put(COL_PIC_FILE, pictureFile);
		values.put(COL_PIC_XFER_STATE, pictureXferState.getDbValue());
		values.put(COL_PIC_XFER_MSG, pictureXferMsg);
		
		// A row id of 0 means the bean was never stored. The returned value becomes the row id, so
		// a second save of the same bean updates that row instead of inserting again.
		if (rowId == 0) {
			rowId = tx.insert(TABLE_NAME, values);
		} else {
			// Matches on _id only, so every column of that row is overwritten with the bean's
			// current values.
			tx.update(TABLE_NAME, values, "_id = ?", new String[]{Long.toString(rowId)});
		}
	}
	
	/**
	 * Returns an open cursor over the view for one day; the caller must close it.
	 */
	public static Cursor getAll(Context context, Day day) throws SQLException {
		String[] whereParams = new String[] {Long.toString(day.getRowId())};
		return DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, DAY_WHERE, whereParams);
	}
	
	/**
	 * Same as the day variant but filters on trip_id, which the trip index covers.
	 */
	public static Cursor getAll(Context context, Trip trip) throws SQLException {
		String[] whereParams = new String[] {Long.toString(trip.getRowId())};
		return DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, TRIP_WHERE, whereParams);
	}
	
	/**
	 * Builds one bean per row and closes the cursor itself; a day with no visible rows gives an
	 * empty list.
	 */
	public static List<Mileage> getAllAsList(Context context, Day day) throws SQLException {
		ArrayList<Mileage> list = new ArrayList<Mileage>();
		Cursor c = getAll(context, day);
		if (c.moveToFirst()) {
			do {
				Mileage m = new Mileage(c);
				list.add(m);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
		return list;
	}
	
	/**
	 * Trip variant of the list reader; it builds and closes the cursor the same way as the day
	 * variant.
	 */
	public static List<Mileage> getAllAsList(Context context, Trip trip) throws SQLException {
		ArrayList<Mileage> list = new ArrayList<Mileage>();
		Cursor c = getAll(context, trip);
		if (c.moveToFirst()) {
			do {
				Mileage m = new Mileage(c);
				list.add(m);
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
		return list;
	}
	
	/**
	 * Reads the distinct descriptions from the recent view, which selects from the filtered view,
	 * so only the current mode's entries count. The array is sized from getCount before the loop,
	 * and with no rows the result is a zero-length array.
	 */
	public static String[] getRecentMileageList(Context context) {
		Cursor c = DbHelper.query(context, RECENT_VIEW_NAME, RECENT_VIEW_COLUMNS, COL_DESC);
		int rows = c.getCount();
		String[] recent = new String[rows];
		if (c.moveToFirst()) {
			int index = 0;
			do {
				// Column 0 is the description, the only column in RECENT_VIEW_COLUMNS.
				recent[index++] = c.getString(0);
			} while (c.moveToNext());
		}
		c.close();
		return recent;
	}

	/**
	 * Returns null when no row has this id in the view, which includes rows that exist in the
	 * table but belong to the other try-me mode.
	 */
	public static Mileage get(Context context, long id) throws SQLException {
		Mileage m = null;
		Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, "_id = ?", new String[]{Long.toString(id)});
		if (c.moveToFirst()) {
			m = new Mileage(c);
		}
		if (c != null) {
			c.close();
		}
		return m;
	}
	
	/**
	 * Deletes from the table by _id whatever the row's mode and returns the count given by the
	 * Transaction.
	 */
	public static int delete(Transaction tx, long id) {
		return tx.delete(TABLE_NAME, "_id = ?", new String[]{Long.toString(id)});
	}
	
	/**
	 * The null argument array is fine because DELETE_ALL_WHERE has no placeholders.
	 */
	public static int deleteAll(Transaction tx) {
		return tx.delete(TABLE_NAME, DELETE_ALL_WHERE, null);
	}
	
	public void doCreate(SQLiteDatabase db) {
		new DbCreator().doCreate(db);
	}

	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		new DbCreator().doUpgrade(db, oldVersion, newVersion);
	}
	
	/**
	 * Holds the schema statements used by doCreate and doUpgrade; each call creates a new
	 * instance, and it keeps no state between calls.
	 */
	static class DbCreator {
		public void doCreate(SQLiteDatabase db) {
			// The foreign key on day_id deletes a day's mileage rows along with the day when
			// SQLite enforces foreign keys; trip_id has no such link. try_me is not null, so every
			// insert must supply it, which save always does.
			String createTableText = "create table " + TABLE_NAME + " (_id integer primary key autoincrement,\n" +
			   "   " + COL_TRIP_ID + " integer not null,\n" +
			   "   " + COL_DAY_ID + " integer not null,\n" +
			   "   " + COL_DESC + " text,\n" +
			   "   " + COL_QUANTITY + " decimal,\n" +
			   "   " + COL_QUANTITY_UNIT + " text,\n" +
			   "   " + COL_EXP_RULE + " text,\n" +
			   "   " + COL_EXP_CODE + " text,\n" +
			   "   " + COL_EXP_COST + " decimal,\n" +
			   "   " + COL_EXP_DESC + " text,\n" +
			   "   " + COL_XFER_STATE + " integer,\n" +
			   "   " + COL_XFER_MSG + " text,\n" +
			   "   " + COL_PROJ_ID + " text,\n" +
			   "   " + COL_SUB_PROJ_ID + " text,\n" + 
			   "   " + COL_PROJECT_ACTIVITY + " text,\n" +			  
			   "   " + COL_TRY_ME + " boolean not null,\n" + 
			   COL_PIC_FILE + " text,\n" +
			   "   " + COL_PIC_XFER_STATE + " integer,\n" +
			   "   " + COL_PIC_XFER_MSG + " text,\n" +
			   "   " + COL_GROSS_COST + " decimal,\n" +
			   "   foreign key (" + COL_DAY_ID + ") references day_tab(_id) on delete cascade)";

			// Indexes for the trip_id and day_id filters used by the getAll readers.
			String createTripIndexText = "create index " + TABLE_NAME + "_ix1 on " + TABLE_NAME + " (" + COL_TRIP_ID + ")"; 
			String createDayIndexText = "create index " + TABLE_NAME + "_ix2 on " + TABLE_NAME + " (" + COL_DAY_ID + ")"; 

			db.execSQL(createTableText);
			db.execSQL(createTripIndexText);
			db.execSQL(createDayIndexText);
			createView(db);
		}

		public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The steps are cumulative and run in ascending order; for example oldVersion 8 runs
			// all three steps, while oldVersion 12 runs only the version 13 step. The views are
			// rebuilt once at the end, and only if some step changed the table.
			boolean viewMustBeReCreated = false;
			
			if (oldVersion < 9) {
				upgradeToVersion9(db);
				viewMustBeReCreated = true;
			}

			if (oldVersion < 12) {
				upgradeToVersion12(db);
				viewMustBeReCreated = true;
			}
			
			if (oldVersion < 13) {
				upgradeToVersion13(db);
				viewMustBeReCreated = true;
			}
			
			if (viewMustBeReCreated) {
				createView(db);
			}
		}

		/**
		 * Drops the recent view before the main view because it selects from it, then creates them
		 * in the opposite order; "if exists" lets this run on a fresh database as well.
		 */
		private void createView(SQLiteDatabase db) {
			String dropViewText = "drop view if exists " + VIEW_NAME;
			String dropRecentViewText = "drop view if exists " + RECENT_VIEW_NAME;
			
			String createViewText = "create view " + VIEW_NAME + " as select\n" +
			   "   " + TABLE_NAME + ".*\n" +
			   "   from " + TABLE_NAME + ", tryme_tab" + 
			   " where " + TABLE_NAME + "." + COL_TRY_ME + " in (select tryme_tab.is_tryme_mode from tryme_tab)";
			
			String createRecentViewText = "create view " + RECENT_VIEW_NAME + " as select distinct\n" +
			   "   " + COL_DESC + "\n" +
			   "   from " + VIEW_NAME;
			
			db.execSQL(dropRecentViewText);			
			db.execSQL(dropViewText);
			db.execSQL(createViewText);
			db.execSQL(createRecentViewText);
		}
		
		/**
		 * Adds the three project columns; rows that already exist get null in each new column.
		 */
		private void upgradeToVersion9(SQLiteDatabase db) {
			String addProjectIdText = "alter table " + TABLE_NAME + " add " + COL_PROJ_ID + " text";
			String addSubProjectIdText = "alter table " + TABLE_NAME + " add " + COL_SUB_PROJ_ID + " text";
			String addProjectActivityText = "alter table " + TABLE_NAME + " add " + COL_PROJECT_ACTIVITY + " text";
			db.execSQL(addProjectIdText);
			db.execSQL(addSubProjectIdText);
			db.execSQL(addProjectActivityText);
		}
		
		/**
		 * Adds the picture columns; on existing rows the picture transfer state starts as null
		 * rather than a stored state value.
		 */
		private void upgradeToVersion12(SQLiteDatabase db) {
			String addPictureFileText = "alter table " + TABLE_NAME + " add " + COL_PIC_FILE + " text";
			String addPicTransferStateText = "alter table " + TABLE_NAME + " add " + COL_PIC_XFER_STATE + " integer";
			String addPicTransferMsgText = "alter table " + TABLE_NAME + " add " + COL_PIC_XFER_MSG + " text";
			db.execSQL(addPictureFileText);
			db.execSQL(addPicTransferStateText);
			db.execSQL(addPicTransferMsgText);			
		}
		
		/**
		 * Adds gross_cost as a nullable decimal; rows that already exist have null there until
		 * they are saved again.
		 */
		private void upgradeToVersion13(SQLiteDatabase db) {
			String addGrossCostText = "alter table " + TABLE_NAME + " add " + COL_GROSS_COST + " decimal";
			db.execSQL(addGrossCostText);
		}							
	}
}
