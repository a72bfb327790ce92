package com.sap.ve;

/**
 * Stand-in for the 3D rendering library's client: what the library tells the app while it works.
 * It cancels a running load, and passes a load's progress and the step events to the viewer
 * (SurfaceActivity's SurfaceViewFragment) on the thread that does the work, as the library's
 * callbacks would; the app moves them to its UI thread itself.
 */
public class DVLClient {

	/** What happens to a step. */
	public enum DVLSTEPEVENT {
		STARTED, FINISHED
	}

	private static final Object s_lock = new Object();
	/** Loads running now. */
	private static int s_loads = 0;
	/** cancelLoading() was called while a load was running. */
	private static boolean s_cancelled = false;

	/**
	 * Stops the load that is running, which then returns INTERRUPTED. Does nothing when no load
	 * is running.
	 */
	public static void cancelLoading() {
		synchronized (s_lock) {
			if (s_loads > 0) {
				s_cancelled = true;
			}
		}
	}

	static void loadStarted() {
		synchronized (s_lock) {
			s_loads++;
		}
	}

	static void loadEnded() {
		synchronized (s_lock) {
			s_loads--;
			if (s_loads == 0) {
				s_cancelled = false;
			}
		}
	}

	static boolean loadCancelled() {
		synchronized (s_lock) {
			return s_cancelled;
		}
	}

	/** Tells the viewer how far a load is, 0 to 100. */
	static void reportProgress(float percent) {
		SurfaceActivity activity = SurfaceActivity.getInstance();
		if (activity != null && activity.surfaceViewFragment != null) {
			activity.surfaceViewFragment.updateProgressBar(percent);
		}
	}

	/** Tells the viewer that a step started or finished. */
	static void reportStep(DVLSTEPEVENT event, long stepId) {
		SurfaceActivity activity = SurfaceActivity.getInstance();
		if (activity != null && activity.surfaceViewFragment != null) {
			activity.surfaceViewFragment.notifyStepChanged(event, stepId);
		}
	}
}
