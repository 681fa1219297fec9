/*
 * Exercises the mileage report screen under Robolectric: entering a route and distance,
 * recalculating price and amount when the expense code changes, and choosing a project through
 * ProjectChooserActivity. It also covers validation toasts, rollback on a failed save, read-only
 * display for a finished trip, and the camera flow with its storage permission. basicData seeds
 * two mileage codes, one other code, and a real and a dummy project with one activity each. open
 * creates the trip and day once per test and passes the mileage id, which is 0 for a new entry.
 */
package com.draterio.triptracker10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MileageReportActivityTest extends AppTest {
	private long tripId;
	private long dayId;

	@Before
	public void basicData() {
		// The first test relies on KM-CAR being shown at spinner position 0 and KM-TRAILER at
		// position 1.
		insert("insert into expense_code (expense_rule, expense_code, description, price, is_mileage) values ('TRAVEL', 'KM-CAR', 'Own car', 0.25, 1)");
		insert("insert into expense_code (expense_rule, expense_code, description, price, is_mileage) values ('TRAVEL', 'KM-TRAILER', 'Own car with trailer', 0.43, 1)");
		insert("insert into expense_code (expense_rule, expense_code, description, price, is_mileage) values ('TRAVEL', 'NIGHT', 'Night', 15.5, 0)");
		insert("insert into project (project_id, sub_project_id, local_name, is_dummy) values ('P1', 'S1', 'Crane design', 0)");
		// P0 is marked is_dummy 1 and uses a single space as its sub-project id; the
		// periodic-report test expects the screen to refuse it.
		insert("insert into project (project_id, sub_project_id, local_name, is_dummy) values ('P0', ' ', 'No project yet', 1)");
		insert("insert into activity (project_id, sub_project_id, short_name, description) values ('P1', 'S1', 'DES', 'Design work')");
		insert("insert into activity (project_id, sub_project_id, short_name, description) values ('P0', ' ', 'NONE', 'Nothing')");
	}

	private MileageReportActivity open(TripState state, TripType type, long mileageId) {
		// tripId stays 0 until the first call, so later calls reopen the same trip and day and
		// ignore state and type. tripNotInProgressOpensReadOnly sets tripId itself first, so this
		// branch is skipped there.
		if (tripId == 0) {
			tripId = trip(state, type, 0);
			dayId = day(tripId, 0);
		}
		Intent intent = new Intent(app, MileageReportActivity.class).putExtra("trip_id", tripId).putExtra("day_id", dayId)
				.putExtra("mileage_id", mileageId);
		return Robolectric.buildActivity(MileageReportActivity.class, intent).setup().get();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void enter(Activity screen, String route, String distance) {
		((EditText) screen.findViewById(R.id.mileage_report_route_description)).setText(route);
		((EditText) screen.findViewById(R.id.mileage_report_route_length)).setText(distance);
	}

	/**
	 * The project button must start ProjectChooserActivity for a result. The test then feeds back
	 * RESULT_OK with the project, subproject and shortname extras, the same keys the chooser test
	 * reads from its result.
	 */
	private static void chooseProject(Activity screen, String project, String subProject, String shortName) {
		screen.findViewById(R.id.mileage_report_project_activity_button).performClick();
		ShadowActivity shadow = shadowOf(screen);
		Intent chooser = shadow.getNextStartedActivityForResult().intent;
		assertEquals(ProjectChooserActivity.class.getName(), chooser.getComponent().getClassName());
		shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("project", project)
				.putExtra("subproject", subProject).putExtra("shortname", shortName));
	}

	@Test
	public void savesAnEntryWithItsCodePriceAndAmount() {
		MileageReportActivity screen = open(TripState.IN_PROGRESS, TripType.TRIP, 0);
		enter(screen, "Home - Office", "120");
		// The amount is price times distance: 0.25 × 120 = 30.00, shown with two decimals.
		assertEquals("0.25 30.00", text(screen, R.id.mileage_report_price) + " " + text(screen, R.id.mileage_report_amount));
		((Spinner) screen.findViewById(R.id.mileage_report_code)).setSelection(1);
		// Idling the main looper lets the spinner's selection callback run, so price and amount
		// are recalculated: 0.43 × 120 = 51.60.
		shadowOf(screen.getMainLooper()).idle();
		assertEquals("0.43 51.60", text(screen, R.id.mileage_report_price) + " " + text(screen, R.id.mileage_report_amount));
		chooseProject(screen, "P1", "S1", "DES");
		assertEquals("Crane design Design work", text(screen, R.id.mileage_report_project) + " " + text(screen, R.id.mileage_report_project_activity));
		screen.findViewById(R.id.mileage_report_ok_button).performClick();

		assertTrue(screen.isFinishing());
		// On a TRIP the chosen project is not stored: project_id stays null even though P1 was
		// picked, while the periodic-report test stores it. expense_cost holds the unit price
		// 0.43, not the amount.
		assertEquals("Home - Office|120|KM-TRAILER|0.43|null", query("select description || '|' || quantity || '|' || expense_code"
				+ " || '|' || expense_cost || '|' || ifnull(project_id, 'null') from mileage"));
		// Reopening with the saved row id shows the distance as a double, "120.0", and the route
		// field offers the earlier description as its first suggestion.
		screen = open(TripState.IN_PROGRESS, TripType.TRIP, Long.parseLong(query("select _id from mileage")));
		assertEquals("120.0", text(screen, R.id.mileage_report_route_length));
		assertEquals("Home - Office", ((AutoCompleteTextView) screen.findViewById(R.id.mileage_report_route_description)).getAdapter().getItem(0));
	}

	@Test
	public void refusesABadDistanceAndAMissingOrDummyProjectOnPeriodicReports() {
		// This test expects a project to be required under two conditions: a configuration row
		// with project_handling 1 and a PERIODIC_REPORT trip.
		insert("insert into configuration (force_default_company, project_handling, one_report_per_trip, handle_media) values (0, 1, 0, 0)");
		MileageReportActivity screen = open(TripState.IN_PROGRESS, TripType.PERIODIC_REPORT, 0);
		View ok = screen.findViewById(R.id.mileage_report_ok_button);
		// A non-number and a negative number both get the same distance toast, and the screen
		// stays open.
		for (String distance : new String[] {"abc", "-5"}) {
			enter(screen, "Route", distance);
			ok.performClick();
			assertEquals("Enter a valid distance.", ShadowToast.getTextOfLatestToast());
		}
		enter(screen, "Route", "10");
		ok.performClick();
		assertEquals("Choose a valid project and activity.", ShadowToast.getTextOfLatestToast());
		chooseProject(screen, "P0", " ", "NONE");
		// Resetting the toast record means the next assertion proves that a new toast was shown
		// for the dummy project, not the one left over from before.
		ShadowToast.reset();
		ok.performClick();
		assertEquals("Choose a valid project and activity.", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		chooseProject(screen, "P1", "S1", "DES");
		ok.performClick();
		assertTrue(screen.isFinishing());
		assertEquals("P1 S1 DES", query("select project_id || ' ' || sub_project_id || ' ' || project_activity from mileage"));
	}

	@Test
	public void failedSaveRollsBackAndKeepsTheScreenOpen() {
		MileageReportActivity screen = open(TripState.IN_PROGRESS, TripType.TRIP, 0);
		// A trigger aborts every update of day_tab, so saving must fail; no mileage_tab row may be
		// left and the screen stays open.
		db().execSQL("create trigger no_day_save before update on day_tab begin select raise(abort, 'refused'); end");
		enter(screen, "Route", "10");
		screen.findViewById(R.id.mileage_report_ok_button).performClick();

		assertFalse(screen.isFinishing());
		assertEquals("0", query("select count(*) from mileage_tab"));
	}

	@Test
	public void tripNotInProgressOpensReadOnly() {
		// Set here so that open skips its own creation and uses the finished trip that the stored
		// entry belongs to.
		tripId = trip(TripState.FINISHED, TripType.TRIP, 0);
		dayId = day(tripId, 0);
		// The row is written straight into the table with quantity 40 and price 0.25, so the
		// screen only has to display it.
		long mileageId = insert("insert into mileage_tab (trip_id, day_id, description, quantity, expense_rule, expense_code,"
				+ " expense_cost, try_me) values (?, ?, 'Old route', 40, 'TRAVEL', 'KM-CAR', 0.25, 0)", tripId, dayId);
		MileageReportActivity screen = open(TripState.FINISHED, TripType.TRIP, mileageId);

		for (int id : new int[] {R.id.mileage_report_ok_button, R.id.mileage_report_route_description,
				R.id.mileage_report_route_length, R.id.mileage_report_code}) {
			assertFalse(screen.findViewById(id).isEnabled());
		}
		// Price and amount are still computed for a read-only entry: 0.25 × 40 = 10.00.
		assertEquals("0.25 10.00", text(screen, R.id.mileage_report_price) + " " + text(screen, R.id.mileage_report_amount));
	}

	@Test
	public void takesAPhotoWithTheCameraAndSavesIt() throws Exception {
		// handle_media 1, a camera feature and mounted external storage are all set up before the
		// screen opens, so it is built with them in place.
		insert("insert into configuration (force_default_company, project_handling, one_report_per_trip, handle_media) values (0, 0, 0, 1)");
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MileageReportActivity screen = open(TripState.IN_PROGRESS, TripType.TRIP, 0);
		screen.findViewById(R.id.add_mileage_picture_button).performClick();
		// The first click only asks for the storage permission. The camera starts after the test
		// grants it and delivers the result itself through onRequestPermissionsResult with request
		// code 1.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera gets a content URI, while the file itself already exists under
		// TripTracker/.mileage on external storage; the test takes the first file there.
		assertEquals("content", ((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
		File picture = new File(Environment.getExternalStorageDirectory(), "TripTracker/.mileage").listFiles()[0];
		// Writes an 8×8 JPEG into the prepared file, as the camera app would, before the result is
		// delivered.
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// A null data intent is passed, so the screen has to rely on the file it created rather
		// than on result data.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);

		assertEquals(View.VISIBLE, screen.findViewById(R.id.mileage_picture).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.add_mileage_picture_button).getVisibility());
		enter(screen, "Route", "10");
		screen.findViewById(R.id.mileage_report_ok_button).performClick();
		// The saved row holds the absolute path of that same file.
		assertEquals(picture.getAbsolutePath(), query("select picture_file from mileage"));
	}
}
