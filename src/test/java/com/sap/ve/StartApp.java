/*
 * Runs the app from its launcher entry, prints the screen, tab and tiles it shows, and renders the
 * whole window to a PNG. When the cloud URL property is set, it taps the Cloud tab, runs the
 * service that tap started by hand, waits for the grid and renders again.
 */
package com.sap.ve;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): launches the app as a phone's launcher would, prints what the
 * main screen shows and writes its screenshot to target/start.png. With -Dcmis.url it then taps
 * the Cloud tab and shows that too (target/start-cloud.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		VisualEnterpriseMainActivity main = Launcher.start();
		System.out.println("Screen: " + main.getClass().getSimpleName());
		show(main, "target/start.png");
		if (System.getProperty("cmis.url") != null) {
			((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
			// Idling runs the work the click posted, including the service start that is read
			// next.
			shadowOf(Looper.getMainLooper()).idle();
			// the host's part: the system runs the service that the tab started
			Intent service = shadowOf(main.getApplication()).getNextStartedService();
			// Started services are only queued here, not run, so the intent is replayed into a
			// built service with flags 0 and start id 1.
			Robolectric.buildIntentService(CloudIntentService.class, service).create().startCommand(0, 1);
			// Polls up to 100 times, 100 ms apart, so about ten seconds in all, idling the main
			// looper each time so results posted to it reach the screen. It stops early once the
			// grid view exists.
			for (int i = 0; i < 100 && main.findViewById(R.id.viewerGrid) == null; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			show(main, "target/start-cloud.png");
		}
	}

	private static void show(VisualEnterpriseMainActivity main, String png) throws Exception {
		System.out.println("Tab: " + main.getTabTag());
		System.out.println("Tiles: " + Launcher.tiles(main));
		View screen = main.getWindow().getDecorView();
		// Exact specs force the window to 1080 by 1920 before layout, so its size matches the
		// bitmap it is drawn into below.
		screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png);
	}
}
