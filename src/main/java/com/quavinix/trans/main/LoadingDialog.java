/*
 * Builds a ProgressDialog with the given message but does not show it, so the caller must call
 * show().
 */
package com.quavinix.trans.main;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog {

	public static Dialog createLoadingDialog(Context context, String msg) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		return dialog;
	}
}
