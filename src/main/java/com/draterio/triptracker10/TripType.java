package com.draterio.triptracker10;

/**
 * Kind of a trip: a journey, or a periodic report of the costs of a period.
 */
public enum TripType {
	TRIP(0),
	PERIODIC_REPORT(1);

	private final int dbValue;

	TripType(int dbValue) {
		this.dbValue = dbValue;
	}

	public int getDbValue() {
		return dbValue;
	}

	public static TripType getValue(int dbValue) {
		for (TripType type : values()) {
			if (type.dbValue == dbValue) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown trip type " + dbValue);
	}
}
