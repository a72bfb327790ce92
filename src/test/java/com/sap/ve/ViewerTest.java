package com.sap.ve;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class ViewerTest {

	private File folder;
	private byte[] thumbnail;

	@Before
	public void writeModels() throws Exception {
		folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "3D VE Viewer");
		folder.mkdirs();
		thumbnail = Base64.getDecoder().decode(png(40, 30));
		write("Pump.vds", "MODEL 1\nthumbnail " + png(40, 30) + "\nnode 1 - Pump\nnode 2 1 Cover\n"
				+ "procedure Service\nstep 10 Open\ndescription Lift the cover.\nconsumes 2\nthumbnail " + png(8, 6)
				+ "\nstep 11 Close\n");
		write("Plain.vds", "MODEL 1\nnode 1 - Block\n");
		write("Safe.vds", "MODEL 1\npassword secret\nthumbnail " + png(40, 30) + "\nnode 1 - Safe\n");
		write("Sheet.cgm", "MODEL 1\nthumbnail " + png(40, 30) + "\nnode 1 - Sheet\n");
	}

	@Test
	public void documentsGridShowsEachModelsThumbnail() throws Exception {
		VisualEnterpriseMainActivity main = Launcher.start();
		GridView grid = (GridView) main.findViewById(R.id.viewerGrid);
		Map<String, Bitmap> shown = new HashMap<String, Bitmap>();
		for (int wait = 0; wait < 100 && shown.size() < 4; wait++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < grid.getChildCount(); i++) {
				ImageView image = (ImageView) grid.getChildAt(i).findViewById(R.id.image);
				if (image.getDrawable() instanceof BitmapDrawable) {
					shown.put(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString(),
							((BitmapDrawable) image.getDrawable()).getBitmap());
				}
			}
		}
		assertArrayEquals(thumbnail, shadowOf(shown.get("Pump")).getCreatedFromBytes());
		assertEquals(R.drawable.encryptedfile, shadowOf(shown.get("Safe")).getCreatedFromResId());
		assertEquals(R.drawable.cgmfile, shadowOf(shown.get("Sheet")).getCreatedFromResId());
		assertEquals(R.drawable.nothumbnailimage, shadowOf(shown.get("Plain")).getCreatedFromResId());
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** A PNG of one colour, Base64. */
	static String png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
