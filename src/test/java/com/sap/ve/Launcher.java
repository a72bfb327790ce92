/*
 * Plays the launcher and the device around the app under Robolectric. start builds the activity
 * named by the package's launch intent, waits for it to start another one, and builds that one
 * through startActivity. Every build first calls freshProcess, which resets the app's static
 * fields once per Robolectric Application, so once per test. The other helpers read and tap the
 * main grid. They run the renderer's frames on a thread of their own, then idle the main looper so
 * that what the renderer posted runs. openModel is tapTile followed by drawFrames.
 */
package com.sap.ve;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sap.ve.database.FileDataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Does the host's part: starts the app as a launcher would, and runs what the device would run. */
public class Launcher {

	/** Launches the splash, lets it hand over, and starts the activity that it asked for. */
	public static VisualEnterpriseMainActivity start() throws InterruptedException {
		freshProcess();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(VisualEnterpriseViewer.class, launch).setup();
		Intent next = null;
		// Polls up to 50 times with 100 ms sleeps, about 5 s in all. The sleep lets background
		// work post its results and idle runs them. The loop ends as soon as an activity start is
		// recorded, and next stays null if none is.
		for (int i = 0; i < 50 && next == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(app).getNextStartedActivity();
		}
		return (VisualEnterpriseMainActivity) startActivity(next);
	}

	/** Starts the activity that an intent names, as the system would. */
	public static android.app.Activity startActivity(Intent intent) {
		freshProcess();
		// setup takes the new activity through create, start and resume, and the idle then runs
		// what those posted.
		ActivityController<?> controller = Robolectric.buildActivity(classOf(intent), intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return (android.app.Activity) controller.get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends android.app.Activity> classOf(Intent intent) {
		try {
			// The intent must name an explicit component. Its class is loaded by name and cast
			// unchecked, and a missing class becomes an IllegalArgumentException.
			return (Class<? extends android.app.Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * The Application for which the static fields were last reset. Robolectric gives each test a
	 * new one, so a mismatch marks a test's first start.
	 */
	private static Application process;

	/**
	 * A test's first start is a new process: the app's static fields hold what a fresh start finds.
	 * SingletonUtil's cloud listing stays, since an earlier test's cloud grid may still read it.
	 */
	private static void freshProcess() {
		// Later starts in the same test return here, so what the first activity left in the
		// statics carries over to the next one.
		if (process == RuntimeEnvironment.getApplication()) {
			return;
		}
		process = RuntimeEnvironment.getApplication();
		// Every static non-final field of these classes is reset. A field named tabTag gets
		// FragmentsActivity.DOCUMENTS_TAB, other object fields get null, boolean fields get false
		// and other primitives get 0.
		for (Class<?> c : new Class<?>[] { FileDataSource.class, FragmentsActivity.class, SurfaceActivity.class,
				SurfaceViewFragment.class, VisualEnterpriseMainActivity.class }) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
					Object fresh = field.getName().equals("tabTag") ? FragmentsActivity.DOCUMENTS_TAB : null;
					if (field.getType().isPrimitive()) {
						fresh = field.getType() == boolean.class ? (Object) false : (Object) 0;
					}
					ReflectionHelpers.setStaticField(field, fresh);
				}
			}
		}
		// LocalBroadcastManager keeps its instance in a static field. Clearing it makes the next
		// getInstance build one for the current application instead of reusing the last test's.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/** The names on the tiles of the grid that an activity shows. */
	public static List<String> tiles(android.app.Activity activity) {
		List<String> names = new ArrayList<String>();
		GridView grid = (GridView) activity.findViewById(R.id.viewerGrid);
		// Measuring and laying out at exactly 1080 by 1920 pixels makes the GridView create its
		// on-screen children, which tile then searches. The names come from the adapter, with a
		// new view per position because no view is passed for reuse.
		grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1080, 1920);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			names.add(((TextView) tile.findViewById(R.id.title)).getText().toString());
		}
		return names;
	}

	/** The grid's tile that shows a name, laid out as on a phone's screen. */
	public static View tile(android.app.Activity activity, String name) {
		GridView grid = (GridView) activity.findViewById(R.id.viewerGrid);
		// Called only for its layout. Only laid-out children are searched, so a tile below the
		// first screen is reported as missing.
		tiles(activity);
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (name.contentEquals(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText())) {
				return grid.getChildAt(i);
			}
		}
		throw new AssertionError("no tile " + name);
	}

	/** Taps the grid's tile named tileName and starts the viewer it asks for, before the GL thread's part. */
	public static SurfaceActivity tapTile(android.app.Activity grid, String tileName) {
		// The click goes to the tile's image. The idle lets it run, and the viewer is the activity
		// that the grid then started for a result.
		tile(grid, tileName).findViewById(R.id.image).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (SurfaceActivity) startActivity(shadowOf(grid).getNextStartedActivityForResult().intent);
	}

	/** Starts GLSurfaceView's thread's part on a thread of its own: the first time creates and sizes the surface and draws frames up to the one that loads, later draws one frame. */
	public static Thread startGlThread(SurfaceActivity viewer) {
		final CustomRenderer renderer = ReflectionHelpers.getField(viewer.surfaceViewFragment.getGlSurfaceView(), "m_renderer");
		// Frames already drawn; at 0 the surface is created and sized first.
		final int drawn = ReflectionHelpers.getField(renderer, "renderFrameNumber");
		Thread gl = new Thread(new Runnable() {
			public void run() {
				if (drawn == 0) {
					renderer.onSurfaceCreated(null, null);
					renderer.onSurfaceChanged(null, 1080, 1920);
				}
				// Draws the frames still missing up to
				// CustomRenderer.RENDERING_FRAME_NUMBER_TO_ESCAPE, and always at least one. From 0
				// that is the constant itself; once the count has reached it, one frame per call.
				for (int i = Math.max(1, CustomRenderer.RENDERING_FRAME_NUMBER_TO_ESCAPE - drawn); i > 0; i--) {
					renderer.onDrawFrame(null);
				}
			}
		}, "GLThread");
		gl.start();
		return gl;
	}

	/** Does the GL thread's part (startGlThread), waits for it and runs what it handed to the UI thread. */
	public static void drawFrames(SurfaceActivity viewer) throws InterruptedException {
		// Waits at most 10 s for the frames, then the idle runs on the UI thread what the renderer
		// posted to it.
		startGlThread(viewer).join(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the tile named tileName in a started main (or child) activity and returns the viewer with the GL thread's part done up to a loaded model. */
	public static SurfaceActivity openModel(android.app.Activity grid, String tileName) throws InterruptedException {
		SurfaceActivity viewer = tapTile(grid, tileName);
		drawFrames(viewer);
		return viewer;
	}

	/** Taps the viewer's surface with one finger, waits out the double-tap timeout and draws. */
	public static void tapSurface(SurfaceActivity viewer, float x, float y) throws InterruptedException {
		View surface = viewer.surfaceViewFragment.getGlSurfaceView();
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at one point make a single tap. Moving the clock 10 ms past
		// the double-tap timeout lets work delayed by that timeout run before the frames are
		// drawn.
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
		drawFrames(viewer);
	}

	/** Does the system's part when a change that the activity does not handle itself (night mode, language) recreates it; gives the new activity. */
	public static android.app.Activity recreate(android.app.Activity activity) {
		activity.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// After the recreation, the shadow's controller, read by reflection, gives the activity
		// that replaced the old one.
		return ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(activity), "controller")).get();
	}

	/** Does the system's part once an activity has finished (Back, finish()): pauses, stops and destroys it. */
	public static void close(android.app.Activity activity) {
		android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnStop(activity);
		instrumentation.callActivityOnDestroy(activity);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
