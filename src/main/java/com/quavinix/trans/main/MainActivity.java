/*
 * An empty screen, opened after a successful login.
 */
package com.quavinix.trans.main;

public class MainActivity extends BaseActivity {
}
