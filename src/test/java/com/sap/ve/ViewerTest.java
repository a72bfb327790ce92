/*
 * Robolectric tests of the viewer app's model flows. Before each test, writeModels puts four text
 * model files in the app's external files folder: three carry generated PNG thumbnails and one has
 * a password. Each test starts the main activity through Launcher, opens tiles of its grid and
 * checks the views, dialogs and results that come back. The helpers poll by sleeping and idling
 * the main looper, so that work posted back to the main thread reaches the views before they look
 * again.
 */
package com.sap.ve;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sap.ve.database.FileDataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Each test runs on Robolectric's simulated Android with a screen configuration of 1280 by 800 dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class ViewerTest {

	private File folder;
	/**
	 * Bytes of a 40 by 30 PNG. Comparing them with the bitmap made from Pump.vds relies on png
	 * giving the same bytes each time for the same size.
	 */
	private byte[] thumbnail;

	@Before
	public void writeModels() throws Exception {
		folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "3D VE Viewer");
		folder.mkdirs();
		thumbnail = Base64.getDecoder().decode(png(40, 30));
		// Pump has a file thumbnail and one procedure with two steps, so the viewer test expects
		// two step previews; its first step adds a description, a consumes line and its own 8 by 6
		// thumbnail.
		write("Pump.vds", "MODEL 1\nthumbnail " + png(40, 30) + "\nnode 1 - Pump\nnode 2 1 Cover\n"
				+ "procedure Service\nstep 10 Open\ndescription Lift the cover.\nconsumes 2\nthumbnail " + png(8, 6)
				+ "\nstep 11 Close\n");
		// No thumbnail line, so its tile must fall back to the no-thumbnail drawable.
		write("Plain.vds", "MODEL 1\nnode 1 - Block\n");
		// The password line makes the grid show the encrypted icon in place of its thumbnail, and
		// makes the viewer ask for the password.
		write("Safe.vds", "MODEL 1\npassword secret\nthumbnail " + png(40, 30) + "\nnode 1 - Safe\n");
		// A .cgm file gets the drawing icon even though it carries a thumbnail.
		write("Sheet.cgm", "MODEL 1\nthumbnail " + png(40, 30) + "\nnode 1 - Sheet\n");
	}

	@Test
	public void documentsGridShowsEachModelsThumbnail() throws Exception {
		// A 400 by 300 thumbnail, large enough for the grid to decode it scaled down.
		write("Large.vds", "MODEL 1\nthumbnail " + png(400, 300) + "\nnode 1 - Large\n");
		VisualEnterpriseMainActivity main = Launcher.start();
		// Five tiles: the four from writeModels plus Large.
		Map<String, Bitmap> shown = thumbnails(main, 5);
		assertArrayEquals(thumbnail, shadowOf(shown.get("Pump")).getCreatedFromBytes());
		assertEquals(R.drawable.encryptedfile, shadowOf(shown.get("Safe")).getCreatedFromResId());
		assertEquals(R.drawable.cgmfile, shadowOf(shown.get("Sheet")).getCreatedFromResId());
		assertEquals(R.drawable.nothumbnailimage, shadowOf(shown.get("Plain")).getCreatedFromResId());
		// decoded at a third of its size: 300 high for 100 asked
		assertEquals(133, shown.get("Large").getWidth());

		// After opening Large, leaving it and clicking the tab at index 2, the grid's Large tile
		// must again be 133 wide, which is 400 divided by 3 with the fraction dropped.
		SurfaceActivity viewer = Launcher.openModel(main, "Large");
		viewer.onBackPressed();
		Launcher.close(viewer);
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(2).performClick();
		assertEquals(133, thumbnails(main, 1).get("Large").getWidth());
	}

	/** The bitmaps that the grid's tiles show by name, once count of them show. */
	private static Map<String, Bitmap> thumbnails(android.app.Activity activity, int count) throws Exception {
		// Polls at most 100 times, 20 ms apart, so for about two seconds. If fewer than count
		// tiles show by then, it returns what it found, and the caller's get gives null for the
		// rest.
		GridView grid = (GridView) activity.findViewById(R.id.viewerGrid);
		Map<String, Bitmap> shown = new HashMap<String, Bitmap>();
		for (int wait = 0; wait < 100 && shown.size() < count; wait++) {
			Thread.sleep(20);
			// Sleeping lets work on other threads go on; idling the main looper runs what they
			// posted back, so new bitmaps reach the tiles.
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < grid.getChildCount(); i++) {
				ImageView image = (ImageView) grid.getChildAt(i).findViewById(R.id.image);
				// Only tiles whose drawable is a BitmapDrawable with a bitmap count. Tiles are
				// keyed by their title text, so a later tile with the same title replaces an
				// earlier one.
				if (image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null) {
					shown.put(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString(),
							((BitmapDrawable) image.getDrawable()).getBitmap());
				}
			}
		}
		return shown;
	}

	@Test
	public void openShowsThumbnailThenTitleAndStepsAndBackCancelsALoad() throws Exception {
		// Right after the tap, before any frame is drawn, the loading overlay shows and its
		// background is the bitmap made from the file's thumbnail bytes.
		VisualEnterpriseMainActivity main = Launcher.start();
		SurfaceActivity viewer = Launcher.tapTile(main, "Pump");
		View overlay = viewer.findViewById(R.id.progress_bar_layout);
		ImageView background = (ImageView) viewer.findViewById(R.id.thumbnail_background);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertArrayEquals(thumbnail, shadowOf(((BitmapDrawable) background.getDrawable()).getBitmap()).getCreatedFromBytes());

		// Once frames are drawn the load has ended: the overlay is gone, and the action bar, the
		// title and the two step previews show.
		Launcher.drawFrames(viewer);
		assertEquals(View.GONE, overlay.getVisibility());
		assertTrue(viewer.getActionBar().isShowing());
		assertEquals("Pump", ((TextView) viewer.getActionBar().getCustomView().findViewById(R.id.textViewTitleBar)).getText().toString());
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.horizontalScrollLayout).getVisibility());
		assertEquals(2, ((ViewGroup) viewer.findViewById(R.id.steps_preview)).getChildCount());

		// A second viewer on the same model, this time with a GL thread, is backed out of while it
		// loads.
		SurfaceActivity second = Launcher.tapTile(main, "Pump");
		Thread gl = Launcher.startGlThread(second);
		ProgressBar progress = (ProgressBar) second.findViewById(R.id.progress_bar);
		// Waits up to 200 times 5 ms, about one second, for the first progress report.
		for (int wait = 0; wait < 200 && progress.getProgress() == 0; wait++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Back is pressed during the load. The GL thread gets up to ten seconds to end; then the
		// viewer must be finishing, with progress below 100 and no scene attached to the renderer.
		second.onBackPressed();
		gl.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(second.isFinishing());
		assertTrue(progress.getProgress() < 100);
		assertNull(second.getCore().GetRenderer().GetAttachedScene());
	}

	@Test
	public void loadErrorsReturnToTheGridWithTheAlertAndDropTheRow() throws Exception {
		// Gone is written before the start so the grid lists it, then deleted so that opening it
		// finds no file.
		write("Gone.vds", "MODEL 1\nnode 1 - Gone\n");
		// Contents that are no model, for the bad-format error.
		write("Broken.vds", "not a model\n");
		VisualEnterpriseMainActivity main = Launcher.start();
		new File(folder, "Gone.vds").delete();
		assertLoadError(main, "Gone", R.string.FileLoadingError_FileNotFound);
		assertLoadError(main, "Broken", R.string.FileLoadingError_BadFormat);
	}

	private void assertLoadError(VisualEnterpriseMainActivity main, String tile, int error) throws Exception {
		SurfaceActivity viewer = Launcher.openModel(main, tile);
		// A failed load finishes the viewer at once.
		assertTrue(viewer.isFinishing());
		// Robolectric does not pass an activity result back by itself, so the viewer's result code
		// and intent are handed to the main activity here; idling the looper then lets it show the
		// alert.
		shadowOf(main).receiveResult(viewer.getIntent(), shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(main.getString(R.string.FileLoadingError_Title), alert.getTitle().toString());
		// The message is the mask filled with the file name (for example Gone.vds) and the error's
		// text.
		assertEquals(main.getString(R.string.FileLoadingError_MessageMask, tile + ".vds", main.getString(error)),
				alert.getMessage().toString());
		// The failed file's row must also be gone from the data source.
		assertNull(FileDataSource.getDataSource().getFileDetailsByName(tile + ".vds"));
	}

	@Test
	public void encryptedModelAsksThePasswordUntilRightAndCancelCloses() throws Exception {
		VisualEnterpriseMainActivity main = Launcher.start();
		SurfaceActivity viewer = Launcher.openModel(main, "Safe");
		// The dialog accepts a wrong password, but after the next frames a dialog shows again with
		// the invalid-password text in its password view.
		AlertDialog dialog = answer("wrong", AlertDialog.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.EncryptedFile_Title), shadowOf(dialog).getTitle().toString());
		Launcher.drawFrames(viewer);
		assertEquals(main.getString(R.string.EncryptedFile_InvalidPassword),
				((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.password_view)).getText().toString());
		// The right password lets the load finish: the overlay is gone and a scene is attached.
		answer("secret", AlertDialog.BUTTON_POSITIVE);
		Launcher.drawFrames(viewer);
		assertEquals(View.GONE, viewer.findViewById(R.id.progress_bar_layout).getVisibility());
		assertNotNull(viewer.getCore().GetRenderer().GetAttachedScene());

		// On a new viewer, Cancel (the negative button) with nothing typed must finish it.
		SurfaceActivity cancelled = Launcher.openModel(main, "Safe");
		answer("", AlertDialog.BUTTON_NEGATIVE);
		assertTrue(cancelled.isFinishing());
	}

	/** Types text into the password dialog that shows and presses one of its buttons. */
	private static AlertDialog answer(String text, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fails the test when no password dialog is showing.
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.password_text)).setText(text);
		dialog.getButton(button).performClick();
		// Runs the click's work posted to the main thread before the caller looks at the result.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private void write(String name, String text) throws Exception {
		// Overwrites any file of that name, so a test can replace a model from writeModels.
		Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** A PNG of one colour, Base64. */
	private static String png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new BufferedImage has all pixels zero, so only the size changes the output.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
