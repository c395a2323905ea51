/*
 * Builds the app's two dialog kinds from a title and message: an indeterminate progress dialog
 * that is returned unshown, and a one-button alert that is shown at once.
 */
package com.ObdeRel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogHelper {

	// The caller shows and cancels the dialog.
	public static ProgressDialog logindialog(Context context, String title, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		// Back presses and outside taps can't close it, so only the caller's dismiss or cancel
		// ends it.
		dialog.setCancelable(false);
		return dialog;
	}

	// Its one button closes it.
	public static void alertDialog(Context context, String title, String message, String buttonText) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(buttonText, null).show();
	}
}
