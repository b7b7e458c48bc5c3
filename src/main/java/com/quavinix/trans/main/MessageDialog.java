/*
 * A two-button alert dialog that sends every button click to its own onClick. There the positive
 * button goes to the confirm listener and any other button goes to the cancel listener.
 */
package com.quavinix.trans.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MessageDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private OnConfirmListener confirmListener;
	private OnCancelListener cancelListener;

	/**
	 * Both listeners must be non-null, because onClick calls them without a check and a null one
	 * throws NullPointerException.
	 */
	public MessageDialog(Context context, int theme, String message, OnConfirmListener confirmListener,
			OnCancelListener cancelListener) {
		super(context, theme);
		this.confirmListener = confirmListener;
		this.cancelListener = cancelListener;
		setMessage(message);
		// Both buttons register this dialog as their listener, so onClick can tell them apart only
		// by the value of which.
		setButton(BUTTON_POSITIVE, "确定", this);
		setButton(BUTTON_NEGATIVE, "取消", this);
	}

	// Each button calls its listener, then the dialog closes.
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE) {
			confirmListener.onConfirm();
		} else {
			cancelListener.onCancel();
		}
	}

	public interface OnConfirmListener {
		void onConfirm();
	}

	public interface OnCancelListener {
		void onCancel();
	}
}
