/*
 * Static helpers that hash the login password and show short toasts.
 */
package com.quavinix.trans.main.bean;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.content.Context;
import android.widget.Toast;

public class Utils {

	// The password as it is sent: its MD5 as lowercase hex.
	public static String getPwd(String pwd) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(pwd.getBytes(StandardCharsets.UTF_8));
			// BigInteger(1, …) reads the digest as positive, and %032x pads it with zeros. The
			// result is therefore always 32 hex digits, even when the first byte is below 0x10.
			return String.format("%032x", new BigInteger(1, md5));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void toastShort(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
