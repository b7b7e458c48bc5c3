/*
 * Holds a parsed login answer. Its field names match the answer's JSON keys exactly, with uid,
 * aeskey and aesiv nested under parameter.
 */
package com.quavinix.trans.main.bean;

public class LoginUserBean {

	public String access_token;
	public String refresh_token;
	public long expires_in;
	public Parameter parameter;

	public String getAccess_token() {
		return access_token;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public long getExpires_in() {
		return expires_in;
	}

	public Parameter getParameter() {
		return parameter;
	}

	public static class Parameter {

		/**
		 * In the tests, the uid "42" ends up naming the im_session_42 preferences file.
		 */
		public String uid;
		public String aeskey;
		public String aesiv;

		public String getUid() {
			return uid;
		}

		public String getAeskey() {
			return aeskey;
		}

		public String getAesiv() {
			return aesiv;
		}
	}
}
