/*
 * Tests the project chooser screen, which lists projects and their activities in two cursor-backed
 * spinners and preselects what the intent names. It returns the choice as result extras and
 * remembers it for the next open. With project handling set, it refuses a dummy project or an
 * empty list. favourites seeds a current company, one real project with two activities and a dummy
 * project with one.
 */
package com.draterio.triptracker10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ProjectChooserActivityTest extends AppTest {
	private long tripId;

	@Before
	public void favourites() {
		// Every test uses one in-progress periodic report trip, passed on as trip_id.
		tripId = trip(TripState.IN_PROGRESS, TripType.PERIODIC_REPORT, 0);
		insert("insert into company (company_id, name, is_current) values ('C1', 'First Ltd', 1)");
		insert("insert into project (project_id, sub_project_id, local_name, is_dummy) values ('P1', 'S1', 'Alpha design', 0)");
		insert("insert into project (project_id, sub_project_id, local_name, is_dummy) values ('P0', ' ', 'Beta none', 1)");
		insert("insert into activity (project_id, sub_project_id, short_name, description) values ('P1', 'S1', 'DEV', 'Development')");
		insert("insert into activity (project_id, sub_project_id, short_name, description) values ('P1', 'S1', 'DOC', 'Documents')");
		insert("insert into activity (project_id, sub_project_id, short_name, description) values ('P0', ' ', 'NONE', 'Nothing')");
	}

	private ActivityController<ProjectChooserActivity> open(String project, String subProject, String shortName) {
		Intent intent = new Intent(app, ProjectChooserActivity.class).putExtra("trip_id", tripId)
				.putExtra("project", project).putExtra("subproject", subProject).putExtra("shortname", shortName);
		return Robolectric.buildActivity(ProjectChooserActivity.class, intent).setup();
	}

	/**
	 * The spinner items are database cursors, so the selected row is read from the named column.
	 */
	private String selected(Spinner spinner, String column) {
		Cursor c = (Cursor) spinner.getSelectedItem();
		return c.getString(c.getColumnIndex(column));
	}

	@Test
	public void returnsTheChosenProjectAndActivityAndRemembersThem() {
		ProjectChooserActivity chooser = open("P1", "S1", "DOC").get();
		Spinner projects = chooser.findViewById(R.id.project_chooser_project);
		Spinner activities = chooser.findViewById(R.id.project_chooser_project_activity);
		// Both the real and the dummy project are listed.
		assertEquals(2, projects.getCount());
		assertEquals("Alpha design", selected(projects, "local_name"));
		assertEquals("Documents", selected(activities, "description"));
		// Switches from the preselected DOC to position 0, which the result shows to be DEV.
		activities.setSelection(0);
		chooser.findViewById(R.id.project_chooser_ok_button).performClick();

		assertTrue(chooser.isFinishing());
		Intent result = shadowOf(chooser).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals("P1 S1 DEV", result.getStringExtra("project") + " " + result.getStringExtra("subproject") + " "
				+ result.getStringExtra("shortname"));

		// Pausing a chooser opened at DOC is what stores that choice; the next chooser, opened
		// without extras, then preselects Documents.
		open("P1", "S1", "DOC").pause();
		chooser = open(null, null, null).get();
		assertEquals("Documents", selected((Spinner) chooser.findViewById(R.id.project_chooser_project_activity), "description"));
	}

	@Test
	public void refusesAnIncompleteOrDummyChoice() {
		// Turns on project_handling, under which the dummy choice below is refused with a toast.
		insert("insert into configuration (force_default_company, project_handling, one_report_per_trip, handle_media) values (0, 1, 0, 0)");
		ProjectChooserActivity chooser = open("P0", " ", "NONE").get();
		assertEquals("Nothing", selected((Spinner) chooser.findViewById(R.id.project_chooser_project_activity), "description"));
		chooser.findViewById(R.id.project_chooser_ok_button).performClick();
		assertFalse(chooser.isFinishing());
		assertEquals("Choose a project and an activity.", ShadowToast.getTextOfLatestToast());

		// With no projects left, OK must be refused again; a count of 2 means one toast for each
		// refusal.
		db().execSQL("delete from project");
		chooser = open(null, null, null).get();
		chooser.findViewById(R.id.project_chooser_ok_button).performClick();
		assertFalse(chooser.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());
	}
}
