/*
 * Replaces the test framework's own handling of an activity's managed dialogs with the platform's
 * handling. Each override forwards through a reflector whose direct calls run the real Activity
 * code. So the dialogs live in the activity's own records, and onPrepareDialog runs before every
 * show.
 */
package com.sap.ve;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host part: Robolectric's activity shadow keeps managed dialogs in its own map and prepares a
 * dialog only when it first creates it. This shadow lets the framework's own showDialog,
 * dismissDialog and removeDialog run, as on a device (onPrepareDialog before every show).
 */
@Implements(Activity.class)
public class RealManagedDialogs extends ShadowActivity {

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// realActivity is the activity this shadow is bound to, and the reflector reaches its
		// unshadowed method.
		return reflector(Framework.class, realActivity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(Framework.class, realActivity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Framework.class, realActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Framework {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
