/*
 * Drives the Cloud tab end to end against a live repository in a separate JVM, started once and
 * reused by later tests while it stays alive. A test that stops the process makes the next @Before
 * start a fresh one, with a new port and a newly filled repository. The test plays the system's
 * part: it starts the service and the activities the app asks for, then polls the main looper
 * until results show.
 */
package com.sap.ve;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The Cloud tab against the CMIS server on this machine (CmisServer, run in its own JVM). */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

	/**
	 * Static, because JUnit makes a new CloudTest for each test while the process must outlive it.
	 */
	private static Process server;
	/**
	 * Read from the server's "CMIS " line; it changes with every new process, since each one binds
	 * a free port.
	 */
	private static String url;

	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts CmisServer in a new JVM, unless it runs, and points the app at it (a new process). */
	@Before
	public void startServer() throws Exception {
		if (server == null || !server.isAlive()) {
			// The server's stdout and stderr both go here, and its address is read back from this
			// file.
			File log = new File("target/cmis/server.log");
			String classPath = new String(Files.readAllBytes(Paths.get("target/cmis/classpath.txt"))).trim()
					+ File.pathSeparator + "target/test-classes";
			// With "stdin" the server exits once its standard input closes; this JVM holds that
			// pipe, so the server also goes when this JVM ends.
			server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
					"com.sap.ve.CmisServer", "stdin").redirectErrorStream(true).redirectOutput(log).start();
			url = null;
			// Up to 1200 polls at 100 ms, about two minutes, each rereading the whole log; the
			// loop stops early if the process dies.
			for (int i = 0; i < 1200 && url == null && server.isAlive(); i++) {
				Thread.sleep(100);
				for (String line : Files.readAllLines(log.toPath())) {
					// Keeps the text after the first five characters of the last line that starts
					// with "CMIS ".
					url = line.startsWith("CMIS ") ? line.substring(5) : url;
				}
			}
			assertTrue("CMIS server did not start, see " + log, url != null);
		}
		// Set before every test, since the address changes whenever a new process was started.
		System.setProperty("cmis.url", url);
	}

	@AfterClass
	public static void stopServer() throws InterruptedException {
		// destroy and then waitFor, so the process has surely exited when the run ends.
		System.clearProperty("cmis.url");
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void cloudTabShowsSpinnerThenFoldersThenFilesWithThumbnails() throws Exception {
		VisualEnterpriseMainActivity main = Launcher.start();
		// another screen came and went: the status receiver must be registered again
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		openCloudTab(main);
		// The spinner shows as soon as the tab asks for its service, before the service has run.
		assertEquals(View.VISIBLE, main.findViewById(R.id.progressBar1).getVisibility());
		runCloudService();
		waitFor(() -> main.findViewById(R.id.viewerGrid) != null);
		// the plain document Notes.txt is left out
		assertEquals(Arrays.asList("Empty", "Pumps", "Valves", "Pump"), Launcher.tiles(main));
		GridView grid = (GridView) main.findViewById(R.id.viewerGrid);
		// Needs four tiles, and a bitmap on tiles 1 to 3 (Pumps, Valves and Pump). Tile 0, Empty,
		// never gets a bitmap and is skipped.
		waitFor(() -> {
			Launcher.tiles(main);
			for (int i = 1; i < grid.getChildCount(); i++) {
				if (thumbnail(grid, i) == null) {
					return false;
				}
			}
			return grid.getChildCount() == 4;
		});
		for (int i = 1; i < 4; i++) {
			// the 64x48 PNGs of the documents' sap:tags
			assertEquals(64, thumbnail(grid, i).getWidth());
			assertEquals(48, thumbnail(grid, i).getHeight());
		}
		// the empty folder has no thumbnail
		assertNull(thumbnail(grid, 0));
	}

	@Test
	public void cloudFolderOpensInChildScreenWithItsFiles() throws Exception {
		VisualEnterpriseMainActivity main = listCloud();
		// Each openFolder call takes the intent the tap started and launches its own child screen.
		Activity child = openFolder(main, "Valves");
		assertEquals(Arrays.asList("Valve"), Launcher.tiles(child));
		// the subfolder Archive is left out
		assertEquals(Arrays.asList("Spare Pump"), Launcher.tiles(openFolder(main, "Pumps")));
		assertTrue(Launcher.tiles(openFolder(main, "Empty")).isEmpty());
	}

	@Test
	public void tappedFilesDownloadIntoViewerFolderAndOpenInViewer() throws Exception {
		VisualEnterpriseMainActivity main = listCloud();
		// Files from the top level and from inside a folder both land directly in the viewer
		// folder under their repository names.
		assertViewerOpens(download(main, "Pump"), "Pump.vds");
		assertViewerOpens(download(openFolder(main, "Pumps"), "Spare Pump"), "Spare Pump.vds");
		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Back on tab 0, the local Documents tab, both downloads must show as tiles.
		assertTrue(Launcher.tiles(main).containsAll(Arrays.asList("Pump", "Spare Pump")));
	}

	@Test
	public void cancelStopsDownload() throws Exception {
		VisualEnterpriseMainActivity main = listCloud();
		// The held list takes in the download task's background work instead of an executor
		// running it.
		List<Runnable> held = new ArrayList<Runnable>();
		// the download's thread has not run yet when Cancel is tapped
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Activity download = download(main, "Pump");
		download.findViewById(R.id.cancelDownload).performClick();
		// The held work runs only now, after Cancel, and must then neither open the viewer nor
		// leave a file behind.
		held.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(download.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(new File(app.getExternalFilesDir(null), "3D VE Viewer/Pump.vds").exists());
	}

	@Test
	public void serverDownStopsSpinnerWithConnectionError() throws Exception {
		// Stopped before the app starts, so the listing fails. The next test's @Before sees the
		// dead process and starts a new one.
		stopServerProcess();
		VisualEnterpriseMainActivity main = Launcher.start();
		openCloudTab(main);
		runCloudService();
		// Checked right after the service ran, with no wait: the failure has already hidden the
		// spinner.
		assertEquals(View.GONE, main.findViewById(R.id.progressBar1).getVisibility());
		assertEquals(app.getString(R.string.connection_error), dialogText());
	}

	@Test
	public void downloadWithServerDownShowsDownloadConnectionError() throws Exception {
		VisualEnterpriseMainActivity main = listCloud();
		// Stopped after the listing, so only the download fails.
		stopServerProcess();
		Activity download = download(main, "Pump");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.download_connection_error), dialogText());
		// Acknowledging the error closes the download screen without opening the viewer.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(download.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void fileGoneFromTheRepositoryShowsDownloadErrorAndOpensNothing() throws Exception {
		VisualEnterpriseMainActivity main = listCloud();
		Activity pumps = openFolder(main, "Pumps");
		// Deleted through a separate client session after the folder screen already lists the
		// file.
		CmisServer.session(url).getObjectByPath("/Pumps/Spare Pump.vds").delete();
		Activity download = download(pumps, "Spare Pump");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.download_connection_error), dialogText());
		assertNull(shadowOf(app).getNextStartedActivity());
		// The failed download must not bring the sibling subfolder Archive into the viewer folder
		// either.
		assertFalse(new File(app.getExternalFilesDir(null), "3D VE Viewer/Archive").exists());
		// the next test gets the repository as it was filled
		stopServerProcess();
	}

	/**
	 * Null when the tile's drawable is not a BitmapDrawable, which includes having no drawable at
	 * all.
	 */
	private static Bitmap thumbnail(GridView grid, int i) {
		Drawable image = ((ImageView) grid.getChildAt(i).findViewById(R.id.image)).getDrawable();
		return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
	}

	private static void stopServerProcess() throws InterruptedException {
		// Leaves server non-null but dead, which is the state startServer checks for.
		server.destroy();
		server.waitFor();
	}

	private static String dialogText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Expects the view the dialog shows to be a TextView holding the message; otherwise the
		// cast fails.
		return ((TextView) shadowOf(dialog).getView()).getText().toString();
	}

	/**
	 * Opens the Cloud tab, runs its service and waits for the grid, which the other tests start
	 * from.
	 */
	private VisualEnterpriseMainActivity listCloud() throws Exception {
		VisualEnterpriseMainActivity main = Launcher.start();
		openCloudTab(main);
		runCloudService();
		waitFor(() -> main.findViewById(R.id.viewerGrid) != null);
		return main;
	}

	/**
	 * Index 3 is the Cloud tab; FileBrowserTest uses 0 to 2 for Documents, Favorites and History.
	 */
	private static void openCloudTab(Activity activity) {
		((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host's part: runs the service that the Cloud tab started, as the system would. */
	private void runCloudService() {
		// Takes, and so removes, the next service start the app asked for; the test fails if it is
		// not CloudIntentService.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(CloudIntentService.class.getName(), intent.getComponent().getClassName());
		// The controller creates the service and delivers the intent with flags 0 and start id 1.
		Robolectric.buildIntentService(CloudIntentService.class, intent).create().startCommand(0, 1);
	}

	private Activity openFolder(Activity activity, String name) {
		// On a folder tile, the collection image is the tap target.
		Launcher.tile(activity, name).findViewById(R.id.collectionimage).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(VisualEnterpriseChildActivity.class.getName(), intent.getComponent().getClassName());
		return Launcher.startActivity(intent);
	}

	/** Taps a file tile and starts the download screen it asks for. */
	private Activity download(Activity activity, String name) {
		Launcher.tile(activity, name).findViewById(R.id.image).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(DownloadRemoteFileActivity.class.getName(), intent.getComponent().getClassName());
		return Launcher.startActivity(intent);
	}

	private void assertViewerOpens(Activity download, String file) throws Exception {
		ProgressBar progress = (ProgressBar) download.findViewById(R.id.progressBarDownload);
		// The bar is visible as soon as the download screen starts.
		assertEquals(View.VISIBLE, progress.getVisibility());
		Intent[] viewer = new Intent[1];
		// The array lets the lambda keep the intent it found, since getNextStartedActivity removes
		// it.
		waitFor(() -> (viewer[0] = shadowOf(app).getNextStartedActivity()) != null);
		// By the time the viewer starts, the bar must be full.
		assertEquals(100, progress.getProgress());
		assertEquals(SurfaceActivity.class.getName(), viewer[0].getComponent().getClassName());
		assertEquals(file, viewer[0].getStringExtra("vdsFile"));
		assertTrue(download.isFinishing());
		// Both downloaded models were filled from the Gear Pump sample, so the bytes must match it
		// exactly.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/vds/Gear Pump.vds")),
				Files.readAllBytes(new File(app.getExternalFilesDir(null), "3D VE Viewer/" + file).toPath()));
	}

	/** Lets the main thread run until the condition holds (20 s at most). */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checked once up front, so a condition that already holds costs no sleep. After that come
		// up to 400 rounds, each a 50 ms sleep and a main-looper idle.
		boolean holds = condition.getAsBoolean();
		for (int i = 0; i < 400 && !holds; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			holds = condition.getAsBoolean();
		}
		assertTrue(holds);
	}
}
