/*
 * Maps each transfer state to the integer stored in the database, and back.
 */
package com.draterio.triptracker10;

/**
 * Whether a row has been sent to the server.
 */
public enum TransferState {
	NOT_SENT(0),
	SENT(1),
	FAILED(2);

	private final int dbValue;

	TransferState(int dbValue) {
		this.dbValue = dbValue;
	}

	public int getDbValue() {
		return dbValue;
	}

	/**
	 * Searches the three states: 2 gives FAILED, while any other number, such as 3, throws.
	 */
	public static TransferState getValue(int dbValue) {
		for (TransferState state : values()) {
			if (state.dbValue == dbValue) {
				return state;
			}
		}
		throw new IllegalArgumentException("Unknown transfer state " + dbValue);
	}
}
