package com.sap.ve;

/**
 * Stand-in for the 3D rendering library's holder of enumerations: result codes, parts list
 * filters and sorts, render options, zoom targets, scene actions and execute commands. Only the
 * constants the app names are here, and OK and NOTFOUND, which the stand-in returns.
 */
public class DVLTypes {

	/**
	 * Result codes. 0 is success. INTERRUPTED (-1) is the one failure that a load reports quietly;
	 * codes below -1 are fatal for a load, except ENCRYPTED, for which the app asks a password.
	 */
	public enum DVLRESULT implements DVLResult {
		/** Success. */
		OK(0),
		/** A load was stopped by DVLClient.cancelLoading(). */
		INTERRUPTED(-1),
		/** No such node or step, or no thumbnail to give. Never the result of a load. */
		NOTFOUND(-2),
		/** The text is not in the model format (see ModelFile). */
		BADFORMAT(-3),
		/** No file at the given path. */
		FILENOTFOUND(-4),
		/** The file exists but cannot be read. */
		ACCESSDENIED(-5),
		/** The file's "MODEL" line gives a version other than 1. */
		WRONGVERSION(-6),
		/** The file does not fit in memory. */
		OUTOFMEMORY(-7),
		/** The file has a password and none, or another one, was given. */
		ENCRYPTED(-8);

		private final int m_code;

		DVLRESULT(int code) {
			m_code = code;
		}

		public boolean Succeeded() {
			return m_code >= 0;
		}

		public boolean Failed() {
			return m_code < 0;
		}

		public int toInt() {
			return m_code;
		}
	}

	/** Which nodes DVLScene.BuildPartsList lists. */
	public enum DVLPARTSLISTTYPE {
		ALL, VISIBLE, CONSUMED_BY_STEP
	}

	/** Order of DVLScene.BuildPartsList. */
	public enum DVLPARTSLISTSORT {
		NAME_ASCENDING, NAME_DESCENDING, COUNT_ASCENDING, COUNT_DESCENDING
	}

	/** On/off options of DVLRenderer.SetOption. */
	public enum DVLRENDEROPTION {
		SHOW_DEBUG_INFO, SHOW_SHADOW, AMBIENT_OCCLUSION, CAMERA_ROTATION_MODE_ORBIT, SHOW_BACKFACING,
		SHOW_ALL_HOTSPOTS
	}

	/** Number options of DVLRenderer.SetOptionF. */
	public enum DVLRENDEROPTIONF {
		DPI
	}

	/** Targets of DVLRenderer.ZoomTo. */
	public enum DVLZOOMTO {
		SELECTED, VISIBLE, NODE_SETISOLATION, RESTORE_REMOVEISOLATION
	}

	/** Actions of DVLScene.PerformAction. */
	public enum DVLSCENEACTION {
		HIDE_SELECTED, SHOW_SELECTED, SHOW_ALL
	}

	/** Commands of DVLScene.Execute. */
	public enum DVLEXECUTE {
		/** Go to the "#fragment" of a drawing's hotspot link. */
		CGMNAVIGATEACTION
	}
}
