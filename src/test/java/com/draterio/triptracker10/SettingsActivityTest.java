/*
 * Checks two preferences on the settings screen. Tapping try-me turns on try-me mode and the
 * first-run flag and closes with RESULT_OK. The delete-old-trips interval names its chosen option
 * in its summary at start, after a change, and when reopened with a stored value.
 */
package com.draterio.triptracker10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.Preference;

import com.draterio.apputils.PropertyUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends AppTest {

	@Test
	public void tryMeSwitchTurnsOnTryMeAndFirstRunAndCloses() {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		Preference tryMe = settings.findPreference("triptracker10.preferences.try_me");
		// The click listener is called directly instead of through a click on the preference list.
		tryMe.getOnPreferenceClickListener().onPreferenceClick(tryMe);

		assertTrue(app.isTrying());
		assertEquals("true", PropertyUtils.get(app, "triptracker10.first_run", null));
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void intervalSummaryNamesTheChosenOption() {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		Preference interval = settings.findPreference(Constants.KEY_PREF_DELETE_OLD_TRIPS_INTERVAL);
		// The stored default is "-1", which the summary shows as Not set.
		assertEquals("-1", PropertyUtils.get(app, Constants.KEY_PREF_DELETE_OLD_TRIPS_INTERVAL, null));
		assertEquals("Delete trips after: Not set", interval.getSummary().toString());

		// The change listener rewrites the summary from the new value, so 90 gives "90 days".
		interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "90");
		assertEquals("Delete trips after: 90 days", interval.getSummary().toString());

		// Storing 30 before a fresh setup shows that the summary is built from the stored value
		// when the screen opens.
		PropertyUtils.set(app, Constants.KEY_PREF_DELETE_OLD_TRIPS_INTERVAL, "30");
		interval = Robolectric.setupActivity(SettingsActivity.class).findPreference(Constants.KEY_PREF_DELETE_OLD_TRIPS_INTERVAL);
		assertEquals("Delete trips after: 30 days", interval.getSummary().toString());
	}
}
