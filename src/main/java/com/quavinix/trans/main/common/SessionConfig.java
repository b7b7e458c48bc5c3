/*
 * Remembers the last signed-in user in the session_config preferences, so the login screen can
 * fill in that account.
 */
package com.quavinix.trans.main.common;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionConfig {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("session_config", Context.MODE_PRIVATE);
	}

	public static void setLastUser(Context context, long uid, String account) {
		prefs(context).edit().putLong("last_uid", uid).putString("last_account", account).commit();
	}

	public static String getLastUserAccount(Context context) {
		// Returns an empty string when no account was ever saved.
		return prefs(context).getString("last_account", "");
	}
}
