/*
 * Builds the settings screen from the preferences XML and wires two entries by hand. The try-me
 * checkbox shows the application's current mode, and any click on it switches the app into try-me
 * mode and closes the screen. The delete-old-trips list preference has a summary that names the
 * chosen option. That name is found by matching the stored number against the parallel value and
 * label arrays, and it is refreshed on every change.
 */
package com.draterio.triptracker10;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.draterio.apputils.IFSPreferenceActivity;
import com.draterio.apputils.PropertyUtils;

/**
 * Implementation class for TripTracker settings and preferences
 *
 */
public class SettingsActivity extends IFSPreferenceActivity {
	private static final String KEY_PREF_TRY_ME_MODE = "triptracker10.preferences.try_me";

	// vars for delete old trips option
	private String summaryTemplate;
	private String[] deleteOptions;
	private String[] deleteValues;
	
	private String notSet;
	private ListPreference deletePref;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		
		addPreferencesFromResource(R.xml.preferences);
		
		summaryTemplate = getString(R.string.settings_delete_old_summary);
		deleteOptions = getResources().getStringArray(R.array.delete_old_trips_options);
		deleteValues = getResources().getStringArray(R.array.delete_old_trips_values);
		notSet = getString(R.string.settings_delete_old_not_set);
		
		CheckBoxPreference cbTryMe = (CheckBoxPreference) findPreference(KEY_PREF_TRY_ME_MODE);
    	TripTrackerApplication application = (TripTrackerApplication) getApplication();
        boolean isTrying = application.isTrying();
        cbTryMe.setChecked(isTrying);
        cbTryMe.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				switchToTryMe();
				return true;
			}
        });
		
		// set the summary
		String currentDeleteValue = PropertyUtils.get(this, Constants.KEY_PREF_DELETE_OLD_TRIPS_INTERVAL, "not_set");
		// A missing setting is stored as "-1", so the value always parses as an integer both here
		// and in later reads.
		if ("not_set".equals(currentDeleteValue)) {
			currentDeleteValue = "-1";
			PropertyUtils.set(this, Constants.KEY_PREF_DELETE_OLD_TRIPS_INTERVAL, currentDeleteValue);
		}
		
		deletePref = (ListPreference) findPreference(Constants.KEY_PREF_DELETE_OLD_TRIPS_INTERVAL);
		// The summary is built from the stored value here and from the new value in the change
		// listener. The listener returns true, so the new value is stored as well.
		deletePref.setSummary(String.format(summaryTemplate, getCurrentDeleteOption(currentDeleteValue)));
		
		deletePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				deletePref.setSummary(String.format(summaryTemplate, getCurrentDeleteOption((String)newValue)));
				return true;
			}
		});
	}
	
	/**
	 * Runs on every checkbox click, whichever way it was toggled. It turns on try-me and first-run
	 * in the application, then returns RESULT_OK to the caller and closes.
	 */
	public void switchToTryMe() {
    	TripTrackerApplication application = (TripTrackerApplication) getApplication();
        application.setTryMe(true);
        application.setFirstRun(true);
        setResult(RESULT_OK);
        finish();
	}

	// helper method that gets the option from a stored value
	private String getCurrentDeleteOption(String valueString) {
		// Compares numerically, so "07" would match "7", and a non-numeric string makes parseInt
		// throw NumberFormatException. A value found at index 2 of deleteValues returns
		// deleteOptions[2]. A value that is not in the array returns the "not set" text.
		int currentDeleteValue = Integer.parseInt(valueString);
		String deleteOption = notSet;
        for (int i = 0; i < deleteValues.length; i++) {
    		if (currentDeleteValue == Integer.parseInt(deleteValues[i])) {
    			deleteOption = deleteOptions[i];
    			break;
    		}
        }
        return deleteOption;
	}
}
