/*
 * Checks the local-name editor. It opens with the name from the intent; Save returns RESULT_OK
 * with the edited name and both ids, and Cancel returns RESULT_CANCELED. Either button closes the
 * screen.
 */
package com.draterio.triptracker10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class SetSubProjectLocalNameActivityTest extends AppTest {

	/**
	 * The ids P1 and S1 are expected back unchanged in the result, so the caller can tell which
	 * sub-project the name belongs to.
	 */
	private SetSubProjectLocalNameActivity open() {
		Intent intent = new Intent(app, SetSubProjectLocalNameActivity.class)
				.putExtra("local_name", "Design").putExtra("project_id", "P1").putExtra("sub_project_id", "S1");
		return Robolectric.buildActivity(SetSubProjectLocalNameActivity.class, intent).setup().get();
	}

	@Test
	public void saveReturnsTheEditedNameWithTheIds() {
		SetSubProjectLocalNameActivity screen = open();
		EditText name = screen.findViewById(R.id.set_sub_project_local_name_text);
		assertEquals("Design", name.getText().toString());
		name.setText("My design");
		screen.findViewById(R.id.set_sub_project_local_name_save_button).performClick();

		ShadowActivity shadow = shadowOf(screen);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		Intent result = shadow.getResultIntent();
		// The three values are joined into one string so that a single assertion reports all of
		// them.
		assertEquals("My design P1 S1", result.getStringExtra("local_name") + " " + result.getStringExtra("project_id")
				+ " " + result.getStringExtra("sub_project_id"));
	}

	@Test
	public void cancelReturnsCanceled() {
		SetSubProjectLocalNameActivity screen = open();
		screen.findViewById(R.id.set_sub_project_local_name_cancel_button).performClick();

		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}
}
