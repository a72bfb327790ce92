/*
 * An empty shadow registered for TabHost and its TabSpec, so neither gets the test framework's
 * replacement behaviour and both run the framework code.
 */
package com.sap.ve;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host part: Robolectric's own TabHost shadow makes no tab indicators, which the app looks up.
 * This empty shadow replaces it, so the framework's TabHost runs as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
