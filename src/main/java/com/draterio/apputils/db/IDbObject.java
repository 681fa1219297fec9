package com.draterio.apputils.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * A storage bean that creates its tables and views, and upgrades them from older versions.
 */
public interface IDbObject {
	void doCreate(SQLiteDatabase db);

	void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
