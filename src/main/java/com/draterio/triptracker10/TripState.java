package com.draterio.triptracker10;

/**
 * State of a trip; only a trip in progress can be edited.
 */
public enum TripState {
	IN_PROGRESS(0),
	FINISHED(1);

	private final int dbValue;

	TripState(int dbValue) {
		this.dbValue = dbValue;
	}

	public int getDbValue() {
		return dbValue;
	}

	public static TripState getValue(int dbValue) {
		for (TripState state : values()) {
			if (state.dbValue == dbValue) {
				return state;
			}
		}
		throw new IllegalArgumentException("Unknown trip state " + dbValue);
	}
}
