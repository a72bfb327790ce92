/*
 * Main tabbed screen and entry point. Creation loads the native libraries, copies the bundled
 * sample documents once into the viewer folder, clears the temp folder, restores the last active
 * tab and builds the tab host. When launched with a data URI, it only forwards supported VDS or
 * CGM documents to SurfaceActivity and finishes once that activity returns without cancelling.
 * Otherwise it shows any pending error from SingletonUtil. The active tab is saved on destroy, and
 * a static flag set by ForceRefreshOnBack makes the next resume refresh the documents grid.
 */
package com.sap.ve;

import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.widget.TabHost.OnTabChangeListener;

import com.sap.ve.utils.LogWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class VisualEnterpriseMainActivity extends FragmentsActivity implements
		OnTabChangeListener {

	static {
		// Position 1 gives the Spongy Castle provider first preference for all JCA lookups in the
		// process.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
	}

	public static DisplayMetrics displayMetrics;
	private static boolean forceRefresh = false;
	boolean bExternalIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		displayMetrics = getResources().getDisplayMetrics();

		DVLCore.loadLibraries(this);
		DVLScene.m_static_context = getApplicationContext();
		try {
			// Any failure here, including the folder creation error, ends the process.
			copyAssets();
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.getLogWriter("ERROR", "VisualEnterpriseMainActivity")
					.logError(e.getMessage());
			System.exit(0);
		}
		// Only now, with the viewer folder made, may FragmentsActivity start its file observer on it.
		super.onCreate(savedInstanceState);

		// Temp data from an earlier run is removed at each start.
		Utils.deleteTempFileDirectory(getApplicationContext());

		setContentView(R.layout.tabs_layout);

		SharedPreferences preferences = getSharedPreferences(VISUALVIEWER, MODE_PRIVATE);
		String tabTag = preferences.getString(SAPFilesActiveTab, DOCUMENTS_TAB);
		setTabTag(tabTag);

		initialiseTabHost(savedInstanceState);

		final Uri uri = getIntent().getData();

		bExternalIntent = uri != null;

		if (bExternalIntent) {
			Intent intent = null;
			final String path = uri.getPath();
			if (path != null) {
				String scheme = uri.toString().toLowerCase();
				// Content URIs carry no usable file name in the path, so the display name is
				// queried and its extension checked; file and HTTP(S) URIs are checked by the end
				// of the URI text.
				if (!scheme.startsWith("file://") && !scheme.startsWith(HTTP_PREFIX) && !scheme.startsWith(HTTPS_PREFIX)) {
					ContentResolver cr = getContentResolver();
					Cursor cursor = null;
					try {
						cursor = cr.query(uri, null, null, null, null);

	                	cursor.moveToFirst();
						int i = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						if (i >= 0) {
							String name = cursor.getString(i);
							if (name.toLowerCase().endsWith(VDS_EXT) ||
								name.toLowerCase().endsWith(CGM_EXT)) {
								intent = new Intent(getApplicationContext(),SurfaceActivity.class);
							}
						}
					} catch(Exception ex) {
					} finally {
						if (cursor != null) { 
							cursor.close();
						}
					}
				} else if (scheme.toLowerCase().endsWith(VDS_EXT) ||
				    scheme.toLowerCase().endsWith(CGM_EXT)) {
					intent = new Intent(getApplicationContext(),SurfaceActivity.class);
				}
			}

			// The original URI is forwarded unchanged, and an unsupported document closes the
			// activity; the return below skips the pending-error dialog either way.
			if (intent != null) {
				intent.setData(getIntent().getData());
				startActivityForResult(intent, REQUEST_CODE_ACTIVITY_CREATE);
			} else {
				// opened externally without a supported document
				finish();
			}
			return;
		}

		SingletonUtil singletonUtil = SingletonUtil.getInstance();
		final boolean displayalert = singletonUtil.isDisplayError();
		final Intent data = SingletonUtil.getDataIntent();
		final int resultVal = singletonUtil.getResultVal();
		if (displayalert) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showAlertDialog(resultVal,data);					
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		try {
			SharedPreferences preferences = getSharedPreferences(VISUALVIEWER, MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(SAPFilesActiveTab, getTabTag());
			editor.commit();
		} finally {
			super.onDestroy();
		}
	}
	
	/*
	 * method to copy the asset files into SDcard
	 */
	private void copyAssets() throws IOException {
		// Runs only while the viewer folder is missing, so assets are copied on first start only.
		// mkdir creates a single level, so it fails if the parent directory is absent.
		AssetManager assetManager = getAssets();
		String[] files = assetManager.list("vds");
		String DestDir = getApplicationContext().getExternalFilesDir(null)
				.toString();
		File destFolder = new File(DestDir + VDS_FOLDER);
		if (destFolder.exists()) {
			return;
		}
		if (!destFolder.mkdir()) {
			throw new RuntimeException("Unable to create \"3D VE Viewer\" directory!");
		}
		if (files == null)
			return;
		for (String filename : files) {
			InputStream in = assetManager.open("vds/" + filename);
			OutputStream out = new FileOutputStream(DestDir + VDS_FOLDER + filename);
			// Streams each asset in 1 KB chunks.
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.close();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a successful return, an external launch finishes so that control goes back to the
		// caller.
		if (resultCode == RESULT_CANCELED)
			showAlertDialog(resultCode, data);
		else if (bExternalIntent) {
			finish();
		}
	}

	/**
	 * The flag stays set until a resume finds the documents fragment.
	 */
	public static void ForceRefreshOnBack() {
		forceRefresh = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		FragmentManager manager = getFragmentManager();
		DocumentsBarFragment fragment = (DocumentsBarFragment)manager.findFragmentByTag(DOCUMENTS_TAB);
		if (fragment != null) {
			if (forceRefresh) {
				fragment.refreshGridView();
				forceRefresh = false;
			}
		}
	}
}
