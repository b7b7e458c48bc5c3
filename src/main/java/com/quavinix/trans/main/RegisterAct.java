/*
 * An empty screen, opened by the login screen's register link.
 */
package com.quavinix.trans.main;

public class RegisterAct extends BaseActivity {
}
