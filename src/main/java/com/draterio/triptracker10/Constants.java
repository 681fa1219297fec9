package com.draterio.triptracker10;

public final class Constants {
	/**
	 * Holds only static constants, so instances are never created.
	 */
	private Constants() {}
	
	public static final String WAKEUP_ALARM_INTENT = "com.draterio.triptracker10.wakeup";
	public static final String KEY_PREF_DELETE_OLD_TRIPS_INTERVAL = "triptracker10.preferences.delete_old_trips_interval";
	
	/**
	 * Request code for TryMe mode activities
	 */
	public static final int TRYME_MODE_REQUEST = 10000;

	/**
	 * Retry interval (30 min) for retrying data transfer.
	 */
	public static final long TRANSFER_RETRY_INTERVAL = 30 * 60 * 1000;	
}
