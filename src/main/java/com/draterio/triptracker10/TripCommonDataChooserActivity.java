package com.draterio.triptracker10;

import com.draterio.apputils.IFSActivity;

/**
 * Of the trip common data screen only the company choice is part of this project. Nothing here
 * chooses a company, so getCurrentCompany answers null and callers use the current company of
 * the basic data.
 */
public class TripCommonDataChooserActivity extends IFSActivity {

	public String getCurrentCompany() {
		return null;
	}
}
