package com.draterio.apputils;

import android.preference.PreferenceActivity;

/**
 * Base class of the app's settings screens.
 */
public class IFSPreferenceActivity extends PreferenceActivity {
}
