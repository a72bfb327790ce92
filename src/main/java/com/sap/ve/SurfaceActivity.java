/*
 * Drives the 3D viewer screen. onCreate works out which file to show from the launching intent: a
 * file URI is viewed in place, an http or https URL is downloaded, a content URI is copied into
 * the app's VDS folder, and with no URI a name comes from the VDS_FILE extra. It then records the
 * file in FileDataSource, creates the DVLCore and finds the surface and collapsible left-panel
 * fragments. Viewer options are read from shared preferences at creation and written back in
 * onDestroy, and menu handlers flip them and push them to the renderer. Fragments reach the
 * activity through getInstance to show selection, metadata and CGM action popups, refresh the left
 * lists and report load errors, which leave as a RESULT_CANCELED intent.
 */
package com.sap.ve;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sap.ve.DVLTypes.DVLEXECUTE;
import com.sap.ve.DVLTypes.DVLPARTSLISTSORT;
import com.sap.ve.DVLTypes.DVLPARTSLISTTYPE;
import com.sap.ve.DVLTypes.DVLRENDEROPTION;
import com.sap.ve.DVLTypes.DVLRESULT;
import com.sap.ve.DVLTypes.DVLSCENEACTION;
import com.sap.ve.DVLTypes.DVLZOOMTO;
import com.sap.ve.database.FileDataSource;
import com.sap.ve.database.FileDetails;
import com.sap.ve.utils.LogWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Implements ListItemSwipeInterface so the selection popup's gesture detector can report swipes to
 * onSwipe; FileConstants supplies the preference keys, folder names and color constants used
 * unqualified below.
 */
public class SurfaceActivity extends Activity implements FileConstants,ListItemSwipeInterface {
	
	/** Play mode: play all steps from the first one. */
	protected static final int PLAY_ALL_STEPS = 0;
	
	/** Play mode: play the current step only. */
	protected static final int PLAY_CURRENT_STEP = 1;
	
	/** Play mode: play from the current step on. */
	protected static final int PLAY_REMAINING_STEPS = 2;
	
	/**
	 * Assigned at the start of every onCreate and returned by getInstance, so it always refers to
	 * the most recently created activity.
	 */
	private static SurfaceActivity instance;
	
	/** The Core instance. */
	private DVLCore m_core;

	/** Name or path of the VDS file being viewed. */
	private String vdsFileName;
	
	/** Password to be used if CGM file to be opened */
	private String vdsPassword="";

	/** Prefix of the localized resource keys of the scene. */
	private String localePrefix = null;

	/** Error (alert) message to display to the user upon closing the activity. */
	private String alertErrorMessage = null;

	/** Error (alert) message title. */
	private String alertErrorMessageTitle = null;

	/** <code>true</code> to enable step play feature, else <code>false</code>. */
	private boolean playButtonEnabled = true;
	
	/** <code>true</code> to enable comment/description bar, else <code>false</code>. */
	private boolean textBarEnabled = true;
	
	/** <code>true</code> once the left panel has been initialized, else <code>false</code> */
	private boolean initializedLeftPanel = false;

	/** <code>true</code> if this activity is launched from Thumbnail view, else <code>false</code> */
	private boolean activityHostedFromThumbnailView = true;
	
	/** <code>true</code> if play & comment features should be disabled and shown using gray colour, else <code>false</code> */
	private boolean colorFilteringRequired = false; 
	
	/** Current child view title */
	private String childViewTitle = "";
	
	/** Child view button title */
	private String childViewButtonTitle = "";
	
	/** <code>true</code> if the current selection is visible, else <code>false</code> */
	private boolean currentSelectionVisibility; 
	
	/** SDVLSceneInfo */
	private SDVLSceneInfo sceneTreeInfo;
	
	/** SDVLPartsListInfo */
	private SDVLPartsListInfo partsListInfo;

	/** SDVLProceduresInfo */
	private SDVLProceduresInfo procedureInfo;

	/** Metadata of selection */
	ArrayList<SDVLMetadataNameValuePair> m_metadata;
	
	/** VEIDs of selection */
	ArrayList<SDVLMetadataNameValuePair> m_VEIDs;
	
	/** <code>true</code> if the play button should be shown. */
	private boolean showPlayButton = true;
	
	/** <code>true</code> if the pause button should be shown. */
	private boolean showPauseButton = false;
	
	/** Flag whether to remove the popover or set to specific field */
	protected boolean removePopOver = false;
	
	/** Track the start time of Loading */
	private long startLoadingTime = 0;
	
	/** DB instance */
	private FileDataSource dataSource;
	
	/** boolean to show please wait dialog */
	private boolean showUnloadingWaitDialog = false;
	
	/** minimum threshold time for showing the please wait dialog */
	private long miniLoadingTimeForUnloadingWaitDialog  = 2000;  
	
	/** <code>true</code> to show comments, else <code>false</code>. */
	public boolean bShowStepText;
	
	/** <code>true</code> to show Selection Popup, else <code>false</code>. */
	public boolean bShowSelectionPopup;
	
	/** <code>true</code> to show backfacing geometry, else <code>false</code>. */
	public boolean bShowBackfacing;
	
	/** <code>true</code> to use turntable rotation (i.e. fixed Y axis), else <code>false</code> for arcball rotation. */
	public boolean bTurntableRotation;
	
	/** <code>true</code> to use drop shadow, else <code>false</code>. */
	public boolean bDropShadow;
	
	/** <code>true</code> to use SkyLight, else <code>false</code>. */
	public boolean bShowSkylight;
	
	/** Background color. */
	public String backgroundColor;
	
	/** Metadata field to show in selection popup. */
	public String popupMetadataField;
	
	/** Last active tab for hotspot info window. */
	private String hotspotInfoActiveTab;
	
	/** Filter for parts list. */
	public DVLPARTSLISTTYPE partListFilter;
	
	/** Sorting method for for parts list. */
	public DVLPARTSLISTSORT partListSorting;
	
	/** Menu item to toggle comment/description bar. */
	private MenuItem textBar;
	
	/** Menu item to enable play mode. */
	private MenuItem playButton;
	
	/** Menu item to pause play mode. */
	private MenuItem pauseButton;
	
	/** Menu item to enable black background color. */
	private MenuItem blackItem;
	
	/** Menu item to enable blue background color. */
	private MenuItem blueItem;
	
	/** Menu item to enable white background color. */
	private MenuItem whiteItem;
	
	/** Menu item to enable grey background color. */
	private MenuItem grayItem;
	
	/** Menu item to enable gradient background color. */
	private MenuItem gradientItem;
	
	/** Menu item to toggle selection popup. */
	private MenuItem selectionPopup;
	
	/** Menu item to toggle backfacing geometry. */
	private MenuItem backfacing;
	
	/** Menu item to enable turntable camera rotation. */
	private MenuItem turntableRotation;
	
	/** Menu item to toggle shadow drop. */
	private MenuItem shadowDrop;
	
	/** Menu item to toggle skylight. */
	private MenuItem skyLight;
	
	/** Menu item to toggle isolation. */
	private MenuItem isolateItem;
	
	/** Menu item to toggle hide/show selection visibility. */
	private MenuItem hideSelectionItem;
	
	/** Menu item to zoom to current selection. */
	private MenuItem zoomSelectionItem;
	
	/** Menu item to show all CGM hotspots. */
	private MenuItem cgmOn;
	
	/** Menu item to disable CGM hotspots. */
	private MenuItem cgmOff;
	
	/** Menu item to display step related actions. */
	private MenuItem actionButton;
	
	/** Menu item to display options for parts list. */	
	private MenuItem settingsButton;
	
	/** Popup windows for selection, metadata and the copy popover. */
	private PopupWindow selectionPopupWindow, metadataPopupWindow, popOverWindow;
	
	/** Custom action bar view */
	private View newActionBar;
	
	/** Divider view between SurfaceViewFragment and SurfaceListFragment */
	private View fragmentDividerView;
	
	/** Fragment showing the 3D surface */
	protected SurfaceViewFragment surfaceViewFragment;
	
	/** Collapsible left panel fragment */
	protected CollapsibleLeftPanelFragment surfaceLeftFragment;
	
	/**Current Selected Text for Metadata Popwindow*/
	private String selectedText;

	/**Button Field for going deep into the child view*/
	private Button childViewButton;
	
	/** ArrayList of actions available for CGM 3D VE Viewer */
	ArrayList<SDVLURI> mCGMActionsList = null;
	
	/**
	 * Sets the flag when value * 2000 / elapsed / 100 is below 1, that is when the milliseconds
	 * since onCreate exceed value * 20. With value 50 the flag is set once more than 1000 ms have
	 * passed. With value 0 and any elapsed time it is set. With zero elapsed time and a positive
	 * value the quotient is infinite, so it stays unset. The flag is only ever set to true here.
	 */
	public void setShowUnloadingWaitDialog(double value) {
		if (value * miniLoadingTimeForUnloadingWaitDialog / (System.currentTimeMillis() - startLoadingTime) / 100.0 < 1.0) {
			showUnloadingWaitDialog = true;
		}
	}
	
	/**
	 * Null after onDestroy, which clears the core before calling super.
	 */
	public DVLCore getCore() {
		return m_core;
	}
	
	/**
	 * Gets current action item (Hide/Show Selection) visibility.
	 *
	 * @return <code>true</code> if current selection is visible, <code>false</code> if current selection is hidden.
	 */
	public boolean isCurrentSelectionVisibility() { return currentSelectionVisibility; }

	/**
	 * Sets current selection's visibility.
	 *
	 * @param value  <code>true</code> if current selection is visible, <code>false</code> if current selection is hidden.
	 */
	public void setCurrentSelectionVisibility(boolean value) { currentSelectionVisibility = value; }
	
	/**
	 * Sets alert error message.
	 *
	 * @param value  The new error message (can be <code>null</code> if no error).
	 */
	public void setAlertErrorMessage(String value) { alertErrorMessage = value; }
	
	/**
	 * Sets alert error message title.
	 *
	 * @param value  The new error message title.
	 */
	public void setAlertErrorMessageTitle(String value) { alertErrorMessageTitle = value; }
	
	/**
	 * Gets if play button is enabled or not.
	 *
	 * @return <code>true</code> if the play feature is enabled, else <code>false</code>.
	 */
	public boolean isPlayButtonEnabled() { return playButtonEnabled; }

	/**
	 * Sets if play button is enabled or not.
	 *
	 * @param value    <code>true</code> to enable play feature, else <code>false</code>.
	 */
	public void setPlayButtonEnabled(boolean value) { playButtonEnabled = value; }
	
	/**
	 * Read by disableTextBar to decide whether the disabled text-bar icon gets the dark gray tint.
	 */
	public boolean isColorFilteringRequired() { return colorFilteringRequired; }
	public void setColorFilteringRequired(boolean param) { this.colorFilteringRequired = param; }
	
	/**
	 * Read when the options menu is built; onCreateOptionsMenu then enables the text bar or calls
	 * disableTextBar.
	 */
	public boolean isTextBarEnabled() { return textBarEnabled; }
	public void setTextBarEnabled(boolean param) { this.textBarEnabled = param; }

	/**
	 * Holds a full path for file URIs, a bare name for downloaded or copied files, or whatever the
	 * VDS_FILE extra carried.
	 */
	public String getVdsFileName() { return vdsFileName; }
	public void setVdsFileName(String param) { this.vdsFileName = param; }

	/**
	 * Set through setProcedureInfo, which also forwards the value to the surface fragment.
	 */
	public SDVLProceduresInfo getProcedureInfo() { return procedureInfo; }
	
    /**
     * Checks whether file to open is CGM or not
     */
    public boolean isCGMFile(){
    	// Compares only an all-lower or all-upper suffix and needs no dot, so any name ending in
    	// those three letters counts. It throws NullPointerException when no file name has been
    	// set.
    	return vdsFileName.endsWith("cgm") || vdsFileName.endsWith("CGM");//check CGM file 
    }
    
	/**
	 * Needs surfaceViewFragment, which onCreate looks up after setContentView, so this must not
	 * run before that.
	 */
	public void setProcedureInfo(SDVLProceduresInfo param) { 
		procedureInfo = param;
		surfaceViewFragment.setProcedureInfo(param);
	}
	
	public SDVLPartsListInfo getPartsListInfo() { return partsListInfo; }
	
	public void setPartsListInfo(SDVLPartsListInfo param) { partsListInfo = param; }
	
	/**
	 * Builds a parts list from the renderer's attached scene for the current step, using the given
	 * filter, sort and search text. It returns without change when no scene is attached.
	 */
	public void loadPartsListInfo(DVLPARTSLISTSORT sortType, DVLPARTSLISTTYPE filterType, String searchString) {
		SDVLPartsListInfo partsListInfo;
		DVLScene scene = m_core.GetRenderer().GetAttachedScene();
		if (scene == null)
			return;
		// Step IDs above -1 pass through unchanged and anything lower becomes -1, so -5 is passed
		// as -1.
		long currentStepId = surfaceViewFragment.getCurrentStepID() > -1 ? surfaceViewFragment.getCurrentStepID() : -1;
		partsListInfo = new SDVLPartsListInfo();
		// The local partsListInfo shadows the field. Only a successful build replaces the field,
		// so after a failure getPartsListInfo still returns the previous list.
		if (scene.BuildPartsList(0, 0, 200, filterType, sortType, 
    		currentStepId, searchString, partsListInfo).Succeeded()) { 	
    			setPartsListInfo(partsListInfo);
    	}
    }
	
	public SDVLSceneInfo getSceneTreeInfo() { return sceneTreeInfo; }
	
	/**
	 * A non-null value also copies its locationPrefix into localePrefix, and that prefix is what
	 * turns on lookups in localizeValue. A null value clears the scene info but keeps the old
	 * prefix.
	 */
	public void setSceneTreeInfo(SDVLSceneInfo param) { 
		sceneTreeInfo = param; 
		if (sceneTreeInfo != null)
			setLocalePrefix(sceneTreeInfo.locationPrefix);
	}

	public FileDataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(FileDataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	/**
	 * Fills a new SDVLSceneInfo from the attached scene and stores it through setSceneTreeInfo
	 * only on success. A missing scene or a failed retrieval leaves the earlier info and locale
	 * prefix in place.
	 */
	public void loadSceneTreeInfo() {
		SDVLSceneInfo sceneTreeInfo;
		DVLScene scene = m_core.GetRenderer().GetAttachedScene();
		if (scene == null)
			return;
		sceneTreeInfo = new SDVLSceneInfo();
		if (scene.RetrieveSceneInfo(7, sceneTreeInfo).Succeeded()) { 	
    			setSceneTreeInfo(sceneTreeInfo);
    	}
	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// LogWriter gets its context first, since the error paths below log through it.
		LogWriter.setContext(getApplicationContext());
		// Published before super.onCreate and setContentView, so fragments created during those
		// calls can already reach this activity through getInstance.
		instance = this;
		// Start of the interval that setShowUnloadingWaitDialog measures.
		startLoadingTime = System.currentTimeMillis();
		super.onCreate(savedInstanceState);
		// The default result is OK with no data. exitActivity replaces it with RESULT_CANCELED and
		// an intent carrying the alert title and message.
		setResult(Activity.RESULT_OK,null);
		// Only the custom view is shown in the action bar; the home icon is turned off on the next
		// line.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setDisplayShowHomeEnabled(false);
		// This first inflated bar is the one kept in newActionBar. Later calls to
		// displayCustomActionBar install freshly inflated copies, so newActionBar keeps referring
		// to this one.
		View v = getLayoutInflater().inflate(R.layout.newactionbar, null);
        setNewActionBar(v);
		getActionBar().setCustomView(v,
				new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
						ActionBar.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
		getActionBar().setBackgroundDrawable(getResources().getDrawable(
				R.drawable.grid_view_selector));
		// The title view is filled near the end of onCreate, once the file name has been resolved.
		TextView tv = (TextView) v.findViewById(R.id.textViewTitleBar);
		
		// Clean up the log file from previous run
		LogWriter.deleteLogFile();
		// Permits all disk and network work on the calling thread, which includes the download
		// loop below that runs on the main thread inside onCreate.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// Installed process-wide. An uncaught exception on any thread is logged twice (text and
		// stack) and then ends this activity with a generic load error for the current file.
		Thread
				.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

					public void uncaughtException(Thread thread, Throwable ex) {
						LogWriter.getLogWriter("ERROR", "SurfaceActivity")
								.logError(ex.toString());
						LogWriter.getLogWriter("ERROR", "SurfaceActivity")
								.logError(ex);

						// MSG_MASK is formatted with the file name and an empty detail string,
						// because the cause is not mapped to a message here.
						String message = String.format(
								getErrorMessage(FileLoadingErrorConstants.MSG_MASK),
								getVdsFileName(), "");
						setAlertErrorMessageTitle(getErrorMessage(FileLoadingErrorConstants.TITLE));
						setAlertErrorMessage(message);
						// The exception may come from a non-UI thread, so exitActivity is posted
						// to the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								exitActivity();
							}
						});

					}
				});
		Intent intent = getIntent();
		Uri data = intent.getData();
		FileOutputStream fileOutput = null;
		// A URI with a path means the viewer was opened from outside the thumbnail view. Without
		// one, the name comes from the intent extras further down.
		if (data != null && data.getPath() != null) {
			activityHostedFromThumbnailView=false;
			// A file URI is viewed in place. The decoded last segment is used only as the database
			// name, and it stays temp.vds if decoding fails.
			if (data.toString().startsWith("file://")) {
				String decodedUrl;
				String fn = "temp.vds";
				try {
					// For a URI ending in My%20Part.vds the decoded name is My Part.vds.
					decodedUrl = URLDecoder.decode(data.toString(), "UTF-8");
					fn = decodedUrl.substring(decodedUrl.lastIndexOf("/")+1);
				} catch (UnsupportedEncodingException e) {
					LogWriter.getLogWriter("ERROR","SurfaceActivity").logError(e);
				}

				// The viewer opens the URI's path, not the decoded name computed above.
				setVdsFileName(intent.getData().getPath());				
				// The field starts out null on a new activity, so on this path the data source is
				// normally created and opened here.
				if (FileDataSource.getDataSource() == null || dataSource == null) {
					FileDataSource.createDataSource(getApplicationContext());
					dataSource = FileDataSource.getDataSource();
					dataSource.open();
				}
				// Both timestamps get the current time. The entry goes in under the decoded name,
				// and the external path is passed on to createOutSideFileDetails.
				FileDetails details = new FileDetails(fn, System.currentTimeMillis(), System.currentTimeMillis(), false);
				dataSource.updateOrInsertFileDetails(details);
				dataSource.createOutSideFileDetails(fn, intent.getData().getPath() );
			} else if (data.toString().startsWith(HTTP_PREFIX)|| data.toString().startsWith(HTTPS_PREFIX)) {
				// A malformed URL leaves url null and a failed openConnection leaves urlConnection
				// null. Either way nothing is downloaded and no file name is set in this branch.
				URL url = null;
				try {
					url = new URL(data.toString());
				} catch (MalformedURLException e) {
					LogWriter.getLogWriter("ERROR","SurfaceActivity").logError(e);
				}
				HttpURLConnection urlConnection = null;
				if (url != null)
					try {
						urlConnection = (HttpURLConnection) url
								.openConnection();
					} catch (IOException e) {
						LogWriter.getLogWriter("ERROR","SurfaceActivity").logError(e);
					}
				InputStream in = null;
				if (urlConnection != null) {
					try {
						in = urlConnection.getInputStream();

						// The download is copied in 1024-byte chunks.
						final byte[] buffer = new byte[1024];
						int size;
						String dataS = data.toString();
						// The name is everything after the last slash, including any query string,
						// so a URL ending in /files/b.vds gives b.vds.
						String fileName = dataS.substring(dataS
								.lastIndexOf("/") + 1, dataS.length());
						String vdsFolderPath = getApplicationContext()
								.getExternalFilesDir(null)
								+ VDS_FOLDER;
						File sdDir = new File(vdsFolderPath);
						// mkdir creates only the last directory level. If it fails, the
						// RuntimeException thrown here is not caught by the IOException handler
						// below.
						if (!sdDir.exists()) {
							boolean success = sdDir.mkdir();
							if (!success)
								throw new RuntimeException(
										"VDS file directory not created");
						}
						// The name returned by Utils.getUpdatedFileName is used for both the
						// output file and the database entry, so they stay the same.
						fileName = Utils.getUpdatedFileName(getApplicationContext(), fileName);
						fileOutput = new FileOutputStream(
								getApplicationContext()
										.getExternalFilesDir(null)
										+ VDS_FOLDER + fileName);

						
						// The database entry is written before any bytes are copied.
						if (FileDataSource.getDataSource() == null || dataSource == null) {
							FileDataSource.createDataSource(getApplicationContext());
							dataSource = FileDataSource.getDataSource();
							dataSource.open();
						}
						FileDetails details = new FileDetails(fileName, System.currentTimeMillis(), System.currentTimeMillis(), false);
						dataSource.updateOrInsertFileDetails(details);
						// InputStream.read returns -1 at end of stream, and returns 0 only for a
						// zero-length buffer, so the loop stops at the end of the data.
						while ((size = in.read(buffer)) > 0) {
							fileOutput.write(buffer, 0, size);
						}
						// A bare name with no slash, which the title code below and
						// handleErrorMessage both treat as a name inside the VDS folder.
						setVdsFileName(fileName);

						fileOutput.flush();
					} catch (IOException e) {
						LogWriter.getLogWriter("ERROR","SurfaceActivity").logError(e);
						setVdsFileName(data.getLastPathSegment());
						setAlertErrorMessageTitle(getErrorMessage(FileLoadingErrorConstants.TITLE));
						setAlertErrorMessage(String.format(getErrorMessage(FileLoadingErrorConstants.MSG_MASK), getVdsFileName(), getErrorMessage(FileLoadingErrorConstants.DVLRESULT_FILENOTFOUND)));
						exitActivity();
					} finally {
						// Both streams are closed whatever happened above, each with its own try
						// so one failure does not skip the other.
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								LogWriter.getLogWriter("ERROR","SurfaceActivity").logError("Exception while closing input stream");
							}
						}

						if (fileOutput != null) {
							try {
								fileOutput.close();
							} catch (IOException e) {
								LogWriter.getLogWriter("ERROR","SurfaceActivity").logError("Exception while closing output stream");
								// logError ends the process with System.exit after logging, so a
								// failed close of the output file terminates the app.
								logError(e);
							}
						}
					}
				}
			} else {
				// Any other scheme is read through the ContentResolver and copied into the VDS
				// folder under the provider's display name, or under temp.vds if no usable name is
				// found.
				ContentResolver resolver = getContentResolver();
				String fn = "temp.vds";
				InputStream input = null;
				Cursor cursor = null;
				try {
					AssetFileDescriptor assetDescriptor = resolver
							.openAssetFileDescriptor(data, "r");

					// The cursor is used only to read DISPLAY_NAME. A null cursor throws at
					// moveToFirst, and the catch below turns that into a load error.
					cursor = resolver.query(data, null, null, null, null);

					cursor.moveToFirst();

					int idx = cursor
							.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);

					// Only the final path component of the display name is kept, and empty, . and
					// .. are rejected. A display name of dir/part.vds becomes part.vds.
					if (idx >= 0) {
						String displayName = cursor.getString(idx);
						if (displayName != null) {
							String baseName = new File(displayName).getName();
							if (!baseName.isEmpty() && !baseName.equals(".") && !baseName.equals(".."))
								fn = baseName;
						}
					}
					final byte[] buffer = new byte[1024];
					int size;

					// Per the existing comment in the finally block, closing this stream also
					// closes assetDescriptor.
					input = assetDescriptor.createInputStream();
					String vdsFolderPath = getApplicationContext()
							.getExternalFilesDir(null) + VDS_FOLDER;
					File sdDir = new File(vdsFolderPath);
					if (!sdDir.exists()) {
						boolean success = sdDir.mkdir();
						if (!success)
							throw new RuntimeException(
									"VDS file directory not created");
					}
					// As in the download branch, the adjusted name serves for both the database
					// entry and the copied file.
					fn = Utils.getUpdatedFileName(getApplicationContext(), fn);

					
					if (FileDataSource.getDataSource() == null || dataSource == null) {
						FileDataSource.createDataSource(getApplicationContext());
						dataSource = FileDataSource.getDataSource();
						dataSource.open();
					}
					FileDetails details = new FileDetails(fn, System.currentTimeMillis(), System.currentTimeMillis(), false);
					dataSource.updateOrInsertFileDetails(details);

					File outFile = new File(getApplicationContext()
							.getExternalFilesDir(null) + VDS_FOLDER + fn);
					// The canonical output path must start with the folder's canonical path plus a
					// separator. A name that resolves outside the folder, or to the folder itself,
					// raises IOException and ends up in the catch.
					if (!outFile.getCanonicalPath().startsWith(sdDir.getCanonicalPath() + File.separator))
						throw new IOException("Invalid file name: " + fn);
					fileOutput = new FileOutputStream(outFile);
					// This loop ends on -1 from read, the end of the provider's data.
					while ((size = input.read(buffer)) != -1) {
						fileOutput.write(buffer, 0, size);
					}

					fileOutput.flush();
				} catch (Exception e) {
					LogWriter.getLogWriter("ERROR","SurfaceActovity").logError(e);
					setAlertErrorMessageTitle(getErrorMessage(FileLoadingErrorConstants.TITLE));
					setAlertErrorMessage(String.format(getErrorMessage(FileLoadingErrorConstants.MSG_MASK), fn, getErrorMessage(FileLoadingErrorConstants.DVLRESULT_FILENOTFOUND)));
					exitActivity();
				
				} finally {
					// Closes the output, the cursor and the input in that order. A close failure
					// on the output again exits the process through logError.
					if (fileOutput != null) {
						try {
							fileOutput.close();
						} catch (IOException e) {
							LogWriter.getLogWriter("ERROR","SurfaceActivity").logError("Exception while closing output stream");
							logError(e);
						}
					}
					if (cursor != null)
						cursor.close();
					
					// Closing the stream closes the asset descriptor that made it.
					try {
						if (input != null) input.close();
					} catch (IOException e) {
						LogWriter.getLogWriter("ERROR","SurfaceActivity").logError("Exception while closing input stream");
					}

				}
				// Runs even after a failure, so vdsFileName holds the last name reached, or
				// temp.vds.
				setVdsFileName(fn);
			}
		} else {
			activityHostedFromThumbnailView = true;
			setVdsFileName(getIntent().getExtras()
					.getString(VDS_FILE));
		}
		// The core is created only after the file name has been settled, whichever branch set it.
		m_core = new DVLCore(getApplicationContext());
		
		//UI Changes for Thumbnail View
		if(vdsFileName != null && vdsFileName.startsWith(CONTENT_FILE_PREFIX)) {
			this.setTitle("");
		    if (FileDataSource.getDataSource() == null) {
		      FileDataSource.createDataSource(getApplicationContext());
		      dataSource = FileDataSource.getDataSource();
		      dataSource.open();
		    }
		  } else if (vdsFileName != null && vdsFileName.indexOf("/") == -1) {
		    this.setTitle("");
		  } else if (vdsFileName != null) {
		    this.setTitle("");
		    
		    if (FileDataSource.getDataSource() == null) {
		      FileDataSource.createDataSource(getApplicationContext());
		      dataSource = FileDataSource.getDataSource();
		      dataSource.open();
		    }
		  }
		
		getActionBar().setDisplayShowHomeEnabled(false);
		
		// Get singleton instance of FileDataSource
		dataSource = FileDataSource.getDataSource();
		
		// Set fragments view in activity.
	    setContentView(R.layout.surface_fragment_layout);
	    
	    // Hide left panel on start.
	    fragmentDividerView = findViewById(R.id.fragment_divider);
	    surfaceViewFragment = (SurfaceViewFragment) getFragmentManager().findFragmentById(R.id.fragment2);
	    surfaceLeftFragment = (CollapsibleLeftPanelFragment) getFragmentManager().findFragmentById(R.id.fragment1);
	    // The left panel starts hidden, and its tab host is built lazily on the first
	    // showLeftPanel.
	    hideLeftPanel();
	    
	    // Selection starts out treated as visible; adjustMenuItems and onSwipe update this later.
	    setCurrentSelectionVisibility(true);
	    
	    // Load Options
		SharedPreferences sharedPref = getSharedPreferences(VISUALVIEWER, Context.MODE_PRIVATE);
		bShowStepText = sharedPref.getBoolean(SAPShowStepText, true);
		bShowSelectionPopup = sharedPref.getBoolean(SAPShowSelectionPopup, true);
		bShowBackfacing = sharedPref.getBoolean(SAPShowBackfacing, true);
		bTurntableRotation = sharedPref.getBoolean(SAPTurntableRotation, true);
		bDropShadow = sharedPref.getBoolean(SAPDropShadow, true);
		bShowSkylight = sharedPref.getBoolean(SAPShowSkylight, false);
		backgroundColor = sharedPref.getString(SAPBackgroundColor, GRADIENT_BACKGROUND);
		popupMetadataField = sharedPref.getString(SAPPopupMetadataField, "");
		hotspotInfoActiveTab = sharedPref.getString(SAPHotspotInfoActiveTab, HOTSPOT_INFO_ACTIVE_TAB_METADATA);
		// valueOf throws IllegalArgumentException if the stored string is not a constant name.
		// onDestroy stores toString, so saved values round-trip as long as toString returns the
		// constant name.
		partListFilter = DVLPARTSLISTTYPE.valueOf(sharedPref.getString(SAPPartListFilter, DVLPARTSLISTTYPE.ALL.toString()));
		partListSorting = DVLPARTSLISTSORT.valueOf(sharedPref.getString(SAPPartListSorting, DVLPARTSLISTSORT.NAME_ASCENDING.toString()));
	    
	    
	    //Title Content Setup
	    tv.setText(Utils.removeFileExtension(getVdsFileName()));
	    //Margin for the titlebar part
	    float screenWidth = getResources().getDisplayMetrics().widthPixels;
	    FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) tv.getLayoutParams();
		llp.setMargins((int) (WINDOW_TITLE_MARGIN * screenWidth), 0, 0, 0);
		tv.setLayoutParams(llp);
	    
	    //Setting Left Menu Visibility for CGM File Type
	    View actionbarLayout = getNewActionBar();
	    ImageButton leftMenuButton = (ImageButton) actionbarLayout.findViewById(R.id.leftMenuExpand);
	    // CGM files have no left panel. INVISIBLE hides the expand button but keeps its space in
	    // the bar.
	    if(isCGMFile()){
		    leftMenuButton.setVisibility(View.INVISIBLE);
	    }else{
	    	leftMenuButton.setVisibility(View.VISIBLE);
	    }
	}
	
	/**{@inheritDoc}**/
	@Override
	protected void onDestroy() {
		Log.i("SurfaceActivity", "onDestroy!!!!!!!!!!!!!!!!!!!");
		// The finally block clears the core and calls super.onDestroy even if saving preferences
		// or dismissing popups throws.
		try {
			// Store Options
			SharedPreferences sharedPref = getSharedPreferences(VISUALVIEWER, Context.MODE_PRIVATE);
		    // commit writes synchronously, so the options are stored before the activity goes
		    // away. restartActivity relies on this to keep settings across configuration changes.
		    SharedPreferences.Editor ed = sharedPref.edit();
		    
			ed.putBoolean(SAPShowStepText, bShowStepText);
			ed.putBoolean(SAPShowSelectionPopup, bShowSelectionPopup);
			ed.putBoolean(SAPShowBackfacing, bShowBackfacing);
			ed.putBoolean(SAPTurntableRotation, bTurntableRotation);
			ed.putBoolean(SAPDropShadow, bDropShadow);
			ed.putBoolean(SAPShowSkylight, bShowSkylight);
			ed.putString(SAPBackgroundColor, backgroundColor);
			ed.putString(SAPPopupMetadataField, popupMetadataField);
			ed.putString(SAPHotspotInfoActiveTab, hotspotInfoActiveTab);
		    ed.putString(SAPPartListFilter, partListFilter.toString());
		    ed.putString(SAPPartListSorting, partListSorting.toString());
		    ed.commit();
		    
		    // Any open popup is dismissed so none of them outlives the activity window.
		    if (selectionPopupWindow != null) selectionPopupWindow.dismiss();
		    if (metadataPopupWindow != null) metadataPopupWindow.dismiss();
		    if (popOverWindow != null) popOverWindow.dismiss();
		} finally {
		    m_core = null;
	        super.onDestroy();
		}
	}
	
	/**
	 * Logs the message and stack, then ends the whole process with System.exit(0). It is only
	 * reached when closing an output stream fails in onCreate.
	 */
	private void logError(Throwable ex) {
		LogWriter.getLogWriter("ERROR", "SurfaceActivity").logError(ex.toString());
		LogWriter.getLogWriter("ERROR", "SurfaceActivity").logError(ex);
		System.exit(0);
	}

	/** Initially hides the left panel fragment */
	private void hideLeftPanel(){
		// The transaction is committed asynchronously, so the fragment may still report visible
		// until the main thread processes it.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.hide(surfaceLeftFragment);
		ft.commit();
	}

	/** Shows the left panel fragment */
	protected void showLeftPanel(){
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		
		if (!initializedLeftPanel) {
			surfaceLeftFragment.initialiseTabHost();
			initializedLeftPanel = true;
		}
		ft.show(surfaceLeftFragment);
		ft.commit();
		getFragmentManager().executePendingTransactions();
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The ActionBar action items.
		MenuInflater inflater = new MenuInflater(this);
		// This runs before any menu handler. Every MenuItem field below is null until it has run,
		// and the handlers that use them depend on that.
		inflater.inflate(R.menu.surface_options_menu, menu);

		cgmOff = menu.findItem(R.id.cgm_off);
		cgmOn = menu.findItem(R.id.cgm_on);
						
		actionButton = menu.findItem(R.id.action_button); 
		settingsButton = menu.findItem(R.id.settings_button); 
		textBar = menu.findItem(R.id.text_bar);
		playButton = menu.findItem(R.id.play_button);
		pauseButton = menu.findItem(R.id.pause_button);
		blackItem = menu.findItem(R.id.black);
		blueItem = menu.findItem(R.id.blue);
		whiteItem = menu.findItem(R.id.white);
		grayItem = menu.findItem(R.id.gray);
		gradientItem = menu.findItem(R.id.gradient);
		selectionPopup = menu.findItem(R.id.show_selection_popup);
		backfacing = menu.findItem(R.id.show_backfacing);
		turntableRotation = menu.findItem(R.id.turnable_rotation);
		shadowDrop = menu.findItem(R.id.drop_shadow);
        skyLight = menu.findItem(R.id.skyLight);
		isolateItem = menu.findItem(R.id.action_isolate);
		hideSelectionItem = menu.findItem(R.id.action_hide_selection);
		zoomSelectionItem = menu.findItem(R.id.action_zoom_selection);

		MenuItem generalMenu = menu.findItem(R.id.general_menu);
		MenuItem backgroundMenu = menu.findItem(R.id.background_color);

		// The general and background submenu titles get a leading "<  " marker.
		generalMenu.setTitle("<  "+generalMenu.getTitle());
		backgroundMenu.setTitle("<  "+backgroundMenu.getTitle());

		// Exactly one background item is checked. Any stored value other than the four named ones
		// falls back to gradient.
		if (backgroundColor.equals(WHITE_BACKGROUND)) whiteItem.setChecked(true);
		else if (backgroundColor.equals(BLACK_BACKGROUND)) blackItem.setChecked(true);
		else if (backgroundColor.equals(BLUE_BACKGROUND)) blueItem.setChecked(true);
		else if (backgroundColor.equals(GRAY_BACKGROUND)) grayItem.setChecked(true);
		else gradientItem.setChecked(true);
		
		selectionPopup.setChecked(bShowSelectionPopup);
		backfacing.setChecked(bShowBackfacing);
		turntableRotation.setChecked(bTurntableRotation);
		shadowDrop.setChecked(bDropShadow);
		skyLight.setChecked(bShowSkylight);

		// When step text is off, the comments layout is also hidden right away, so the surface
		// matches the icon state.
		if (bShowStepText) 
			textBar.setIcon(R.drawable.text_bar_button_item_on_2x);
		else {
			surfaceViewFragment.hideCommentsLayout();
			Drawable textBarIcon = getResources().getDrawable(R.drawable.text_bar_button_item_off_2x);
			// Clears any color filter on the drawable, so the icon is drawn without the gray tint
			// that disableTextBar can apply.
			textBarIcon.setColorFilter(null);
			textBar.setIcon(textBarIcon);
		}
		
		// When enabled, the play icon gets its filter cleared, so no dark gray left by
		// disablePlayButton shows.
		if (!playButtonEnabled) 
			disablePlayButton();
		else {
		    playButton.setEnabled(true);
		    Drawable playButtonIcon = getResources().getDrawable(R.drawable.media_play_bar_button_item_2x);
		    playButtonIcon.setColorFilter(null);
		    playButton.setIcon(playButtonIcon);
		}

		if (!textBarEnabled) 
			disableTextBar();
		else
		    textBar.setEnabled(true);
		
		// Called last so that for CGM files its visibility choices override the item states set
		// above.
		SwitchMenuItemsVisibility();
			
		return super.onCreateOptionsMenu(menu);
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Play and pause visibility follow showPlayButton and showPauseButton, which play,
		// pauseStep and enablePlayButton set before calling invalidateOptionsMenu. CGM files show
		// neither.
		if(!isCGMFile()){
			pauseButton.setVisible(showPauseButton);
			playButton.setVisible(showPlayButton);
		} else {
			pauseButton.setVisible(false);
			playButton.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Launch home page from action bar.
	 *
	 * @param v    View
	 */
	public boolean onHomePage(View v) {
		Log.i("onHomePage", String.format("!!!!!!!!!!!!!! %d", activityHostedFromThumbnailView?1:0));
		// Only when opened from outside is the main activity started, with the current file passed
		// as CURRENT_FILE. In every case this activity then finishes.
		if (!activityHostedFromThumbnailView) {
			Intent intent = new Intent();
			intent.putExtra("CURRENT_FILE", getVdsFileName());
			intent.setClassName(MAIN_PACKAGE_NAME, VISUAL_ENTERPRISE_MAIN_ACTIVITY);
			startActivity(intent);
		}
		finish();
		return true;
	}

	/** Method to exit the activity with an error message. */
	protected void exitActivity() {
		// Carries alertErrorMessageTitle and alertErrorMessage back to the caller. Since this only
		// sets the result and calls finish, code after a call to it still runs.
		setResult(Activity.RESULT_CANCELED, createLoadErrorIntent());
  		finish();
	}

	/**
	 * Creates intent for error message when activity is started from tree view.
	 *
	 * @return    Intent containing error message
	 */
	protected Intent createLoadErrorIntent() {
		// Either extra may be null when no error text was set before exiting.
		Intent data = new Intent();
		data.putExtra(ALERT_DIALOG_TITLE, alertErrorMessageTitle);
		data.putExtra(ALERT_DIALOG_MSG, alertErrorMessage);
		return data;
	}

	/**
	 * Launch left panel from action bar.
	 *
	 * @param view The clicked view.
	 */
	public boolean onLeftMenuView(View view) {
		// Toggles the left panel. Closing restores the full-width surface and the horizontal steps
		// strip; opening shows the lists and moves step display into the panel. Any exception is
		// logged, and the method then returns activityHostedFromThumbnailView instead of true.
		try {
			
			if (surfaceLeftFragment.isVisible()) {
				displayCustomActionBar(false, false, false);
				
				hideLeftPanel();
				surfaceViewFragment.setVerticalViewCollapse(true);
				surfaceViewFragment.setSidePanelClosed(true);
				
				// The horizontal steps view is re-added only when the selected procedure has at
				// least one step.
				if(!(surfaceViewFragment.getStepsForSelectedProcedure() == null || surfaceViewFragment
						.getStepsForSelectedProcedure().size() == 0))
					surfaceViewFragment.addStepsHorizontalView();
				
				fragmentDividerView.setVisibility(View.GONE);
				
				surfaceViewFragment.showBottomScroll();
				// When closing, the stored surfaceResizeRequired decides whether to resize; the
				// open path always passes true.
				surfaceViewFragment.resizeSurfaceHeight(surfaceViewFragment.surfaceResizeRequired); //To keep Fixed Ratio for surface
			} else {
				
				displayCustomActionBar(true, false, false);
				
				// Uses the synchronous show, so the refresh and highlight calls below see the
				// panel as visible.
				showLeftPanel();
				surfaceViewFragment.resizeSurfaceHeight(true);
				surfaceViewFragment.hideBottomScroll();
				
				fragmentDividerView.setVisibility(View.VISIBLE);
			
				
				// Highlights or describes the current step in the panel, again only when the
				// selected procedure has steps.
				if(!(surfaceViewFragment.getStepsForSelectedProcedure() == null || surfaceViewFragment
						.getStepsForSelectedProcedure().size() == 0))
					setStepOnProceduresTab();

						
				refreshConsumedAndVisiblePartsList();
				highlightNode(false);
				
				realignCommentLayout();
			}
			return true;
		} catch (Exception e){
			LogWriter.getLogWriter("ERROR", "SurfaceActivity").logError(e);
			return activityHostedFromThumbnailView;
		}
	}
	
	/**
	 * Inflates a new bar on every call and installs it as the custom view, replacing the previous
	 * one. When the panel is open, the childViewButton field is re-pointed at the new bar's
	 * button, so references to older buttons go stale.
	 */
	public void displayCustomActionBar(boolean isLeftOpen, boolean actionBarChange, boolean backPressed) {
		float screenWidth = getResources().getDisplayMetrics().widthPixels;
		String portfoliosTitle = getResources().getString(R.string.Portfolios_Title);
		String partsListTitle = getResources().getString(R.string.PartsList_Title);
		String rootNodeTitle = getResources().getString(R.string.NodeName_TopLevel);
		String procedureTitle = getResources().getString(R.string.Procedures_Title);
		// The child view button is always shown below the top level titles, otherwise only on back navigation
		boolean isBackClick = false;
		// The case-insensitive comparison uses localized resource titles. A title that is not one
		// of the four top-level ones forces the child layout, whatever backPressed says.
		if( !(getChildViewTitle().equalsIgnoreCase(portfoliosTitle) || 
				getChildViewTitle().equalsIgnoreCase(partsListTitle) || 
				getChildViewTitle().equalsIgnoreCase(rootNodeTitle) || 
				getChildViewTitle().equalsIgnoreCase(procedureTitle))){
			isBackClick = true;
		}else{
			isBackClick = backPressed;
        }
		// A fresh view starts with its layout defaults, so every visibility, margin and text the
		// bar needs is set again below.
		View actionBar = getLayoutInflater().inflate(R.layout.newactionbar, null);
		View newActionFragmentLayout = actionBar.findViewById(R.id.newAction_frame_layout);
		View actionBarWindowSeparator = actionBar.findViewById(R.id.windowSeparator);
		TextView childViewTitleBar = (TextView) actionBar.findViewById(R.id.childViewTitleBar);
		ImageButton partsOptionsButton = (ImageButton) actionBar.findViewById(R.id.partsOptionsButton);
		ImageButton leftMenuButton = (ImageButton) actionBar.findViewById(R.id.leftMenuExpand);
		TextView tv = (TextView) actionBar.findViewById(R.id.textViewTitleBar);
		tv.setText(Utils.removeFileExtension(getVdsFileName()));
		if (isLeftOpen) {
			actionBarWindowSeparator.setVisibility(View.VISIBLE);
			// From here childViewButton and childButton below refer to the same button in the new
			// bar.
			setChildViewButton((Button) actionBar.findViewById(R.id.button_title));
			if (actionBarChange) {
				//Showing the PartList View Button
				partsOptionsButton.setVisibility(View.VISIBLE);
				
				// Adding my own Layout Attr
				FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) partsOptionsButton.getLayoutParams();
				// The parts options button is shown only when actionBarChange is true, moved right
				// by SORT_BUTTON_MARGIN of the screen width, with a transparent background.
				llp.setMargins((int)(SORT_BUTTON_MARGIN*screenWidth), 0, 0, 0);
				partsOptionsButton.setLayoutParams(llp);
				partsOptionsButton.setBackgroundColor(Color.TRANSPARENT);
			}
			else{
				partsOptionsButton.setVisibility(View.GONE);
			}
			//Setting the Padding for the frame Layout
			int paddingForFrameLayout = (int)(0.33*screenWidth);
			newActionFragmentLayout.setPadding(paddingForFrameLayout, 0, 0, 0);

			childViewTitleBar.setVisibility(View.VISIBLE);

			childViewTitleBar.setMaxWidth(paddingForFrameLayout/2);

			Button childButton = (Button)actionBar.findViewById(R.id.button_title);
			childButton.setMaxWidth(paddingForFrameLayout/2 - 20);

			FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) childViewTitleBar.getLayoutParams();
			FrameLayout.LayoutParams llpb = (FrameLayout.LayoutParams) childViewButton.getLayoutParams();

			// In child view the title moves to the child margin and the back button shows the
			// stored child button title. At top level the button is removed from layout.
			if(isBackClick){
				llp.setMargins((int) (LEFT_FRAGMENT_TITLE_MARGIN_CHILD * screenWidth), 0, 0, 0);
				childViewButton.setVisibility(View.VISIBLE);
				childViewButton.setText(getChildViewButtonTitle());
				llpb.setMargins(20, 0, 0, 10);
			}
			else{
				llp.setMargins((int) (LEFT_FRAGMENT_TITLE_MARGIN * screenWidth), 0, 0, 0);
				childViewButton.setVisibility(View.GONE);
			}

			childViewTitleBar.setText(getChildViewTitle());
			leftMenuButton.setImageResource(R.drawable.left_menu_collapse_2x);
			llp = (FrameLayout.LayoutParams) tv.getLayoutParams();
			// With the panel open the file title sits at 0.17 of the width, which is 217 pixels on
			// a 1280-pixel screen.
			llp.setMargins((int) (0.17 * screenWidth), 0, 0, 0);
			tv.setLayoutParams(llp);
		}
		else{
			// When the panel is closed the separator and child title are hidden and the expand
			// icon comes back. childViewButton is left as it was.
			actionBarWindowSeparator.setVisibility(View.GONE);
			childViewTitleBar.setVisibility(View.GONE);
			leftMenuButton.setImageResource(R.drawable.left_menu_expand_2x);
			FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) tv.getLayoutParams();
			llp.setMargins((int) (WINDOW_TITLE_MARGIN * screenWidth), 0, 0, 0);
			tv.setLayoutParams(llp);
		}
		getActionBar().setCustomView(actionBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
	}
	
	/**
	 * Refreshes the steps view in left panel
	 */
	protected void setStepOnProceduresTab(){
		// When the current left list is in child-view mode and matches the current kind
		// (procedures or portfolios), the step is highlighted there and the method returns early.
		SurfaceListFragment currentLeftPanelFragment = surfaceLeftFragment.instanceFragment;
		if (currentLeftPanelFragment.isChildViewMode()) {
			if ((currentLeftPanelFragment instanceof ProceduresListFragment) && (surfaceViewFragment.isProcedures())) {
				((ProceduresListFragment) currentLeftPanelFragment).highlightStep(surfaceViewFragment.getCurrentStep());
				return;
			} else if ((currentLeftPanelFragment instanceof PortfoliosListFragment) && !(surfaceViewFragment.isProcedures())) {
				((PortfoliosListFragment) currentLeftPanelFragment).highlightStep(surfaceViewFragment.getCurrentStep());
				return;
			}
		} 
		// Otherwise the step's comments are shown on the surface, but only once a step has been
		// selected, meaning an index above -1.
		if (surfaceViewFragment.getSelectedStepIndex() > -1)
			surfaceViewFragment.displayComments(surfaceViewFragment.getCurrentStep());
		}
	
	/**
	 * Refreshes parts list to enable buttons.
	 */
	protected void refreshConsumedAndVisiblePartsList() {
		// Unlike refreshVisiblePartsList, this does not check that the panel is visible; it only
		// needs the current list to be the parts list.
		SurfaceListFragment surfaceListFragment = surfaceLeftFragment.instanceFragment;
		if ((surfaceListFragment instanceof SurfacePartsListFragment))
     	 	((SurfacePartsListFragment) surfaceListFragment).refreshConsumedAndVisibleParts();
	}
	
	/**
	 * Refreshes visible parts list.
	 */
	protected void refreshVisiblePartsList() {
		// Does nothing while the panel is hidden or another tab is active.
		if (surfaceLeftFragment.isVisible() && surfaceLeftFragment.instanceFragment instanceof SurfacePartsListFragment)
     	 	((SurfacePartsListFragment) surfaceLeftFragment.instanceFragment).refreshVisiblePartsList();
	}
	
	/**
	 * Toggle comment/description view from action bar.
	 *
	 * @param item The clicked menu item.
	 */
	public boolean onTextBarView(MenuItem item) {
		// The icon is switched from the old flag value before the flip. Turning text off also
		// hides the comments layout immediately.
		if(bShowStepText){
			Drawable textBarIcon = getResources().getDrawable(R.drawable.text_bar_button_item_off_2x);
			textBarIcon.setColorFilter(null);
			textBar.setIcon(textBarIcon);
			surfaceViewFragment.hideCommentsLayout();
		}
		else textBar.setIcon(R.drawable.text_bar_button_item_on_2x);
		// The flag changes before displayComments runs, so anything that reads it during that
		// call, such as isShowComments, sees the new state.
		bShowStepText = !bShowStepText;
		surfaceViewFragment.displayComments(surfaceViewFragment.getCurrentStep());
		return true;
	}

	/**
	 * Play current step.
	 *
	 * @param item The clicked menu item.
	 */
	public boolean onPlay(MenuItem item) {
		play(PLAY_CURRENT_STEP);
		return true;
	}

	/**
	 * Play step to step.
	 *
	 * @param item The clicked menu item.
	 */
	public boolean onPlayAll(MenuItem item) {
		// Selects the first step and marks play-all on the fragment before playback starts from
		// the first step's ID.
		surfaceViewFragment.setSelectedStepIndex(0);
		surfaceViewFragment.playAll = true;
		play(PLAY_ALL_STEPS);
		return true;
	}

	/**
	 * Play from current step on.
	 *
	 * @param item The clicked menu item.
	 */
	public boolean onPlayRemaining(MenuItem item) {
		play(PLAY_REMAINING_STEPS);
		return true;
	}

	/**
	 * Pause current step.
	 *
	 * @param item The clicked menu item.
	 */
	public boolean onPauseCurrentStep(MenuItem item) {
		pauseStep();
		return true;
	}

	/**
	 * Reset view to original position/orientation without animation.
	 *
	 * @param item The clicked menu item.
	 */
	public boolean onActionHome(MenuItem item) {
		// Checks the clicked item after resetting the camera.
		m_core.GetRenderer().ResetView();
		item.setChecked(true);
		return true;
	}


	/**
	 * Handle action isolate from action bar.
	 *
	 * @param item The clicked menu item.
	 */
	public boolean onIsolate(MenuItem item) {
		DVLRenderer renderer = m_core.GetRenderer();
		// -1 from GetIsolatedNode means nothing is isolated. An existing isolation is removed;
		// otherwise the single selected node is isolated. Zero or several selected nodes give -1,
		// and then nothing happens.
		if (renderer.GetIsolatedNode() != -1) {
			renderer.ZoomTo(DVLZOOMTO.RESTORE_REMOVEISOLATION, -1, 0.5f);
		} else {
		    long nodeId = Utils.getSingleSelectedNode(m_core);
		    if (nodeId != -1)
			    renderer.ZoomTo(DVLZOOMTO.NODE_SETISOLATION, nodeId, 0.5f);
		}
		return true;
	}

	/**
	 * Hide/show current selection.
	 *
	 * @param item The clicked menu item.
	 */
	public boolean onHideSelection(MenuItem item) {
		// The action depends on currentSelectionVisibility, which adjustMenuItems set when the
		// actions menu opened. The flag itself is not changed here.
		m_core.GetRenderer().GetAttachedScene().PerformAction(currentSelectionVisibility ? DVLSCENEACTION.HIDE_SELECTED : DVLSCENEACTION.SHOW_SELECTED);
		refreshListView();
		refreshVisiblePartsList();
		// After showing a hidden selection, the matching list row is highlighted again.
		if(!currentSelectionVisibility) highlightNode(false);
		return true;
	}

	/**
	 * Sets all nodes visible.
	 *
	 * @param item The clicked menu item.
	 */
	public boolean onShowAll(MenuItem item) {
		// Makes every node visible and resets the menu title and visibility flag to match, so the
		// next onHideSelection hides again.
		m_core.GetRenderer().GetAttachedScene().PerformAction(DVLSCENEACTION.SHOW_ALL);
		hideSelectionItem.setTitle(R.string.ActionsMenu_HideSelection);
		setCurrentSelectionVisibility(true);
	    refreshListView();
	    refreshVisiblePartsList();
		return true;
	}

	/**
	 * Zoom to current selection.
	 *
	 * @param item The clicked menu item.
	 */
	public boolean onZoomSelection(MenuItem item) {
		m_core.GetRenderer().ZoomTo(DVLZOOMTO.SELECTED, -1, 1);
		return true;
	}

	/**
	 * Zoom to all visible nodes.
	 *
	 * @param item The clicked menu item.
	 */
	public boolean onZoomVisible(MenuItem item) {
		m_core.GetRenderer().ZoomTo(DVLZOOMTO.VISIBLE, -1, 1);
		return true;
	}

	/**
	 * Toggle compact info panel on object selection.
	 *
	 * @param item The clicked menu item.
	 */
	public boolean onShowSelectionPopup(MenuItem item) {
		// Affects only later selections; a popup already open stays up.
		bShowSelectionPopup = !bShowSelectionPopup;
		item.setChecked(bShowSelectionPopup);
		return true;
	}

	/**
	 * Toggle backfacing geometry.
	 *
	 * @param item The clicked menu item.
	 */
	public boolean onShowBackfacing(MenuItem item) {
		// The flag flips first, and the renderer then gets the new value.
		bShowBackfacing = !bShowBackfacing;
		m_core.GetRenderer().SetOption(DVLRENDEROPTION.SHOW_BACKFACING, bShowBackfacing);
		backfacing.setChecked(bShowBackfacing);
		return true;
	}

	/**
	 * Enable turntable camera rotation.
	 *
	 * @param item The clicked menu item.
	 */
	public boolean onTurnableRotation(MenuItem item) {
		// The renderer gets the flag's value before the flip. With the flag true, SetOption
		// receives true and the flag then becomes false, which is what the checkbox shows.
		m_core.GetRenderer().SetOption(DVLRENDEROPTION.CAMERA_ROTATION_MODE_ORBIT, bTurntableRotation);
		bTurntableRotation = !bTurntableRotation;
		turntableRotation.setChecked(bTurntableRotation);
		return true;
	}

	/**
	 * Toggle shadow drop.
	 *
	 * @param item The clicked menu item.
	 */
	public boolean onDropShadow(MenuItem item) {
		bDropShadow = !bDropShadow;
		m_core.GetRenderer().SetOption(DVLRENDEROPTION.SHOW_SHADOW, bDropShadow);
		shadowDrop.setChecked(bDropShadow);
		return true;
	}
	
    /**
     * Toggle skylight.
     *
     * @param item The clicked menu item.
     */
    public boolean onSkyLight(MenuItem item) {
        bShowSkylight = !bShowSkylight;
        // The skylight flag drives the renderer's AMBIENT_OCCLUSION option.
        m_core.GetRenderer().SetOption(DVLRENDEROPTION.AMBIENT_OCCLUSION, bShowSkylight);
        skyLight.setChecked(bShowSkylight);
        return true;
    }

	/**
	 * Unchecks all five background items so each color handler can then check only its own, which
	 * keeps the group exclusive.
	 */
	private void removeOtherSelection() {
		blackItem.setChecked(false);
		blueItem.setChecked(false);
		whiteItem.setChecked(false);
		grayItem.setChecked(false);
		gradientItem.setChecked(false);
	}

	/**
	 * Enable gradient color.
	 *
	 * @param item The clicked menu item.
	 */
	public boolean onGradient(MenuItem item) {
		// The stored name is saved in onDestroy. The renderer gets a top color with three equal
		// components and a bottom color of 1, 1, 1.
		backgroundColor = GRADIENT_BACKGROUND;
		m_core.GetRenderer().SetBackgroundColor(GRADIENT_TOP_BACKGROUND_RED_GREEN_BLUE, GRADIENT_TOP_BACKGROUND_RED_GREEN_BLUE, GRADIENT_TOP_BACKGROUND_RED_GREEN_BLUE, 1f, 1f, 1f);
		removeOtherSelection();
		item.setChecked(true);
		return true;
	}

	/**
	 * Enable white background color.
	 *
	 * @param item The clicked menu item.
	 */
	public boolean onWhiteSelected(MenuItem item) {
		backgroundColor = WHITE_BACKGROUND;
		// The solid colors pass the same values for both ends of the background, so no gradient
		// shows.
		m_core.GetRenderer().SetBackgroundColor(WHITE_BACKGROUND_RED_GREEN_BLUE, WHITE_BACKGROUND_RED_GREEN_BLUE, WHITE_BACKGROUND_RED_GREEN_BLUE, WHITE_BACKGROUND_RED_GREEN_BLUE, WHITE_BACKGROUND_RED_GREEN_BLUE, WHITE_BACKGROUND_RED_GREEN_BLUE);
		removeOtherSelection();
		item.setChecked(true);
		return true;
	}

	/**
	 * Enable blue color.
	 *
	 * @param item The clicked menu item.
	 */
	public boolean onBlueSelected(MenuItem item) {
		backgroundColor = BLUE_BACKGROUND;
		m_core.GetRenderer().SetBackgroundColor(BLUE_BACKGROUND_RED, BLUE_BACKGROUND_GREEN, BLUE_BACKGROUND_BLUE, BLUE_BACKGROUND_RED, BLUE_BACKGROUND_GREEN, BLUE_BACKGROUND_BLUE);
		removeOtherSelection();
		item.setChecked(true);
		return true;
	}

	/**
	 * Enable gray color.
	 *
	 * @param item The clicked menu item.
	 */
	public boolean onGraySelected(MenuItem item) {
		backgroundColor = GRAY_BACKGROUND;
		m_core.GetRenderer().SetBackgroundColor(GRAY_BACKGROUND_RED, GRAY_BACKGROUND_GREEN, GRAY_BACKGROUND_BLUE, GRAY_BACKGROUND_RED, GRAY_BACKGROUND_GREEN, GRAY_BACKGROUND_BLUE);
		removeOtherSelection();
		item.setChecked(true);
		return true;
	}

	/**
	 * Enable black background color.
	 *
	 * @param item The clicked menu item.
	 */
	public boolean onBlackSelected(MenuItem item) {
		backgroundColor = BLACK_BACKGROUND;
		m_core.GetRenderer().SetBackgroundColor(BLACK_BACKGROUND_RED_GREEN_BLUE, BLACK_BACKGROUND_RED_GREEN_BLUE, BLACK_BACKGROUND_RED_GREEN_BLUE, BLACK_BACKGROUND_RED_GREEN_BLUE, BLACK_BACKGROUND_RED_GREEN_BLUE, BLACK_BACKGROUND_RED_GREEN_BLUE);
		removeOtherSelection();
		item.setChecked(true);
		return true;
	}
	
	
	/**
	 * Called when clicked on action button.
	 *
	 * @param item The clicked menu item.
	 */
	public boolean onActionButtonClicked(MenuItem item) {
		// The actions menu needs its items brought up to date with the current selection and
		// isolation every time it opens.
		adjustMenuItems();
		return true;
	}
	
	public void adjustMenuItems() {
	    // Renderer may not have been created yet.
	    DVLRenderer renderer = m_core.GetRenderer();
	    if (renderer == null)
	        return;
	    DVLScene scene =  m_core.GetRenderer().GetAttachedScene();
	    // The count of selected nodes that are hidden decides both isolation eligibility and the
	    // Hide/Show title below.
	    int hiddenNodesCount = scene.GetHiddenSelectedNodesCount();
	    
	    // Check if isolated
		long isolatedNode = renderer.GetIsolatedNode();
		if (isolatedNode != -1) {
			// Enable always if isolated
		    isolateItem.setEnabled(true);
		    isolateItem.setTitle(R.string.ActionsMenu_IsolationRemove);
		} else {
			// Enable only if single selection is visible	
			isolateItem.setEnabled((Utils.getSingleSelectedNode(m_core) != -1) && (hiddenNodesCount == 0));
	        isolateItem.setTitle(R.string.ActionsMenu_IsolationSet);
		}
		
		// Check if any selected node is hidden.
		setCurrentSelectionVisibility((hiddenNodesCount == 0));
		hideSelectionItem.setTitle(currentSelectionVisibility ? R.string.ActionsMenu_HideSelection : R.string.ActionsMenu_ShowSelection);
		// Hide/Show and Zoom Selection need at least one selected node.
		boolean selectionCountGreaterZero = scene.GetTotalSelectedNodesCount()>0;
		hideSelectionItem.setEnabled(selectionCountGreaterZero);
        zoomSelectionItem.setEnabled(selectionCountGreaterZero);
	}

	/**
	 * Display QuckInfoWindow for selected node.
	 *
	 * @param info       Node info.
	 * @param metadata   Metadata of the node.
	 * @param vEIDs      VEIDs of the node.
	 * @param screenX    Current x position of node.
	 * @param screenY    Current y position of node.
	 */
	public void displaySelectionPopupWindow(final String info, final ArrayList<SDVLMetadataNameValuePair> metadata, final ArrayList<SDVLMetadataNameValuePair> vEIDs, final int screenX, final int screenY) {
		// Kept in fields so the metadata popup opened later from the selection popup can read
		// them.
		m_metadata = metadata;
		m_VEIDs = vEIDs;

		// The UI work is posted with runOnUiThread, so this method can be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				// Patch to ensure highlight is visible if currently invisible
				highlightNode(true);

				// The list highlight happens even when the popup option is off. Only the popup
				// itself is skipped.
				if (bShowSelectionPopup) {
					showSelectionPopupWindow(info, screenX, screenY);
				}
			}
		});
	}
	
	/**
	 * Display compact info window for CGM hotspot.
	 *
	 * @param info            The title of hotspot.
	 * @param cgmActionsList  List of actions of hotspot. 
	 * @param metadata        List of metedata of hotspot.
	 * @param screenX         Current x position of hotspot.
	 * @param screenY         Current y position of hotspot.
	 */
	public void displayCGMSelectionPopupWindow(final String info, final ArrayList<SDVLURI> cgmActionsList, final ArrayList<SDVLMetadataNameValuePair> metadata, final int screenX, final int screenY) {
		// Only metadata and actions are replaced here. m_VEIDs keeps whatever the last non-CGM
		// selection stored.
		m_metadata = metadata;
        mCGMActionsList = cgmActionsList;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		
				if (bShowSelectionPopup) {
					String hotspotTitle = info;
					// A null or empty hotspot name is shown as the empty-name resource string.
					if(hotspotTitle == null || hotspotTitle.isEmpty()){
						hotspotTitle = getResources().getString(R.string.CGMHotspotPopover_EmptyHotspotName);
					}

					showSelectionPopupWindow(hotspotTitle, screenX, screenY);
				}
			}
		});
	}
	
	/**
	 * reset items selected state used in parts list.
	 */
	public void resetListSelection() {
		// Posted to the UI thread, and only touches the panel while it is visible, calling the
		// reset that the current list type offers.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(surfaceLeftFragment.isVisible()){
					if (surfaceLeftFragment.instanceFragment instanceof SurfacePartsListFragment)
				    	((SurfacePartsListFragment) surfaceLeftFragment.instanceFragment).resetUserSelection();
					if (surfaceLeftFragment.instanceFragment instanceof SceneTreeListFragment)
						((SceneTreeListFragment) surfaceLeftFragment.instanceFragment).resetUserSelection();
			}
		  }
		});
		
	}


	/** Disables play button menu item. */
	protected void disablePlayButton() {
		playButton.setEnabled(false);
		// Multiplies the icon by dark gray. Only the enabled path in onCreateOptionsMenu clears
		// that filter again.
		playButton.getIcon().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY);
	}

	/** Disables text bar menu item. */
	protected void disableTextBar() {
		textBar.setEnabled(false);
		Drawable textBarIcon = getResources().getDrawable(R.drawable.text_bar_button_item_off_2x);
		// The gray tint is applied only when colorFilteringRequired is set. Otherwise the disabled
		// item keeps the plain off icon.
		if (colorFilteringRequired) textBarIcon.setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.MULTIPLY);
		textBar.setIcon(textBarIcon);
	}

	/** Enables play button. */
	protected void enablePlayButton() {
		// Puts the menu back to showing play instead of pause; invalidateOptionsMenu makes
		// onPrepareOptionsMenu apply the flags.
		showPlayButton = true;
		showPauseButton = false;
		invalidateOptionsMenu();
	}
	
	/** Start play either from current step or with first step onwards. */
	protected void play(int value) {
		// The menu flips to pause before playback starts.
		showPlayButton = false;
		showPauseButton = true;
		invalidateOptionsMenu(); 
		DVLRenderer renderer = m_core.GetRenderer();
		// Any isolation is removed before playing the step.
		if (renderer.GetIsolatedNode() != -1)
			renderer.ZoomTo(DVLZOOMTO.RESTORE_REMOVEISOLATION, -1, 0.5f);
		playStep(value);
	}
	
	/**
	 * Handle error message for given DVLRESULT value.
	 *
	 * @param res    DVLRESULT value from DVLClient
	 */
	protected void handleErrorMessage(final DVLRESULT res) {
		// Maps a load result to a message, shows it through the caller's alert and ends the
		// activity. It is posted to the UI thread, so any thread may call it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String error;
				switch (res) {
					case OUTOFMEMORY:
						error = String.format(getErrorMessage(FileLoadingErrorConstants.DVLRESULT_OUTOFMEMORY), getVdsFileName());
						break;
					case FILENOTFOUND:
					    FileDetails details = null;
					    // The database is keyed by bare name, so a path such as /a/b/part.vds is
					    // looked up as part.vds. A missing file's entry is deleted.
					    if(getVdsFileName().indexOf("/") != -1){
					    	details = dataSource.getFileDetailsByName(getVdsFileName().substring(getVdsFileName().lastIndexOf("/")+1, getVdsFileName().length()));
					    }else{
					    	details = dataSource.getFileDetailsByName(getVdsFileName());
					    }
					    
					    if(details != null)
					    	dataSource.deleteFileDetails(details);
						error = getErrorMessage(FileLoadingErrorConstants.DVLRESULT_FILENOTFOUND);
						break;
					case ACCESSDENIED:
						error = getErrorMessage(FileLoadingErrorConstants.DVLRESULT_ACCESSDENIED);
						break;
					case WRONGVERSION:
						error = getErrorMessage(FileLoadingErrorConstants.DVLRESULT_WRONGVERSION);
						break;
					// A badly formatted file's entry is removed in the same way, after its message
					// has been chosen.
					case BADFORMAT:
						error = getErrorMessage(FileLoadingErrorConstants.DVLRESULT_BADFORMAT);
						FileDetails fileDetails = null;
						if (getVdsFileName().indexOf("/") != -1) {
							fileDetails = dataSource
									.getFileDetailsByName(getVdsFileName()
											.substring(
													getVdsFileName()
															.lastIndexOf("/") + 1,
													getVdsFileName()
															.length()));
						} else {
							fileDetails = dataSource
									.getFileDetailsByName(getVdsFileName());
						}

						if (fileDetails != null)
							dataSource.deleteFileDetails(fileDetails);

						break;
					default:
						// Other results show their numeric code through the DEFAULT format.
						error = String.format(getErrorMessage(FileLoadingErrorConstants.DEFAULT), res.toInt());
						break;
				}
				
				String message = String.format(getErrorMessage(FileLoadingErrorConstants.MSG_MASK), getVdsFileName(), error);
          			
				setAlertErrorMessageTitle(getErrorMessage(FileLoadingErrorConstants.TITLE));
				setAlertErrorMessage(message);
				exitActivity();
			}
		});
	}

	/**
	 * Get resource string by name.
	 *
	 * @param strName    Name of the Resource.
	 * @return	String.
	 */
	protected String getErrorMessage(String strName) {
		// Looks the string up by resource name in MAIN_PACKAGE_NAME. An unknown name gives
		// identifier 0, and getString then throws Resources.NotFoundException.
		return getString(getResources().getIdentifier(strName, "string", MAIN_PACKAGE_NAME));
	}
	
	private void realignCommentLayout(){
		surfaceViewFragment.realignCommentLayout();
	}
	
	/**
	 * Start play either from current step or with first step onwards.
	 * @param value	PlayMode is PLAY_ALL_STEPS, PLAY_REMAINING_STEPS or PLAY_CURRENT_STEP
	 */
	private void playStep(int value) {
		
	    DVLScene scene = m_core.GetRenderer().GetAttachedScene();
		// The mode decides which step ID ActivateStep gets and which two flags come with it. An
		// unknown mode does nothing.
		switch (value) {
			case PLAY_ALL_STEPS:
				// Play step to step
				scene.ActivateStep(surfaceViewFragment.getFirstStepID(),true,true);
				break;
			case PLAY_REMAINING_STEPS:
				// Play remaining steps
				scene.ActivateStep(surfaceViewFragment.getCurrentStepID(), false, true);
				// When the selected step is the last one of the procedure, the menu is switched
				// straight back to showing play.
				if (surfaceViewFragment.getSelectedStepIndex() == surfaceViewFragment.getStepsForSelectedProcedure().size() - 1) {
					pauseButton.setVisible(false);
					playButton.setVisible(true);
				}
				break;
			case PLAY_CURRENT_STEP:
				// Play current step
				scene.ActivateStep(surfaceViewFragment.getCurrentStepID(),false,false);
				break;
		}
	}

	/** Pause currently playing step. */
	protected void pauseStep() {
		// The menu goes back to play before the scene pauses the current step.
		showPauseButton = false;
		showPlayButton = true;
		invalidateOptionsMenu(); 
		m_core.GetRenderer().GetAttachedScene().PauseCurrentStep();
	}

	/**
	 * Sets iamge's height and width.
	 *
	 * @param surfaceFrame        Layout holding the icons.
	 * @param imageGroup          ImageView instance for group icon.
	 * @param imageStateHidden    ImageView instance for hidden icon.
	 */
	protected void setLayoutParamsForStepImage(RelativeLayout surfaceFrame, ImageView imageGroup, ImageView imageStateHidden) {
		// Pixels per centimetre are dpi divided by 2.54. At 320 dpi the icons are 100 by 125
		// pixels (0.8 by 1.0 cm) and the frame is 138 wide by 107 high (1.1 by 0.85 cm).
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		// Set Layout parameters for the icons
		int imageIconHeight = (int)(metrics.ydpi * 0.8f / 2.54f);
		int imageIconWidth  = (int)(metrics.xdpi * 1.0f / 2.54f);

		// Set Layout parameters for the surrounding layout
		int blankImageHeight = (int)(metrics.ydpi * 0.85f / 2.54f);
		int blankImageWidth= (int)(metrics.xdpi * 1.1f / 2.54f);
		ViewGroup.LayoutParams parentIconLayoutParams = new ViewGroup.LayoutParams(blankImageWidth, blankImageHeight);

		surfaceFrame.setLayoutParams(parentIconLayoutParams);
		imageGroup.setLayoutParams(new ViewGroup.LayoutParams(imageIconWidth, imageIconHeight));
		imageStateHidden.setLayoutParams(new ViewGroup.LayoutParams(imageIconWidth, imageIconHeight));
	}
	
	/**
	 * Retrieve node info of nodes from scene by node id.
	 *
	 * @param nodeIds    Node ids.
	 * @return	ArrayList<SDVLNodeInfo>
	 */
	protected ArrayList<SDVLNodeInfo> retrieveNodeInfo(ArrayList<Long> nodeIds) {
		// Returns an empty list when no scene is attached. The result of RetrieveNodeInfo is not
		// checked, so every ID adds an entry; each copies its isSelected state into
		// isUserSelected.
		ArrayList<SDVLNodeInfo> nodes = new ArrayList<SDVLNodeInfo>();
		SDVLNodeInfo nodeInfo;
		DVLScene scene = m_core.GetRenderer().GetAttachedScene();
		if (scene != null) {
			for (Long id: nodeIds){
				nodeInfo = new SDVLNodeInfo();
				scene.RetrieveNodeInfo(id, 59, nodeInfo);
				nodeInfo.isUserSelected = nodeInfo.isSelected();
				nodes.add(nodeInfo);
			}
		}
		return nodes;
	}
	
	/** Gets the prefix of the localized resource keys. */
	public String getLocalePrefix() {
		return localePrefix;
	}

	/** Sets the prefix of the localized resource keys. */
	public void setLocalePrefix(String value) {
		localePrefix = value;
	}
	
	public MenuItem getHideSelectionItem() {
		return hideSelectionItem;
	}

	public void setHideSelectionItem(MenuItem hideSelectionItem) {
		this.hideSelectionItem = hideSelectionItem;
	}

	public MenuItem getZoomSelectionItem() {
		return zoomSelectionItem;
	}

	public void setZoomSelectionItem(MenuItem zoomSelectionItem) {
		this.zoomSelectionItem = zoomSelectionItem;
	}

	/**
	 * Returns localized values if localized values present else returns the actual value in VDS.
	 * @param value	String
	 * @return	String
	 */
	protected String localizeValue(String value) {
		// Lookup is tried only once a locale prefix exists and the value is not null; otherwise
		// the value comes back unchanged.
		boolean isLocalized = (getLocalePrefix() != null);
		if (isLocalized && value != null) {
			String localizeValue = getStringResourceByName(value);
			if (localizeValue != null)
				return localizeValue;
		}
		return value;
	}
	
	/**
	 * Retrives the localized values from the property file based on the key
	 * passed/
	 * 
	 * @param aString
	 * @return String
	 */
	private String getStringResourceByName(String aString) {
		try {
			// A missing key gives identifier 0, getString throws, and the error is logged. The
			// original text is then returned, so the result is never null.
			return getString(getResources().getIdentifier(filterContent(aString), "string", MAIN_PACKAGE_NAME));
		} catch (Exception ex) {
			LogWriter.getLogWriter("ERROR", "SurfaceActivity").logError("Unable to get the resources.");
			LogWriter.getLogWriter("ERROR", "SurfaceActivity").logError(ex);
		}
		return aString;
	}

	/**
	 * Returns the keys which is concatenation of  prefix and key
	 * @param aString
	 * @return	String
	 */
	private String filterContent(String aString) {
		// Builds the resource key prefix.key from a scene string. Tracing "Bolt (M6)?": the space
		// becomes an underscore, the parentheses are dropped and ? becomes _Q, giving
		// prefix.Bolt_M6_Q.
		aString = aString.trim();
		// The first \\n removes a literal backslash followed by n. The replaceAll further down
		// removes real carriage returns and line feeds.
		aString = aString.replace(" ", "_").replace("\\n", "").replace("-", "_");
		aString = aString.replace("\"", "").replace(";", "").replace("'", "");
		aString = aString.replace("/", "").replace("(", "").replace(")", "").replace("?", "_Q").replace("&", "and");
		aString = aString.replace("\\r", "").replace(",", "_").replaceAll("(\r|\n)", "");
		return getLocalePrefix() + "." + aString;
	}
	
	public static SurfaceActivity getInstance() {
		return instance;
	}
	
	/**
	 * Method to highlight selected node on canvas.
	 */
	protected void highlightNode(boolean toggleTopLevel) {
		// The highlight goes to whichever list the panel is showing, and only while it is visible.
		if (surfaceLeftFragment.isVisible()) {
			if (surfaceLeftFragment.instanceFragment instanceof SurfacePartsListFragment)
          		((SurfacePartsListFragment) surfaceLeftFragment.instanceFragment).highlightNode(toggleTopLevel);
			if (surfaceLeftFragment.instanceFragment instanceof SceneTreeListFragment)
				((SceneTreeListFragment) surfaceLeftFragment.instanceFragment).highlightNode(toggleTopLevel);
		}
	}
	
	/**
	 * Displays a popup window with info of selected node.
	 *
	 * @param info    Node info.
	 * @param screenX    Current x position of node.
	 * @param screenY    Current y position of node.
	 */
	public void showSelectionPopupWindow(final String info, int screenX, int screenY) {
		try{
			// Swipes on the popup reach onSwipe through ListItemSwipeDetector, since this activity
			// is passed as both context and listener.
			final GestureDetector gestureDetector = new GestureDetector(this, new ListItemSwipeDetector(this, this));

			// Inflate popup control
			LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
			final View popupView = layoutInflater.inflate(R.layout.popup_selection, null);

			// Set header
			TextView tv = (TextView) popupView.findViewById(R.id.meatheader);
			tv.setText(info);

			// Check if user defined metadata data should be displayed
			String metadata = null;
			// The first metadata entry whose name matches popupMetadataField case-insensitively
			// supplies the extra line. An empty field name shows none.
			if (m_metadata != null && !popupMetadataField.isEmpty()) {
				for (SDVLMetadataNameValuePair data : m_metadata) {
					if (data.name.equalsIgnoreCase(popupMetadataField)) {
						metadata = data.value;
						break;
					}
				}
			}

			// Set metadata
			TextView source = (TextView) popupView.findViewById(R.id.source);
			if (metadata == null || metadata.isEmpty()) source.setVisibility(View.GONE);
			else source.setText(metadata);

			// Measured unconstrained so its natural size can be used for positioning before it is
			// shown.
			popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			final int width = popupView.getMeasuredWidth();
			final int height = popupView.getMeasuredHeight();

			// Get position in window
			int[] location = new int[2];
			surfaceViewFragment.getGlSurfaceView().getLocationOnScreen(location);
			// The popup flips to the left of the touch point when its width would pass the
			// surface's right edge.
			final int xCoord = location[0] + (screenX > surfaceViewFragment.getGlSurfaceView().getWidth() - width ? screenX - width : screenX);
			// The popup's top is clamped inside the surface and then shifted by half the height,
			// so yCoord marks its centre. With a surface height of 800, a popup 100 high and
			// screenY 20, the top lands at 0 and yCoord at 50.
			final int yCoord = location[1] + Math.min(Math.max(screenY - height / 2, 0), surfaceViewFragment.getGlSurfaceView().getHeight() - height) + height / 2;

			// clean up existing window
			if (selectionPopupWindow != null) selectionPopupWindow.dismiss();
			// Create and show popup window
			selectionPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			selectionPopupWindow.setTouchInterceptor(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// An outside touch dismisses on a zero-delay post, after the current touch
					// dispatch has finished. Other touches go to the swipe detector.
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								selectionPopupWindow.dismiss();
							}
						}, 0);
						return true;
					} 

					return gestureDetector.onTouchEvent(event);
				}
			});

			ImageView metaIcon = (ImageView) popupView.findViewById(R.id.metaicon);
			metaIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The metadata popup takes this popup's current width and the same centre
					// point; the selection popup closes afterwards.
					showMetadataPopupWindow(info, m_metadata, selectionPopupWindow.getContentView().getWidth(), xCoord, yCoord);
					selectionPopupWindow.dismiss();
				}
			});

			selectionPopupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
			selectionPopupWindow.setTouchable(true);
			// Outside touches are delivered only when the window is outside-touchable, and the
			// interceptor above depends on them.
			selectionPopupWindow.setOutsideTouchable(true);
			selectionPopupWindow.setAnimationStyle(R.style.AnimationPopup);
			// Half the height is subtracted again here, which puts the top at the clamped position
			// worked out above.
			selectionPopupWindow.showAtLocation(surfaceViewFragment.getGlSurfaceView(), Gravity.NO_GRAVITY, xCoord, yCoord - (height / 2));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void updateActionsMetadataPopupWindow(View v) {
		
		// Rebuilds the table for the active tab. VDS popups switch between metadata and VEIDs, CGM
		// popups between metadata and actions, and in both the VEIDS tab constant selects the
		// second tab. Exceptions are printed and leave the table as it was left.
		try{
			
		if(!isCGMFile()){

			TableLayout metaInnerTable = (TableLayout) v.findViewById(R.id.metaInnerTable);
			// Clears the previous tab's rows before adding the new ones.
			metaInnerTable.removeAllViewsInLayout();

			Button leftButton = (Button)v.findViewById(R.id.vdsMetadataButton);
			Button centerButton = (Button)v.findViewById(R.id.vdsIndentitiesButton);
			
			// The selected tab button gets the second background and white text, the other the
			// first background and gray text.
			if (hotspotInfoActiveTab.equalsIgnoreCase(HOTSPOT_INFO_ACTIVE_TAB_VEIDS)) {
				leftButton.setBackgroundResource(R.drawable.button_bg1);
				leftButton.setTextColor(Color.GRAY);
				centerButton.setBackgroundResource(R.drawable.button_bg2);
				centerButton.setTextColor(Color.WHITE);

				// An empty list shows a blank, centered, bold placeholder instead of rows.
				if (m_VEIDs == null || m_VEIDs.isEmpty()) {
					TextView messageView = new TextView(this);
					messageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					messageView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
					messageView.setText("");
					messageView.setTextColor(Color.BLACK);
					messageView.setTextSize(24f);
					messageView.setTypeface(null, Typeface.BOLD);
					metaInnerTable.addView(messageView);
				} else
					assignVEIDsToTable(metaInnerTable, m_VEIDs);
			} else {
				leftButton.setBackgroundResource(R.drawable.button_bg2);
				leftButton.setTextColor(Color.WHITE);
				centerButton.setBackgroundResource(R.drawable.button_bg1);
				centerButton.setTextColor(Color.GRAY);

				if (m_metadata == null || m_metadata.isEmpty()) {
					TextView messageView = new TextView(this);
					messageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					messageView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
					messageView.setText("");
					messageView.setTextColor(Color.BLACK);
					messageView.setTextSize(24f);
					messageView.setTypeface(null, Typeface.BOLD);
					metaInnerTable.addView(messageView);
				} else
					assignMetaDataToTable(metaInnerTable, m_metadata);
			}
		
		}else{
			final TableLayout metaInnerTable = (TableLayout) v.findViewById(R.id.cgm_metaInnerTable);
			metaInnerTable.removeAllViewsInLayout();

			Button leftButton = (Button)v.findViewById(R.id.metaButton);
			Button centerButton = (Button)v.findViewById(R.id.actionButton);
			
			if(hotspotInfoActiveTab.equalsIgnoreCase(HOTSPOT_INFO_ACTIVE_TAB_VEIDS)) {
				leftButton.setBackgroundResource(R.drawable.button_bg1);
				leftButton.setTextColor(Color.GRAY);
				centerButton.setBackgroundResource(R.drawable.button_bg2);
				centerButton.setTextColor(Color.WHITE);
				
				// For CGM with no actions, the placeholder carries the NoActions resource text.
				if (mCGMActionsList == null || mCGMActionsList.isEmpty()) {
					TextView messageView = new TextView(this);
					messageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					messageView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
					messageView.setText(getResources().getString(R.string.CGMHotspot_NoActions));
					messageView.setTextColor(Color.BLACK);
					messageView.setTextSize(24f);
					messageView.setTypeface(null, Typeface.BOLD);
					metaInnerTable.addView(messageView);
				} else
					addActionsToTableLayout(mCGMActionsList, metaInnerTable);

			} else {
				leftButton.setBackgroundResource(R.drawable.button_bg2);
				leftButton.setTextColor(Color.WHITE);
				centerButton.setBackgroundResource(R.drawable.button_bg1);
				centerButton.setTextColor(Color.GRAY);

				if (m_metadata == null || m_metadata.isEmpty()) {
					TextView messageView = new TextView(this);
					messageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					messageView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
					messageView.setText("");
					messageView.setTextColor(Color.BLACK);
					messageView.setTextSize(24f);
					messageView.setTypeface(null, Typeface.BOLD);
					metaInnerTable.addView(messageView);
				} else
					assignMetaDataToTable(metaInnerTable, m_metadata);
			}

		}
	}catch(Exception e){
		e.printStackTrace();
	}
	}
	/**
	 * Display actions to table layout
	 */
	private void addActionsToTableLayout(final ArrayList<SDVLURI> cgmActionsList, TableLayout metaInnerTable) {
		
		// One row per action, each with a bold text view for the title.
		TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
		
		for(final SDVLURI cgmAction : cgmActionsList){
			final TableRow tr = new TableRow(getApplicationContext());
			tr.setLayoutParams(params);
			tr.setClipToPadding(true);
			tr.setBackgroundColor(Color.TRANSPARENT);
			tr.setClickable(true);
			tr.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
			tr.setActivated(true);
			metaInnerTable.addView(tr);
						
			String actionTitle = cgmAction.title;
			
			// The label falls back from the title to the destination, and then to the
			// unnamed-action resource string.
			if(actionTitle == null || actionTitle.length() == 0){
				
				actionTitle = cgmAction.destination;
				
				if(actionTitle == null || actionTitle.length() == 0){
					actionTitle = getResources().getString(R.string.CGMHotspotUnnamedAction);
				}
			}
			final TextView metaActionText = new TextView(getApplicationContext());
			metaActionText.setTextColor(Color.BLACK);
			metaActionText.setTypeface(null, Typeface.BOLD);
			metaActionText.setTextSize(24f);
			metaActionText.setText(actionTitle);
			tr.addView(metaActionText);

			final String destination = cgmAction.destination;
	
			metaActionText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					try{
						
					 // An empty or null destination does nothing, and the popup stays open.
					 if(destination == null || destination.isEmpty()){
						return;
					 }
					 	
						metadataPopupWindow.dismiss();
						
						// A destination with a scheme opens an ACTION_VIEW intent. One with only a
						// fragment, such as #step2, is run in the scene as a CGM navigate action
						// using the text after #. If no app can handle the intent, the exception
						// is printed by the catch.
						Uri uri = Uri.parse(destination);
						String scheme = uri.getScheme();
						String ssp = uri.getPath();
						String fragment = uri.getFragment();
						
						if(scheme != null && !scheme.isEmpty()){
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(uri);
							startActivity(intent);
						}else if(ssp != null && !ssp.isEmpty()){
							// Path destinations are not handled
						}else if(fragment != null && !fragment.isEmpty()){
							 m_core.GetRenderer().GetAttachedScene().Execute(DVLEXECUTE.CGMNAVIGATEACTION, fragment);
						}
				}catch(Exception e){
					e.printStackTrace();
				}		
				}
			});
		}
	}

	
	private void showMetadataPopupWindow(String info, ArrayList<SDVLMetadataNameValuePair> metadata, int customWidth, final int xCoord, final int yCoord) {
		
		try{
			LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
			// Both branches build the same kind of window. The VDS layout also sets the part-name
			// header, while the CGM layout has metadata and actions buttons.
			if(!isCGMFile()){
				// Inflate popup control
				final View metaDataPopupView = layoutInflater.inflate(R.layout.popup_metadata, null);
				Button leftButton = (Button) metaDataPopupView.findViewById(R.id.vdsMetadataButton);
				leftButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
                        // The tab choice goes into hotspotInfoActiveTab, which onDestroy stores,
                        // so the next popup opens on the same tab.
                        hotspotInfoActiveTab = HOTSPOT_INFO_ACTIVE_TAB_METADATA;
						updateActionsMetadataPopupWindow(metaDataPopupView);
					}
				});
	
				Button centerButton = (Button) metaDataPopupView.findViewById(R.id.vdsIndentitiesButton);
				centerButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						hotspotInfoActiveTab = HOTSPOT_INFO_ACTIVE_TAB_VEIDS;
						updateActionsMetadataPopupWindow(metaDataPopupView);
					}
				});
	
				// Set header
				TextView tv = (TextView) metaDataPopupView.findViewById(R.id.partName);
				tv.setText(info);
	
				// Rows are filled before measuring, so the measured height includes the table.
				updateActionsMetadataPopupWindow(metaDataPopupView);
	
				// clean up existing window
				if (metadataPopupWindow != null) metadataPopupWindow.dismiss();
				// Create and show popup window
				metadataPopupWindow = new PopupWindow(metaDataPopupView, customWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
				metadataPopupWindow.setTouchInterceptor(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									metadataPopupWindow.dismiss();
								}
							}, 0);
							return true;
						} 
						// Touches inside return false so the buttons and rows still get them.
						return false;
					}
				});
	
				metaDataPopupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				final int height = metaDataPopupView.getMeasuredHeight();
	
				// Get position in window
				int[] location = new int[2];
				surfaceViewFragment.getGlSurfaceView().getLocationOnScreen(location);
				// yCoord is treated as the centre and the popup is kept within the surface. With
				// the surface at 100, height 800 and popup 300, a centre of 800 gives 650, capped
				// at 600.
				int realYCoord = Math.min(Math.max(yCoord - (height / 2), location[1]), location[1] + surfaceViewFragment.getGlSurfaceView().getHeight() - height);
	
				metadataPopupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
				metadataPopupWindow.setTouchable(true);
				metadataPopupWindow.setOutsideTouchable(true);
				metadataPopupWindow.setAnimationStyle(R.style.AnimationPopup);
				metadataPopupWindow.showAtLocation(surfaceViewFragment.getGlSurfaceView(), Gravity.NO_GRAVITY, xCoord, realYCoord);
			
			} else {
				final View metaDataPopupView = layoutInflater.inflate(R.layout.popup_actions_metadata, null);
				Button leftButton = (Button) metaDataPopupView.findViewById(R.id.metaButton);
				leftButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						hotspotInfoActiveTab = HOTSPOT_INFO_ACTIVE_TAB_METADATA;
						updateActionsMetadataPopupWindow(metaDataPopupView);
					}
				});
	
				Button centerButton = (Button) metaDataPopupView.findViewById(R.id.actionButton);
				centerButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						hotspotInfoActiveTab = HOTSPOT_INFO_ACTIVE_TAB_VEIDS;
						updateActionsMetadataPopupWindow(metaDataPopupView);
					}
				});
				
				// The CGM popup has no header line. The table is filled before the window is
				// created and measured.
				updateActionsMetadataPopupWindow(metaDataPopupView);
				// clean up existing window
				if (metadataPopupWindow != null)
					metadataPopupWindow.dismiss();
				// Create and show popup window
				metadataPopupWindow = new PopupWindow(metaDataPopupView,
						customWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
				metadataPopupWindow.setTouchInterceptor(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									metadataPopupWindow.dismiss();
								}
							}, 0);
							return true;
						}
						return false;
					}
				});
	
				metaDataPopupView.measure(View.MeasureSpec.UNSPECIFIED,
						View.MeasureSpec.UNSPECIFIED);
				final int height = metaDataPopupView.getMeasuredHeight();
	
				// Get position in window
				int[] location = new int[2];
				surfaceViewFragment.getGlSurfaceView()
						.getLocationOnScreen(location);
				// The same clamping as the VDS branch: top no higher than the surface top and
				// bottom no lower than the surface bottom.
				int realYCoord = Math.min(Math.max(yCoord - (height / 2),
						location[1]), location[1]
						+ surfaceViewFragment.getGlSurfaceView().getHeight()
						- height);
	
				metadataPopupWindow.setBackgroundDrawable(new ColorDrawable(
						getResources().getColor(android.R.color.transparent)));
				metadataPopupWindow.setTouchable(true);
				metadataPopupWindow.setOutsideTouchable(true);
				metadataPopupWindow.setAnimationStyle(R.style.AnimationPopup);
				metadataPopupWindow.showAtLocation(surfaceViewFragment
						.getGlSurfaceView(), Gravity.NO_GRAVITY, xCoord, realYCoord);
				}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Assigns info for selected part into table.
	 *
	 * @param metaInnerTable    Table to fill.
	 * @param metadata          Metadata of the selected part.
	 */
	private void assignMetaDataToTable(final TableLayout metaInnerTable, ArrayList<SDVLMetadataNameValuePair> metadata) {
		
		// A single copy popover is shared by all rows. It is recreated on each fill, and any old
		// one is dismissed first.
		if(popOverWindow != null)
			popOverWindow.dismiss();
		
		popOverWindow = new PopupWindow(getApplicationContext());
		popOverWindow.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							popOverWindow.dismiss();
						}
					}, 0);
					return true;
				}
					return false;
				}
			});

			// Inflate popup control
			LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
			final View popupView = layoutInflater.inflate(R.layout.popover, null);

			Button copyElement = (Button) popupView.findViewById(R.id.popoverCopy);
			copyElement.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("copy data", selectedText);
					clipboard.setPrimaryClip(clip);
					popOverWindow.dismiss();
				}
			});

			// The Show button text is set on each long press, depending on whether that row is
			// already the popup field.
			final Button showPopoverButton = (Button) popupView.findViewById(R.id.popoverShow);
			showPopoverButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stores the key part of selectedText, the text before the first colon, as the
					// selection-popup field; Material:Steel gives Material. With removePopOver
					// set, the field is cleared instead.
					popupMetadataField =  removePopOver ? "" : selectedText.substring(0, selectedText.indexOf(":"));
					popOverWindow.dismiss();
			    }
			});

			// Each entry gets a key view, and a value view only when the value is not empty.
			TableRow.LayoutParams params = new TableRow.LayoutParams(	TableRow.LayoutParams.WRAP_CONTENT,
													TableRow.LayoutParams.WRAP_CONTENT);

			for (SDVLMetadataNameValuePair data : metadata) {

				final TableRow tr = new TableRow(this);
				tr.setLayoutParams(params);
				tr.setClipToPadding(true);
				tr.setBackgroundColor(Color.TRANSPARENT);
				tr.setClickable(true);
				tr.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
				tr.setActivated(true);

				final TextView keyTextView = new TextView(this);
				keyTextView.setTextColor(Color.BLACK);
				keyTextView.setText(data.name);
				keyTextView.setEllipsize(TruncateAt.END);

				// Entries with an empty value show the key alone in bold with 16 pixels of top
				// padding.
				if (data.value.isEmpty()) {
					keyTextView.setPadding(0, 16, 10, 0);
					keyTextView.setTypeface(null, Typeface.BOLD);
				} else
					keyTextView.setPadding(0, 0, 10, 0);

				tr.addView(keyTextView);

				final TextView valueTextView;

				if (data.value == null || data.value.isEmpty())
					valueTextView = null;
				else {
					valueTextView = new TextView(this);
					valueTextView.setTextColor(Color.BLACK);
					valueTextView.setText(data.value);
					valueTextView.setEllipsize(TruncateAt.END);
					tr.addView(valueTextView);
				}

            	// Clicking highlights only rows that have a value, first clearing every row in the
            	// table.
            	tr.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
						if (valueTextView != null) {
                			int tableChildCount = metaInnerTable.getChildCount();
                			for (int i = 0; i < tableChildCount; i++) {
								View row = metaInnerTable.getChildAt(i);
                    			row.setBackgroundColor(Color.TRANSPARENT);
							}
							tr.setBackgroundColor(getResources().getColor(R.color.sapBlue));
						}
                	}
                });
                
                // A long press on a value row highlights it and records key:value for copying. It
                // also sets removePopOver when this key is already the popup field, so the Show
                // button offers to remove it.
                OnLongClickListener onLongClickListener = new OnLongClickListener() {
                	@Override
                	public boolean onLongClick(View v) {
						if (valueTextView == null) return false;
                		int tableChildCount = metaInnerTable.getChildCount();
                		for (int i = 0; i < tableChildCount; i++) {
							View row = metaInnerTable.getChildAt(i);
                    		row.setBackgroundColor(Color.TRANSPARENT);
						}
						tr.setBackgroundColor(getResources().getColor(R.color.sapBlue));
						selectedText = keyTextView.getText().toString()+":"+valueTextView.getText().toString();
						removePopOver = keyTextView.getText().toString().equalsIgnoreCase(popupMetadataField);
						showPopoverButton.setText(removePopOver ? R.string.Popup_NotShowThisMetadata : R.string.Popup_ShowThisMetadata);

						// Get absolute position 
                		int[] pos = new int[2];
                		v.getLocationOnScreen(pos);
                
						popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
						// The popover is centered over the row and sits just above it. A row at x
						// 200 and width 400 with a popover 160 wide gives 320; row y 500 with a
						// popover 60 high gives 440.
						int width = pos[0]+((v.getWidth() - popupView.getMeasuredWidth()) / 2);
						int height =pos[1]- popupView.getMeasuredHeight();
                
                		popOverWindow.setContentView(popupView);
						popOverWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
						popOverWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
						popOverWindow.setTouchable(true);
						popOverWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
						popOverWindow.setOutsideTouchable(true);
						popOverWindow.setAnimationStyle(R.style.AnimationPopup);
						popOverWindow.showAtLocation(surfaceViewFragment.getGlSurfaceView(), Gravity.NO_GRAVITY, width, height);
                
						// Returning false leaves the long press unconsumed, so the click listener
						// can also run when the finger lifts.
						return false;
					}
				};

				tr.setOnLongClickListener(onLongClickListener);
				metaInnerTable.addView(tr);
			}

		}

	
	/**
	 * Assigns the VEIDs of the selected part into table.
	 *
	 * @param metaInnerTable    Table to fill.
	 * @param veids             VEIDs of the selected part.
	 */
	private void assignVEIDsToTable(final TableLayout metaInnerTable, ArrayList<SDVLMetadataNameValuePair> veids) {

		if(popOverWindow != null)
			popOverWindow.dismiss();

		popOverWindow = new PopupWindow(getApplicationContext());
		popOverWindow.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							popOverWindow.dismiss();
						}
					}, 0);
					return true;
				}
					return false;
				}
			});

			// Inflate popup control
			LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
			final View popupView = layoutInflater.inflate(R.layout.popover, null);

			Button copyElement = (Button) popupView.findViewById(R.id.popoverCopy);
			copyElement.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("copy data", selectedText);
					clipboard.setPrimaryClip(clip);
					popOverWindow.dismiss();
				}
			});

			final Button showPopoverButton = (Button) popupView.findViewById(R.id.popoverShow);
			showPopoverButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popupMetadataField =  removePopOver ? "" : selectedText.substring(0, selectedText.indexOf(":"));
					popOverWindow.dismiss();
			    }
			});

			TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

			// Turns true after the first VEIDSource/VEIDType row, so only later ones get the extra
			// top padding that separates groups.
			boolean firstEntryFlag = false;
			for (final SDVLMetadataNameValuePair metadataVEIDs : veids) {

				final TableRow tr = new TableRow(this);
				tr.setLayoutParams(params);
				tr.setClipToPadding(true);
				tr.setBackgroundColor(Color.TRANSPARENT);
				tr.setClickable(true);
				tr.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
				tr.setActivated(true);

				final TextView tableNameTextView = new TextView(this);
				tableNameTextView.setTextColor(Color.BLACK);
				tableNameTextView.setEllipsize(TruncateAt.END);

				// These rows show their value as a bold heading and never get a value view.
				if(metadataVEIDs.name.equalsIgnoreCase("VEIDSource/VEIDType")) {
					tableNameTextView.setText(metadataVEIDs.value);

					if (firstEntryFlag)
						tableNameTextView.setPadding(0, 26, 10, 0);
					else
						tableNameTextView.setPadding(0, 0, 10, 0);

					tableNameTextView.setTypeface(null, Typeface.BOLD);
					firstEntryFlag = true;
				} else {
					tableNameTextView.setText(metadataVEIDs.name);
					tableNameTextView.setPadding(0, 0, 10, 0);
					tableNameTextView.setSingleLine(false);
				}

				tr.addView(tableNameTextView);

				final TextView valueTextView;

				// Ordinary rows show name and value. Rows with an empty value show only the name.
				if (metadataVEIDs.value == null || metadataVEIDs.value.isEmpty() || metadataVEIDs.name.equalsIgnoreCase("VEIDSource/VEIDType"))
					valueTextView = null;
				else {
					valueTextView = new TextView(this);
					valueTextView.setTextColor(Color.BLACK);
					valueTextView.setText(metadataVEIDs.value);
					// With a value beside it, the name loses its right padding, overriding the 10
					// set above.
					tableNameTextView.setPadding(0, 0, 0, 0);
					tr.addView(valueTextView);
				}

				tr.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
						if (valueTextView != null) {
                			int tableChildCount = metaInnerTable.getChildCount();
                			for (int i = 0; i < tableChildCount; i++) {
								View row = metaInnerTable.getChildAt(i);
                    			row.setBackgroundColor(Color.TRANSPARENT);
							}
							tr.setBackgroundColor(getResources().getColor(R.color.sapBlue));
						}
                	}
                });
                
                OnLongClickListener onLongClickListener = new OnLongClickListener() {
                	@Override
                	public boolean onLongClick(View v) {
						// The rest of this listener mirrors the metadata table: highlight, record
						// name:value, set the Show/Remove text and place the popover above the
						// row.
						if (valueTextView == null) return false;
                
                		int tableChildCount = metaInnerTable.getChildCount();
                		for (int i = 0; i < tableChildCount; i++) {
							View row = metaInnerTable.getChildAt(i);
                    		row.setBackgroundColor(Color.TRANSPARENT);
						}
						tr.setBackgroundColor(getResources().getColor(R.color.sapBlue));
						selectedText = tableNameTextView.getText().toString()+":"+valueTextView.getText().toString();
						removePopOver = tableNameTextView.getText().toString().equalsIgnoreCase(popupMetadataField);
						showPopoverButton.setText(removePopOver ? R.string.Popup_NotShowThisMetadata : R.string.Popup_ShowThisMetadata);

						// Get absolute position 
                		int[] pos = new int[2];
                		v.getLocationOnScreen(pos);
                
						popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
						int width = pos[0]+((v.getWidth() - popupView.getMeasuredWidth()) / 2);
						int height =pos[1]- popupView.getMeasuredHeight();
                
                		popOverWindow.setContentView(popupView);
						popOverWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
						popOverWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
						popOverWindow.setTouchable(true);
						popOverWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
						popOverWindow.setOutsideTouchable(true);
						popOverWindow.setAnimationStyle(R.style.AnimationPopup);
						popOverWindow.showAtLocation(surfaceViewFragment.getGlSurfaceView(), Gravity.NO_GRAVITY, width, height);
                
						return false;
					}
				};

				tr.setOnLongClickListener(onLongClickListener);
				metaInnerTable.addView(tr);
			}
		
	}

	/**
	 * With exactly one selected node, ChangeNodeFlags gets 0 when rightOrLeft is true and 1 when
	 * it is false. The visibility flag, list refresh and Hide/Show title follow rightOrLeft even
	 * when no single node is selected.
	 */
	@Override
	public void onSwipe(final MotionEvent event, boolean rightOrLeft) {
		long nodeID = Utils.getSingleSelectedNode(m_core);
		if (nodeID != -1)
			m_core.GetRenderer().GetAttachedScene().ChangeNodeFlags(nodeID, 1, !rightOrLeft ? 1 : 0);
		setCurrentSelectionVisibility(rightOrLeft);
		refreshListView();
		if (rightOrLeft) {
			getHideSelectionItem().setTitle(R.string.ActionsMenu_HideSelection);
			// Becoming visible again restores the list highlight for the node.
			highlightNode(true);
		}
		else {
			getHideSelectionItem().setTitle(R.string.ActionsMenu_ShowSelection);
		}
	}
	
	protected void refreshListView() {
		// Only the parts list and scene tree are refreshed, and only while the panel is showing.
		if (surfaceLeftFragment.isVisible() && (surfaceLeftFragment.instanceFragment instanceof SurfacePartsListFragment || surfaceLeftFragment.instanceFragment instanceof SceneTreeListFragment)) {
			surfaceLeftFragment.instanceFragment.refreshListView();
		}
	}
	
	/**
	 * Returns the same flag that onTextBarView toggles.
	 */
	protected boolean isShowComments(){
		return bShowStepText;
	}
	/**
	 * Finishes and starts the same intent, so the file is loaded again from scratch. onDestroy
	 * saves the options in between, which keeps them across the restart.
	 */
	private void restartActivity(){
		Intent intent = getIntent();
    	finish();
    	startActivity(intent);
	}
    /**
     * Called only for configuration changes the activity declares it handles. Each one restarts
     * the activity.
     */
    public void onConfigurationChanged(Configuration newConfig){
         super.onConfigurationChanged(newConfig);
         restartActivity();//Callback when orientation changed.
    }
    
    /**
     * Cancels any load in progress and deletes temp files before finishing. super is not called,
     * so the result stays what it was last set to.
     */
    public void onBackPressed() {
    	DVLClient.cancelLoading();
    	Utils.deleteTempFiles(getApplicationContext());
        this.finish();     
    }

	public void saveSurfaceHeight() {
		surfaceViewFragment.saveSurfaceHeight();
	}

	/**
	 * Compared against the top-level titles in displayCustomActionBar to choose between top-level
	 * and child layout.
	 */
	public String getChildViewTitle() {
		return childViewTitle;
	}

	public void setChildViewTitle(String childViewTitle) {
		this.childViewTitle = childViewTitle;
	}

	public View getNewActionBar() {
		return newActionBar;
	}

	public void setNewActionBar(View newActionBar) {
		this.newActionBar = newActionBar;
	}

	public Button getChildViewButton() {
		return childViewButton;
	}

	public void setChildViewButton(Button childViewButton) {
		this.childViewButton = childViewButton;
	}

	/**
	 * Shown on the child view button when displayCustomActionBar takes the child layout.
	 */
	public String getChildViewButtonTitle() {
		return childViewButtonTitle;
	}

	public void setChildViewButtonTitle(String childViewButtonTitle) {
		this.childViewButtonTitle = childViewButtonTitle;
	}

	/**
	 * Starts as an empty string and is changed only through setVdsPassword.
	 */
	public String getVdsPassword() {
		return vdsPassword;
	}

	public void setVdsPassword(String vdsPassword) {
		this.vdsPassword = vdsPassword;
	}
	
	public void requestSurfaceRender(){
		surfaceViewFragment.requestSurfaceRender();
	}
	
	/**
	 * Turns hotspot display off and swaps the visible item to cgm_off. onCGMOn does the reverse,
	 * so only one of the two shows at a time.
	 */
	public boolean onCGMOff(MenuItem item) {
		cgmOn.setVisible(false);
		cgmOff.setVisible(true);
		m_core.GetRenderer().SetOption(DVLRENDEROPTION.SHOW_ALL_HOTSPOTS, false);
		return true;
	}
	
	public boolean onCGMOn(MenuItem item) {
		cgmOn.setVisible(true);
		cgmOff.setVisible(false);
		m_core.GetRenderer().SetOption(DVLRENDEROPTION.SHOW_ALL_HOTSPOTS, true);
		return true;
	}
	
	/**
	 * CGM files lose the text bar, play and pause, settings and actions, and start with cgm_off
	 * showing. Other files show text bar, play, settings and actions and hide both CGM items.
	 * Pause is hidden in both cases, and every item field must already be set.
	 */
	public void SwitchMenuItemsVisibility() {
		if(isCGMFile()) {
			textBar.setVisible(false);
			pauseButton.setVisible(false);
			playButton.setVisible(false);
			settingsButton.setVisible(false);
			actionButton.setVisible(false);
			// CGM View.
			cgmOn.setVisible(false);
			cgmOff.setVisible(true);
		} else {
			textBar.setVisible(true);
			pauseButton.setVisible(false);
			playButton.setVisible(true);
			settingsButton.setVisible(true);
			actionButton.setVisible(true);
			cgmOn.setVisible(false);
			cgmOff.setVisible(false);
       }
	}
}
