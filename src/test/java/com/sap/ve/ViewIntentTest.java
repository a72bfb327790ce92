/*
 * Plays the other app in each test: it places a model in a temporary folder, serves it from a
 * local HTTP server, or shares it through a small content provider. It then sends a VIEW intent
 * that must match the manifest's filters. startView resolves and launches the matching activity,
 * view follows it to the viewer that activity starts, and assertLoaded renders frames and checks
 * the title. The provider's document and name are static fields that each test sets before
 * registering it.
 */
package com.sap.ve;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/** Models handed over by other apps: VIEW intents with file, http(s) and content data. */
@RunWith(RobolectricTestRunner.class)
public class ViewIntentTest {

	/**
	 * The test application; its external files folder holds the viewer's own "3D VE Viewer"
	 * folder, where copies land.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/** Another app's folder, like a phone's Download folder. */
	@Rule
	public final TemporaryFolder download = new TemporaryFolder();

	@Test
	public void fileUriOpensInPlaceAndAgainFromHistory() throws Exception {
		File outside = outsideModel();

		assertLoaded(view(Uri.fromFile(outside)), "Outside Pump");
		// A file URI is read where it lies, so no copy may appear in the viewer folder.
		assertFalse(new File(app.getExternalFilesDir(null), "3D VE Viewer/Outside Pump.vds").exists());

		VisualEnterpriseMainActivity main = Launcher.start();
		// The third tab is History; the idle lets the tab switch finish before its tag is checked.
		main.getTabWindow().getTabWidget().getChildTabViewAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("HISTORY_TAB", main.getTabTag());
		tap(main, "Outside Pump");
		Intent again = shadowOf(main).getNextStartedActivity();
		// The history entry reopens the original path in the other app's folder, not a copy.
		assertEquals(outside.getPath(), again.getStringExtra("vdsFile"));
		assertLoaded((SurfaceActivity) Launcher.startActivity(again), "Outside Pump");
	}

	@Test
	public void httpUriDownloadsIntoViewerFolderKeepingBothCopiesAndReportsAFailedDownload() throws Exception {
		byte[] model = Files.readAllBytes(sample("Gear Pump.vds").toPath());
		// Port 0 has the system pick a free port, which is read back from getAddress for the URLs;
		// backlog 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/models/Pump.vds", exchange -> {
			// The declared length equals the model's size, so the client reads exactly those
			// bytes.
			exchange.sendResponseHeaders(200, model.length);
			exchange.getResponseBody().write(model);
			exchange.close();
		});
		server.start();
		try {
			Uri url = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/models/Pump.vds");
			assertLoaded(view(url), "Pump");
			// The second download finds Pump.vds taken, so it is saved and titled Pump(1).
			assertLoaded(view(url), "Pump(1)");
			// A download that fails returns to the other app with the error.
			SurfaceActivity failed = view(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/models/Gone.vds"));
			assertTrue(failed.isFinishing());
			assertEquals(app.getString(R.string.FileLoadingError_MessageMask, "Gone.vds", app.getString(R.string.FileLoadingError_FileNotFound)),
					shadowOf(failed).getResultIntent().getStringExtra("ALERT_MESSAGE"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails; delay 0 stops at
			// once.
			server.stop(0);
		}
		File folder = new File(app.getExternalFilesDir(null), "3D VE Viewer");
		// Both copies must stay byte for byte equal to what the server sent.
		assertArrayEquals(model, Files.readAllBytes(new File(folder, "Pump.vds").toPath()));
		assertArrayEquals(model, Files.readAllBytes(new File(folder, "Pump(1).vds").toPath()));
	}

	@Test
	public void contentUriIsCopiedUnderItsDisplayName() throws Exception {
		// The provider reads these statics, so they are set before it is registered under that
		// authority.
		OtherAppDocuments.document = sample("Gear Pump.vds");
		OtherAppDocuments.name = "Shared Pump.vds";
		Robolectric.setupContentProvider(OtherAppDocuments.class, "org.example.documents");
		Uri doc = Uri.parse("content://org.example.documents/document/7");
		// The copy is named after the provider's display name, not the URI's last segment 7, and
		// the title drops the extension.
		assertLoaded(view(doc, "application/octet-stream"), "Shared Pump");
		File copy = new File(app.getExternalFilesDir(null), "3D VE Viewer/Shared Pump.vds");
		assertArrayEquals(Files.readAllBytes(OtherAppDocuments.document.toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void dataThatIsNoModelOpensNothing() throws Exception {
		// An empty text file; the first check shows that no filter takes a file URI to it.
		OtherAppDocuments.document = download.newFile("notes.txt");
		Uri text = Uri.fromFile(OtherAppDocuments.document);
		assertNull(app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, text), 0));

		OtherAppDocuments.name = "notes.txt";
		Robolectric.setupContentProvider(OtherAppDocuments.class, "org.example.documents");
		// A content URI with a generic type does match, so the main activity starts. Because the
		// display name is no model, the activity must finish without starting anything.
		Activity main = startView(Uri.parse("content://org.example.documents/document/8"), "application/octet-stream");
		assertTrue(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void homeButtonOfViewerOpenedThisWayReturnsToMainScreen() throws Exception {
		File outside = outsideModel();
		// The activity that answers the intent starts the viewer itself; it is kept here so the
		// viewer's result can be routed back to it.
		Activity external = startView(Uri.fromFile(outside), null);
		Intent forViewer = shadowOf(external).getNextStartedActivity();
		SurfaceActivity viewer = (SurfaceActivity) Launcher.startActivity(forViewer);
		assertLoaded(viewer, "Outside Pump");

		ArrayList<View> home = new ArrayList<View>();
		// Home is found by its content description on the viewer's action bar.
		viewer.getNewActionBar().findViewsWithText(home, viewer.getString(R.string.home), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		home.get(0).performClick();
		assertTrue(viewer.isFinishing());
		// Results are not delivered by themselves here, so the viewer's result code and intent are
		// handed to the activity that started it, which must then finish too.
		shadowOf(external).receiveResult(forViewer, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		assertTrue(external.isFinishing());

		// The home tap also started the main screen, which must open on Documents and stay open.
		VisualEnterpriseMainActivity main = (VisualEnterpriseMainActivity) Launcher.startActivity(shadowOf(viewer).getNextStartedActivity());
		assertEquals("DOCUMENTS_TAB", main.getTabTag());
		assertTrue(Launcher.tiles(main).contains("Gear Pump"));
		assertFalse(main.isFinishing());
	}

	/** The other app's part: it shares one document under a name. */
	public static class OtherAppDocuments extends ContentProvider {
		/**
		 * Static because the platform creates the provider instance itself; each test sets both
		 * fields before use.
		 */
		static File document;
		static String name;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query, whatever its projection or selection, returns one row: the display name
			// and the document's size in bytes.
			MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
			cursor.addRow(new Object[] {name, document.length()});
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(document, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "application/octet-stream";
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Sends an ACTION_VIEW intent as another app would: the manifest's filters must answer it;
	 * the main activity it names hands the data to the viewer.
	 */
	private SurfaceActivity view(Uri data) {
		return view(data, null);
	}

	private SurfaceActivity view(Uri data, String type) {
		Activity main = startView(data, type);
		// The main activity must pass the very same URI on to the viewer.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(data, next.getData());
		return (SurfaceActivity) Launcher.startActivity(next);
	}

	private Activity startView(Uri data, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(data, type);
		// MATCH_DEFAULT_ONLY keeps to filters with the DEFAULT category, as an implicit
		// startActivity does. The class found is then set on the intent so the activity can be
		// built directly.
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		assertNotNull("no filter answers " + data, info);
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		return Launcher.startActivity(intent);
	}

	/** Does the GL thread's part until the model is loaded, and checks the viewer shows it. */
	private static void assertLoaded(SurfaceActivity viewer, String title) throws InterruptedException {
		// drawFrames does the GL thread's share, so the scene is attached and the progress overlay
		// is gone before the checks.
		Launcher.drawFrames(viewer);
		assertNotNull(viewer.getCore().GetRenderer().GetAttachedScene());
		assertEquals(View.GONE, viewer.findViewById(R.id.progress_bar_layout).getVisibility());
		TextView tv = (TextView) viewer.getNewActionBar().findViewById(R.id.textViewTitleBar);
		assertEquals(title, tv.getText().toString());
	}

	/** Taps the tile with this name in the grid that the activity shows. */
	private static void tap(Activity activity, String name) {
		Launcher.tile(activity, name).findViewById(R.id.image).performClick();
	}

	/** "Outside Pump.vds" in the other app's folder. */
	private File outsideModel() throws Exception {
		File outside = new File(download.getRoot(), "Outside Pump.vds");
		// Files.copy fails if the target exists; the temporary folder is fresh for every test, so
		// this runs once per test.
		Files.copy(sample("Gear Pump.vds").toPath(), outside.toPath());
		return outside;
	}

	/** A copy of a bundled sample model, in the other app's folder. */
	private File sample(String name) throws Exception {
		try (InputStream in = app.getAssets().open("vds/" + name)) {
			// newFile makes an empty file with a unique name, so the copy must replace it or
			// Files.copy would throw.
			File copy = download.newFile();
			Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return copy;
		}
	}
}
