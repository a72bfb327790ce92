/*
 * Loads a 3D scene file through the DVL core on the GL thread and renders it every frame, asking
 * for a password when the file is encrypted. onSurfaceCreated sets up the renderer only when a
 * file name was given. onDrawFrame skips the first few frames, then calls loadScene until the
 * scene is ready, and each frame applies gesture state and renders. loadScene builds the file URI,
 * loads with retries and passes the result to createSurface, which applies the activity's display
 * settings or posts a password dialog to the UI thread. The dialog's OK clears isNeedPassword and
 * requests a render, so the next frame loads again.
 */
package com.sap.ve;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sap.ve.DVLTypes.DVLRENDEROPTION;
import com.sap.ve.DVLTypes.DVLRENDEROPTIONF;
import com.sap.ve.DVLTypes.DVLRESULT;
import com.sap.ve.utils.LogWriter;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * CustomRenderer class define the renderer function
 */
class CustomRenderer implements GLSurfaceView.Renderer, FileConstants {
	/**
	 * Zero until the user first presses OK in the password dialog; any later dialog then shows the
	 * invalid-password text.
	 */
	private int errorCount = 0;
	/**
	 * Full file URI built by loadScene and passed to LoadScene and the password dialog.
	 */
	private String fileName;
	public int getErrorCount() {
		return errorCount;
	}
	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	// DVLClient core
	private DVLCore m_core;
	private DVLRenderer m_renderer;
	private DVLScene m_scene;
	/**
	 * While false, every frame past the skipped ones calls loadScene again.
	 */
	private boolean isSceneReady = false;
	/**
	 * Set when a load reports ENCRYPTED; loadScene returns at once until the dialog's OK clears
	 * it.
	 */
	private boolean isNeedPassword = false;
	// Gesture Handler class : used for the gestures
	private GestureHandler m_gestureHandler;
	/**
	 * Only the three-argument constructor sets this, and onSurfaceCreated and loadScene
	 * dereference it.
	 */
	private SurfaceActivity m_activity;

	/**
	 * Null or empty means onSurfaceCreated creates no renderer.
	 */
	private String vdsFile;
	public String vdsPassword;
	/**
	 * Counts onDrawFrame calls, and is incremented before the skip check.
	 */
	private int renderFrameNumber = 0;

	/**
	 * With 5, calls one to four return early and loading starts on the fifth call.
	 */
	public static final int RENDERING_FRAME_NUMBER_TO_ESCAPE = 5;

	public CustomRenderer(DVLCore core, GestureHandler gestureHandler) {
		m_core = core;
		m_gestureHandler = gestureHandler;
	}

	/**
	 * The file name and password are copied from the activity once, here; loading reads the
	 * password from the activity again.
	 */
	public CustomRenderer(DVLCore core, GestureHandler gestureHandler,
			SurfaceActivity activity) {
		m_core = core;
		m_gestureHandler = gestureHandler;
		m_activity = activity;
		vdsFile = activity.getVdsFileName();
		vdsPassword = activity.getVdsPassword();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.opengl.GLSurfaceView.Renderer#onSurfaceCreated(javax.microedition
	 * .khronos.opengles.GL10, javax.microedition.khronos.egl.EGLConfig)
	 */
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		// save surface height
		m_activity.saveSurfaceHeight();

		// create renderer instance
		if (vdsFile != null && !vdsFile.equals("")) {
			// Initializing renderer
			if (m_core.InitRenderer().Failed()) {
				// Failed to initialize renderer, but do not dereference the
				// core
				m_core.DoneRenderer();
				// DoneRenderer runs first so the partly initialized renderer is released before
				// the GL thread gets the exception.
				throw new UnsupportedOperationException("can't instantiate renderer");
			}

			m_renderer = m_core.GetRenderer();

			m_renderer.SetBackgroundColor(0.19607843f, 0.19607843f,
					0.19607843f, 1.0f, 1.0f, 1.0f);
			m_renderer.SetOption(DVLRENDEROPTION.SHOW_DEBUG_INFO, false);
			m_renderer.SetOptionF(DVLRENDEROPTIONF.DPI,
					Utils.getDeviceDPI(SurfaceActivity.getInstance()));
			// Makes the next onDrawFrame load the scene again for the new surface.
			isSceneReady = false;
		}
	}

	public void dismissWaitDialog(){
		((VEViewerApplication) m_activity.getApplication()).dismissWaitDialog();
	}
	
	/**
	 * Runs on the GL thread from onDrawFrame and ends in one of three states: error reported,
	 * password pending, or scene attached and ready.
	 */
	public void loadScene() {
		// Wait until a password has been entered.
		if (isNeedPassword) {
			return;
		}
		// Content-prefixed names drop their first eight characters and go under the temporary
		// folder in the app's external files directory; a bare name without a slash goes under the
		// app folder, so "model.vds" becomes FILE_PREFIX + dir + "/3D VE Viewer//model.vds"; any
		// other path is used after FILE_PREFIX.
		String fileUri = FILE_PREFIX + vdsFile;
		if (vdsFile.startsWith(CONTENT_FILE_PREFIX)) {
			fileUri = FILE_PREFIX
					+ m_activity.getApplicationContext().getExternalFilesDir(
							null)
					+ "/3D VE Viewer/temporary//"
					+ vdsFile.substring(8);
		} else {
			if (vdsFile.indexOf("/") == -1) {
				fileUri = FILE_PREFIX
						+ m_activity.getApplicationContext().getExternalFilesDir(
								null)
						+ "/3D VE Viewer//" + vdsFile;
			}
		}
		setFileName(fileUri);
		// Each attempt uses a new scene object.
		m_scene = new DVLScene(0L, m_activity.getApplicationContext());
		DVLRESULT res = m_core.LoadScene(getFileName(), m_activity.getVdsPassword(),
				m_scene);
		int count = 0; // Initialize variable for retrying loading scene.
		// Only BADFORMAT is retried, three more times, so LoadScene runs at most four times.
		while (res == DVLRESULT.BADFORMAT && count < 3) {
			// Retry while the scene reports a bad format.
			res = m_core.LoadScene(getFileName(), m_activity.getVdsPassword(), m_scene);
			count++;
		}

		// Result codes below -1 other than ENCRYPTED are reported, and isSceneReady stays false,
		// so the next frame calls loadScene again.
		if (res.toInt() < -1
				&& (res != DVLTypes.DVLRESULT.ENCRYPTED)) {
			m_activity.handleErrorMessage(res);
			return;
		}
		
		if (res == DVLTypes.DVLRESULT.ENCRYPTED) {
			// The flag is set before the dialog is posted, so frames drawn while it is open skip
			// loading.
			isNeedPassword = true;
			createSurface(res);
		}
		if (res.Succeeded()) {
			// The scene is attached before createSurface, which reads procedures from it and sets
			// renderer options.
			m_renderer.AttachScene(m_scene);
			createSurface(res);
		}

		// Ready to render the frame
		if (res.Succeeded()) {
			m_scene.Release();
			// Stops onDrawFrame from calling loadScene again.
			isSceneReady = true;
		}
	}

	/**
	 * INTERRUPTED returns silently, error codes are reported, ENCRYPTED posts the password dialog,
	 * and any other result applies the activity's view settings.
	 */
	private void createSurface(final DVLRESULT res) {
		if (res == DVLRESULT.INTERRUPTED) {
			return; // Renderer Interrupted
		}

		// Check error
		if (res.toInt() < -1
				&& (res != DVLTypes.DVLRESULT.ENCRYPTED)) {
			m_activity.handleErrorMessage(res); // handle errors
			return;
		}
		
		if (res != DVLTypes.DVLRESULT.ENCRYPTED){
			//load scene tree info
			m_activity.loadSceneTreeInfo(); 

			// retrieve procedure id if it exist
			SDVLProceduresInfo info = new SDVLProceduresInfo();
			// The activity receives procedure info only when retrieval succeeds.
			DVLRESULT result = m_scene.RetrieveProcedures(info);
			if (result.Succeeded()) {
				m_activity.setProcedureInfo(info);
			}

			// Set renderer options from the activity settings
			m_renderer.SetOption(DVLRENDEROPTION.SHOW_SHADOW,
					m_activity.bDropShadow);
			m_renderer.SetOption(DVLRENDEROPTION.AMBIENT_OCCLUSION,
					m_activity.bShowSkylight);
			// Orbit mode is on exactly when the turntable setting is off.
			m_renderer.SetOption(DVLRENDEROPTION.CAMERA_ROTATION_MODE_ORBIT,
					!m_activity.bTurntableRotation);
			m_renderer.SetOption(DVLRENDEROPTION.SHOW_BACKFACING,
					m_activity.bShowBackfacing);

			// The activity's background string is compared with the known constants; any other
			// value uses the gradient constant for the first three components and 1.0 for the last
			// three.
			if (m_activity.backgroundColor.equals(WHITE_BACKGROUND)) {
				m_core.GetRenderer().SetBackgroundColor(WHITE_BACKGROUND_RED_GREEN_BLUE, WHITE_BACKGROUND_RED_GREEN_BLUE, WHITE_BACKGROUND_RED_GREEN_BLUE, WHITE_BACKGROUND_RED_GREEN_BLUE,
						WHITE_BACKGROUND_RED_GREEN_BLUE, WHITE_BACKGROUND_RED_GREEN_BLUE);
			} else if (m_activity.backgroundColor.equals(BLUE_BACKGROUND)) {
				m_core.GetRenderer().SetBackgroundColor(BLUE_BACKGROUND_RED, BLUE_BACKGROUND_GREEN, BLUE_BACKGROUND_BLUE,
						BLUE_BACKGROUND_RED, BLUE_BACKGROUND_GREEN, BLUE_BACKGROUND_BLUE);
			} else if (m_activity.backgroundColor.equals(GRAY_BACKGROUND)) {
				m_core.GetRenderer().SetBackgroundColor(GRAY_BACKGROUND_RED, GRAY_BACKGROUND_GREEN, GRAY_BACKGROUND_BLUE,
						GRAY_BACKGROUND_RED, GRAY_BACKGROUND_GREEN, GRAY_BACKGROUND_BLUE);
			} else if (m_activity.backgroundColor.equals(BLACK_BACKGROUND)) {
				m_core.GetRenderer().SetBackgroundColor(BLACK_BACKGROUND_RED_GREEN_BLUE, BLACK_BACKGROUND_RED_GREEN_BLUE, BLACK_BACKGROUND_RED_GREEN_BLUE, BLACK_BACKGROUND_RED_GREEN_BLUE,
						BLACK_BACKGROUND_RED_GREEN_BLUE, BLACK_BACKGROUND_RED_GREEN_BLUE);
			} else {
				m_core.GetRenderer().SetBackgroundColor(GRADIENT_TOP_BACKGROUND_RED_GREEN_BLUE, GRADIENT_TOP_BACKGROUND_RED_GREEN_BLUE, GRADIENT_TOP_BACKGROUND_RED_GREEN_BLUE, 1.0f,
						1.0f, 1.0f);
			}
		} else {
			// Dialogs must be built on the UI thread, and this runs on the GL thread.
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Show Dialog to ask password
					showPasswordDialog(m_activity, res.toInt(), getFileName());
				}
			});
		}
	}

	/**
	 * Builds the password prompt; OK stores the password and triggers a new render so loadScene
	 * retries, while cancel stops loading and closes the activity.
	 */
	private void showPasswordDialog(final SurfaceActivity surfaceActivity,
			final int iErrorCode, final String fileName) {
		LayoutInflater inflater = LayoutInflater
				.from(surfaceActivity);
		View passwordDialogView = inflater.inflate(
				R.layout.file_password, null);
		final EditText ed = (EditText) passwordDialogView
				.findViewById(R.id.password_text);
		final TextView errorView = (TextView)passwordDialogView
				.findViewById(R.id.password_view);
		// Reaching the dialog again after a submission means that password did not open the file.
		if (getErrorCount() > 0) errorView.setText(R.string.EncryptedFile_InvalidPassword); 
		AlertDialog.Builder builder = new AlertDialog.Builder(surfaceActivity);
		builder.setTitle(R.string.EncryptedFile_Title);
		builder.setView(passwordDialogView);
		// Back and outside taps cannot close it, so the user must choose OK or cancel.
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// Store the entered password
						m_activity.setVdsPassword(ed.getText().toString());
						isNeedPassword = false;
						dialog.cancel();
						dialog.dismiss();
						setErrorCount(1);
						surfaceActivity.requestSurfaceRender();
					}
				});

		builder.setNegativeButton(R.string.FileBrowser_NewCollection_Cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						DVLClient.cancelLoading();
						surfaceActivity.finish();
					}
				});
		final AlertDialog dialog = builder.create();
		ed.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// do nothing
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// do nothing
			}

			public void afterTextChanged(Editable s) {
				String text = s.toString();

				// Enter in the field cuts the text at the first newline and hides the keyboard;
				// setText runs this listener again with the shortened text.
				if (text.contains("\n")) {
					text = s.toString().substring(0,
							s.toString().indexOf("\n"));
					ed.setText(text);

					InputMethodManager imm = (InputMethodManager) surfaceActivity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
				}
				enableSubmitIfReady();
			}

			// OK is enabled only when the trimmed text is non-empty, so "  " gives "" and disables
			// it.
			private void enableSubmitIfReady() {
				String trimmedText = ed.getText().toString().trim();
				if (trimmedText != null && !"".equalsIgnoreCase(trimmedText)) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
							true);
				} else if (trimmedText != null && !trimmedText.isEmpty()) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
							true);
				} else {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
							false);
				}
			}
		});

		
		dialog.show();

		// The button exists only after show, so OK starts disabled until something is typed.
		if(dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.opengl.GLSurfaceView.Renderer#onSurfaceChanged(javax.microedition
	 * .khronos.opengles.GL10, int, int)
	 */

	@Override
	public void onSurfaceChanged(GL10 unused, int iSurfaceWidth,
			int iSurfaceHeight) {
		m_renderer.SetDimensions(iSurfaceWidth, iSurfaceHeight);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.opengl.GLSurfaceView.Renderer#onDrawFrame(javax.microedition.
	 * khronos.opengles.GL10)
	 */
	@Override
	public void onDrawFrame(GL10 unused) {
		// escape first RENDERING_FRAME_NUMBER_TO_ESCAPE frames
		renderFrameNumber ++;
		if (renderFrameNumber < RENDERING_FRAME_NUMBER_TO_ESCAPE) {
			return;
		}

		// Keeps trying to load until a load succeeds.
		if (!isSceneReady)
			loadScene();

		// Errors are logged and not rethrown, so one bad frame does not end the GL thread.
		try {
			m_gestureHandler.update(m_renderer);
			m_renderer.RenderFrame();
		} catch (Throwable e) {
			e.printStackTrace();
			LogWriter.getLogWriter("ERROR", "CustomRenderer").logError(e.getMessage());
		}
	}
}
