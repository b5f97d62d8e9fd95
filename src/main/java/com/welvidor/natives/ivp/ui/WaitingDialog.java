package com.welvidor.natives.ivp.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;

/** A spinner shown while a request runs; back cancels it. */
public class WaitingDialog extends ProgressDialog {
	public WaitingDialog(Context context) {
		super(context);
		setCanceledOnTouchOutside(false);
	}

	/** Shrinks the shown window around the spinner. */
	public void setDialogWindowStyle() {
		getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}
}
