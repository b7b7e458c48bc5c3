/*
 * Stores one user's login session in a preferences file named for the uid, such as im_session_42
 * for uid 42. Every setter only stages a value on the one shared Editor. Nothing reaches storage
 * until commit() is called, so a session that is never committed is lost.
 */
package com.quavinix.trans.main.common;

import android.content.Context;
import android.content.SharedPreferences;

public class IMSession {

	private SharedPreferences.Editor editor;

	public IMSession(Context context, long uid) {
		editor = context.getSharedPreferences("im_session_" + uid, Context.MODE_PRIVATE).edit();
	}

	public void setAccessToken(String accessToken) {
		editor.putString("access_token", accessToken);
	}

	public void setRefreshToken(String refreshToken) {
		editor.putString("refresh_token", refreshToken);
	}

	public void setExpiresIn(long expiresIn) {
		editor.putLong("expires_in", expiresIn);
	}

	public void setAesData(String aeskey, String aesiv) {
		editor.putString("aeskey", aeskey).putString("aesiv", aesiv);
	}

	public void setTokenTimestamp() {
		// Records the wall-clock time in milliseconds at the moment of this call, not at commit.
		editor.putLong("token_timestamp", System.currentTimeMillis());
	}

	public void commit() {
		editor.commit();
	}
}
