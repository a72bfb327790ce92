package com.sap.ve;

import android.content.Context;

import com.sap.ve.DVLTypes.DVLRESULT;

/**
 * Stand-in for the 3D rendering library's core: it makes the renderer, loads model files into
 * scenes (see ModelFile for the format) and gives the file-level services (DVLLibrary). The
 * library is a renderer and is not rebuilt; this stand-in draws nothing and answers from the
 * files it reads.
 */
public class DVLCore {

	private final DVLLibrary m_library = new DVLLibrary();
	private volatile DVLRenderer m_renderer;

	public DVLCore(Context context) {
	}

	/** The library has no native code to load in the stand-in. */
	public static void loadLibraries(Context context) {
	}

	/** Makes a renderer; GetRenderer() gives it from now on. */
	public DVLRESULT InitRenderer() {
		m_renderer = new DVLRenderer();
		return DVLRESULT.OK;
	}

	/** Drops the renderer; GetRenderer() gives null again. */
	public void DoneRenderer() {
		m_renderer = null;
	}

	/** The renderer, null before InitRenderer and after DoneRenderer or dispose. */
	public DVLRenderer GetRenderer() {
		return m_renderer;
	}

	public DVLLibrary GetLibrary() {
		return m_library;
	}

	/**
	 * Reads the model file at url ("file:///" + path; doubled slashes are fine) into scene.
	 * password is "" when the user gave none. See ModelFile.load for the results.
	 */
	public DVLRESULT LoadScene(String url, String password, DVLScene scene) {
		return ModelFile.load(url, password, scene);
	}

	/** Releases the core: drops the renderer. */
	public void dispose() {
		m_renderer = null;
	}
}
