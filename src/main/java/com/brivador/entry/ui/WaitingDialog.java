/*
 * A ProgressDialog subclass that adds nothing beyond taking its context.
 */
package com.brivador.entry.ui;

import android.app.ProgressDialog;
import android.content.Context;

public class WaitingDialog extends ProgressDialog {
	public WaitingDialog(Context context) {
		super(context);
	}
}
