package com.draterio.apputils;

import android.app.ListActivity;

/**
 * Base class of the app's list screens.
 */
public class IFSListActivity extends ListActivity {
}
