/*
 * Wraps the app's default SharedPreferences and writes each value with an immediate synchronous
 * commit.
 */
package com.quavinix.trans.main.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtils {

	private SharedPreferences sp;

	public PreferenceUtils(Context context) {
		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * The context argument is ignored; reads always go to the preferences fetched in the
	 * constructor.
	 */
	public boolean getPrefBoolean(String key, boolean defValue, Context context) {
		return sp.getBoolean(key, defValue);
	}

	public void setPrefBoolean(String key, boolean value) {
		// commit blocks until the value is stored, and its boolean result is dropped.
		sp.edit().putBoolean(key, value).commit();
	}

	public void setPrefString(String key, String value) {
		sp.edit().putString(key, value).commit();
	}
}
