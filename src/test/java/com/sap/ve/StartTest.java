/*
 * Launches the app as the home screen would and checks that it opens on the Documents tab with a
 * Gear Pump tile among the samples.
 */
package com.sap.ve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensDocumentsTabWithCopiedSamples() throws Exception {
		VisualEnterpriseMainActivity main = Launcher.start();
		assertEquals("DOCUMENTS_TAB", main.getTabTag());
		assertTrue(Launcher.tiles(main).contains("Gear Pump"));
	}
}
