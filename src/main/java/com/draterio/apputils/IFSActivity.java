package com.draterio.apputils;

import android.app.Activity;

/**
 * Base class of the app's plain screens.
 */
public class IFSActivity extends Activity {
}
