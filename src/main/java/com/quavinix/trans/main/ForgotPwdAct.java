/*
 * An empty screen, opened by the login screen's forgot-password link.
 */
package com.quavinix.trans.main;

public class ForgotPwdAct extends BaseActivity {
}
