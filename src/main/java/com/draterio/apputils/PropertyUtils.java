package com.draterio.apputils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads and writes string properties in the default shared preferences, the same store that the
 * settings screen writes.
 */
public final class PropertyUtils {
	private PropertyUtils() {}

	public static String get(Context context, String key, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}

	/**
	 * A null value removes the property.
	 */
	public static void set(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
	}
}
