/*
 * Holds the server URLs; the version check posts to the same URL as sign-in.
 */
package com.quavinix.trans.main;

public class ConstantNet {

	// The system property signin.url; by default this machine, where stubs/SignInServer.java listens.
	public static final String LOGIN = System.getProperty("signin.url", "http://127.0.0.1:8780/oauth/token");
	public static final String UPDATECHECK = LOGIN;
}
