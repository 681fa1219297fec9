/*
 * Shows and edits the meal deduction, taxable meal benefit and own-accommodation flags of one day
 * of a trip. onCreate loads the trip and the day from the ids in the intent, then the day's
 * deduction record, fills the check boxes from it, and disables editing unless the trip is in
 * progress. The OK button goes through validateAndSave, which writes the deduction and the day in
 * one transaction and closes the screen only when that succeeds. Cancel closes the screen without
 * saving.
 */
package com.draterio.triptracker10;

import android.database.SQLException;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.apputils.IFSActivity;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker10.storage.Day;
import com.draterio.triptracker10.storage.DeductionAndBenefit;
import com.draterio.triptracker10.storage.Trip;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class DeductionReportActivity extends IFSActivity implements View.OnClickListener {
	private final static String TAG = DeductionReportActivity.class.getSimpleName();
	
	private CheckBox chkDeductBreakfast;
	private CheckBox chkDeductLunch;
	private CheckBox chkDeductDinner;
	private CheckBox chkTaxBreakfast;
	private CheckBox chkTaxLunch;
	private CheckBox chkTaxDinner;
	private CheckBox chkLodging;
	
	private TextView lblDate;
	private TextView lblWeekday;
	private Button btnOK;
	private Button btnCancel;
	
	private Trip trip;
	
	private Day currentDay;
	private DeductionAndBenefit currentDeduction;
	/**
	 * Set once in onCreate: true for any trip state other than IN_PROGRESS, and it then disables
	 * the OK button and all seven check boxes.
	 */
	private boolean isReadOnly;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.deduction_report_layout);
		
		// retrieve data from intent
		trip = getCurrentTrip();
		currentDay = getCurrentDay();
		// Must run after currentDay is set, because the lookup is made by that day; null means the
		// day has no deduction record yet.
		currentDeduction = getCurrentDeduction();
		
		// views are read only unless the trip is in progress
		isReadOnly = (trip.getTripState() != TripState.IN_PROGRESS);
		
		lblWeekday = (TextView) findViewById(R.id.deduction_report_weekday);
		lblDate = (TextView) findViewById(R.id.deduction_report_date);
		
		chkDeductBreakfast = (CheckBox) findViewById(R.id.deduction_report_deduct_breakfast);
		chkDeductLunch = (CheckBox) findViewById(R.id.deduction_report_deduct_lunch);
		chkDeductDinner = (CheckBox) findViewById(R.id.deduction_report_deduct_dinner);
		chkTaxBreakfast = (CheckBox) findViewById(R.id.deduction_report_taxable_breakfast);
		chkTaxLunch = (CheckBox) findViewById(R.id.deduction_report_taxable_lunch);
		chkTaxDinner = (CheckBox) findViewById(R.id.deduction_report_taxable_dinner);
		chkLodging = (CheckBox) findViewById(R.id.deduction_report_lodging);

		// populate and hook up events
		btnOK = (Button) findViewById(R.id.deduction_report_ok_button);
		btnCancel = (Button) findViewById(R.id.deduction_report_cancel_button);
		btnCancel.setOnClickListener(this);
		btnOK.setOnClickListener(this);
		
		btnOK.setEnabled(!isReadOnly);
		chkDeductBreakfast.setEnabled(!isReadOnly);
		chkDeductLunch.setEnabled(!isReadOnly);
		chkDeductDinner.setEnabled(!isReadOnly);
		chkTaxBreakfast.setEnabled(!isReadOnly);
		chkTaxLunch.setEnabled(!isReadOnly);
		chkTaxDinner.setEnabled(!isReadOnly);
		chkLodging.setEnabled(!isReadOnly);
		
		// set trip and day header fields
		TextView headerText = (TextView) findViewById(R.id.deduction_report_header).findViewById(R.id.trip_header_purpose_text);
		headerText.setText(trip.getPurpose());

		//special title in TryMe mode
		if (((TripTrackerApplication) getApplication()).isTrying()) {
			setTitle(R.string.manifest_tryme_report_deductions_label);
		}

		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
		lblDate.setText(dateFormat.format(currentDay.getDate()));

		// The "EEEE" pattern yields the full weekday name in the default locale, shown next to the
		// short date.
		DateFormat weekdayFormat = new SimpleDateFormat("EEEE");
		lblWeekday.setText(weekdayFormat.format(currentDay.getDate()));
		
		// With no existing record the boxes keep their layout defaults and the button keeps its
		// layout text; only an existing record switches it to Save.
		if (currentDeduction != null) {
			chkDeductBreakfast.setChecked(currentDeduction.isDeductBreakfast());
			chkDeductLunch.setChecked(currentDeduction.isDeductLunch());
			chkDeductDinner.setChecked(currentDeduction.isDeductDinner());
			chkTaxBreakfast.setChecked(currentDeduction.isTaxableBreakfast());
			chkTaxLunch.setChecked(currentDeduction.isTaxableLunch());
			chkTaxDinner.setChecked(currentDeduction.isTaxableDinner());
			chkLodging.setChecked(currentDeduction.isOwnAccommodation());
		}
		
		if (currentDeduction != null) {
			btnOK.setText(R.string.general_save);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnOK) {
			// On a failed save the screen stays open with the user's choices intact, after
			// validateAndSave has shown its error toast.
			if (validateAndSave()) {
				finish();
			}
		}
		else if (v == btnCancel){
			finish();			
		}
	}
	
	private Trip getCurrentTrip() {
		Trip t = null;
		// A missing extra reads as 0, which fails the rowId > 0 check, so the method returns null
		// without any database lookup.
		long rowId = getIntent().getLongExtra("trip_id", 0L);
		if (rowId > 0) {
			t = Trip.getByRowId(this, rowId);
		}
		return t;
	}
	
	private Day getCurrentDay() {
		Day day = null;
		// Same rule as for the trip: an absent or non-positive day id gives null.
		long rowId = getIntent().getLongExtra("day_id", 0L);
		if (rowId > 0) {
			day = Day.get(this, rowId);
		}
		return day;
	}
	
	private DeductionAndBenefit getCurrentDeduction() {
		return DeductionAndBenefit.get(this, currentDay);
	}

	private boolean validateAndSave() {
		
		// Reuses the record loaded in onCreate, or creates a new one from the current day the
		// first time this day is saved.
		DeductionAndBenefit deduction = currentDeduction;
		if (deduction == null) {
			deduction = currentDay.createDeductionAndBenefit();
		}
		
		deduction.setDeductBreakfast(chkDeductBreakfast.isChecked());
		deduction.setDeductLunch(chkDeductLunch.isChecked());
		deduction.setDeductDinner(chkDeductDinner.isChecked());
		deduction.setTaxableBreakfast(chkTaxBreakfast.isChecked());
		deduction.setTaxableLunch(chkTaxLunch.isChecked());
		deduction.setTaxableDinner(chkTaxDinner.isChecked());
		deduction.setOwnAccommodation(chkLodging.isChecked());
		
		// The deduction and the day are saved in one transaction, so either both writes are
		// committed or, on an SQLException, neither is.
		Transaction tx = DbHelper.createTransaction(this);
		boolean saved;
		try {
			tx.begin();
			deduction.save(tx);
			currentDay.save(tx); // explicitly save current day as well
			tx.commit();
			saved = true;
		} catch (SQLException e) {
			// Rolls back only while the transaction is still open, so a failure that has already
			// ended it is not rolled back a second time.
			if (tx.isActive()) {
				tx.rollback();
			}
			Toast.makeText(this, R.string.general_save_error, Toast.LENGTH_LONG).show();
			saved = false;
		}
		return saved;
	}
}
