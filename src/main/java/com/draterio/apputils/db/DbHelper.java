/*
 * Holds one process-wide SQLiteOpenHelper and the static methods that open transactions and run
 * queries on it. register must run before any query or transaction, or getDatabase throws
 * IllegalStateException. Registering again closes the previous helper and replaces it. The first
 * getWritableDatabase call runs onCreate or onUpgrade, which hand the work to each bean in array
 * order.
 */
package com.draterio.apputils.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite database. The application registers it at start with the storage beans
 * that create its tables; the beans create and upgrade them in the order given.
 */
public final class DbHelper extends SQLiteOpenHelper {
	private static DbHelper instance;

	private final IDbObject[] dbObjects;

	private DbHelper(Context context, String name, int version, IDbObject[] dbObjects) {
		super(context, name, null, version);
		this.dbObjects = dbObjects;
	}

	public static synchronized void register(Context context, String name, int version, IDbObject... dbObjects) {
		if (instance != null) {
			instance.close();
		}
		// The application context is kept, so the helper holds no reference to the component that
		// registered it.
		instance = new DbHelper(context.getApplicationContext(), name, version, dbObjects);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (IDbObject dbObject : dbObjects) {
			dbObject.doCreate(db);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every bean gets the same old and new version numbers and picks its own steps; a bean
		// with an empty doUpgrade leaves its tables as they are.
		for (IDbObject dbObject : dbObjects) {
			dbObject.doUpgrade(db, oldVersion, newVersion);
		}
	}

	private static synchronized SQLiteDatabase getDatabase() {
		if (instance == null) {
			throw new IllegalStateException("No database registered");
		}
		return instance.getWritableDatabase();
	}

	public static Transaction createTransaction(Context context) {
		return new Transaction(getDatabase());
	}

	public static Cursor query(Context context, String table, String[] columns, String orderBy) {
		return query(context, table, columns, null, null, orderBy);
	}

	public static Cursor query(Context context, String table, String[] columns, String where, String[] whereArgs) {
		return query(context, table, columns, where, whereArgs, null);
	}

	public static Cursor query(Context context, String table, String[] columns, String where, String[] whereArgs, String orderBy) {
		return getDatabase().query(table, columns, where, whereArgs, null, null, orderBy);
	}
}
