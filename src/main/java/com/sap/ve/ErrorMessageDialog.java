/*
 * Builds the dialog but does not show it. Back and outside touches cannot dismiss it, so the OK
 * button is the only way out, and its null listener just closes the dialog.
 */
package com.sap.ve;

import android.app.AlertDialog;
import android.content.Context;

// Builds the alert that reports a file's load error; the caller shows it
public class ErrorMessageDialog {

	public static AlertDialog showTitleAndMessageDialog(Context context, String title, String message) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setCancelable(false).setPositiveButton(android.R.string.ok, null).create();
	}
}
