/*
 * Keeps at most one "Please wait" dialog for the app: showing a new one dismisses the previous
 * one, and dismissWaitDialog closes and forgets it, doing nothing if none is shown.
 */
package com.sap.ve;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

public class VEViewerApplication extends Application {
	private AlertDialog m_alertDialog = null;

	public void createWaitDialog(Activity activity) {
		if (m_alertDialog != null) {
			m_alertDialog.dismiss();
			m_alertDialog = null;
		}
		m_alertDialog = new AlertDialog.Builder(activity).create();

		// Setting Dialog Title
		m_alertDialog.setTitle("Please wait");
		// Setting Dialog Message
		m_alertDialog.setMessage("Please wait when loading or unloading files");
		// Showing Alert Message
		m_alertDialog.show();
	}

	public void dismissWaitDialog() {
		if (m_alertDialog != null) {
			m_alertDialog.dismiss();
			m_alertDialog = null;
		}
	}
}
