package com.draterio.triptracker10;

import android.app.Application;

import com.draterio.apputils.PropertyUtils;
import com.draterio.apputils.db.DbHelper;
import com.draterio.triptracker10.storage.TripTrackerDb;

/**
 * The application: registers the database at start and keeps the app-wide flags.
 */
public class TripTrackerApplication extends Application {
	private static final String DATABASE_NAME = "triptracker10.db";
	private static final String KEY_FIRST_RUN = "triptracker10.first_run";
	private static final String KEY_BASIC_DATA_LOADED = "triptracker10.basic_data_loaded";

	@Override
	public void onCreate() {
		super.onCreate();
		DbHelper.register(this, DATABASE_NAME, TripTrackerDb.VERSION, TripTrackerDb.getDbObjects());
	}

	/**
	 * True in try-me mode, where the app shows and edits only the try-me rows.
	 */
	public boolean isTrying() {
		return TripTrackerDb.isTryMeMode(this);
	}

	public void setTryMe(boolean tryMe) {
		TripTrackerDb.setTryMeMode(this, tryMe);
	}

	public void setFirstRun(boolean firstRun) {
		PropertyUtils.set(this, KEY_FIRST_RUN, Boolean.toString(firstRun));
	}

	public void setBasicDataLoaded(boolean loaded) {
		PropertyUtils.set(this, KEY_BASIC_DATA_LOADED, Boolean.toString(loaded));
	}
}
