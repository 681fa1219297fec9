/*
 * Drives the deduction report screen under Robolectric against the test database. It checks that
 * ticked boxes are saved and shown again, that a trip not in progress opens read-only, and that a
 * refused database write leaves no deduction row and keeps the screen open. Each test opens the
 * screen through open, which creates the trip and its day only once per test instance, so a second
 * open shows that same day's stored data.
 */
package com.draterio.triptracker10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DeductionReportActivityTest extends AppTest {
	/**
	 * Order matters, because checked builds its string in this order: "1010101" means the even
	 * positions (deduct breakfast, deduct dinner, taxable lunch, lodging) are ticked.
	 */
	private static final int[] BOXES = {R.id.deduction_report_deduct_breakfast, R.id.deduction_report_deduct_lunch,
			R.id.deduction_report_deduct_dinner, R.id.deduction_report_taxable_breakfast, R.id.deduction_report_taxable_lunch,
			R.id.deduction_report_taxable_dinner, R.id.deduction_report_lodging};

	private long tripId;
	private long dayId;

	private DeductionReportActivity open(TripState state) {
		// tripId stays 0 until the first call, so a reopen reuses the same trip and day; the state
		// argument only counts on the first call.
		if (tripId == 0) {
			tripId = trip(state, TripType.TRIP, 0);
			dayId = day(tripId, 0);
		}
		Intent intent = new Intent(app, DeductionReportActivity.class).putExtra("trip_id", tripId).putExtra("day_id", dayId);
		return Robolectric.buildActivity(DeductionReportActivity.class, intent).setup().get();
	}

	private String checked(DeductionReportActivity screen) {
		StringBuilder s = new StringBuilder();
		for (int id : BOXES) {
			s.append(((CheckBox) screen.findViewById(id)).isChecked() ? '1' : '0');
		}
		return s.toString();
	}

	@Test
	public void savesTheBoxesAndShowsThemWhenReopened() {
		DeductionReportActivity screen = open(TripState.IN_PROGRESS);
		for (int i = 0; i < BOXES.length; i += 2) {
			((CheckBox) screen.findViewById(BOXES[i])).setChecked(true);
		}
		screen.findViewById(R.id.deduction_report_ok_button).performClick();
		assertTrue(screen.isFinishing());

		screen = open(TripState.IN_PROGRESS);
		// After the reopen the saved boxes are shown and the button reads Save; the count shows
		// the first OK wrote exactly one row.
		assertEquals("1010101", checked(screen));
		assertEquals("Save", ((Button) screen.findViewById(R.id.deduction_report_ok_button)).getText().toString());
		assertEquals("1", query("select count(*) from deduction_tab"));
	}

	@Test
	public void tripNotInProgressOpensReadOnly() {
		DeductionReportActivity screen = open(TripState.FINISHED);
		assertFalse(screen.findViewById(R.id.deduction_report_ok_button).isEnabled());
		for (int id : BOXES) {
			assertFalse(screen.findViewById(id).isEnabled());
		}
	}

	@Test
	public void failedSaveRollsBackAndKeepsTheScreenOpen() {
		DeductionReportActivity screen = open(TripState.IN_PROGRESS);
		// A trigger aborts every update of day_tab. The test then expects no deduction row, so the
		// deduction write must be undone together with the failed day update.
		db().execSQL("create trigger no_day_save before update on day_tab begin select raise(abort, 'refused'); end");
		((CheckBox) screen.findViewById(R.id.deduction_report_lodging)).setChecked(true);
		screen.findViewById(R.id.deduction_report_ok_button).performClick();

		assertFalse(screen.isFinishing());
		assertEquals("0", query("select count(*) from deduction_tab"));
	}
}
