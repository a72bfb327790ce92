package com.sap.ve;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

//
// Surface
// This class extends the Android.Views.GLSurfaceView class to render the
// DVCore framework on the screen.
//

public class Surface extends GLSurfaceView implements FileConstants {
	private SurfaceActivity m_activity;
	private DVLCore m_core;
	private GestureHandler m_gestures;
	private CustomRenderer m_renderer;

	private Timer m_timer;
	/**
	 * Runs on the UI thread. In RENDERMODE_WHEN_DIRTY nothing is drawn unless requested, so this
	 * polls the renderer and requests a frame only when it asks for one.
	 */
	private Runnable renderTimer = new Runnable() {
		@Override
		public void run() {
			// Without a renderer no frame is requested.
			if (m_core.GetRenderer() != null) {
				if (m_core.GetRenderer().ShouldRenderFrame()) {
					requestRender();
				}
			}
		}
	};

	void init() {
		// The view must be created with a SurfaceActivity context.
		m_activity = (SurfaceActivity)getContext();
		m_core = m_activity.getCore();
		m_gestures = new GestureHandler(m_activity, this);
		// GLSurfaceView throws IllegalStateException if the context factory or config chooser is
		// set after setRenderer, so this order is required.
		setEGLContextFactory(new ContextFactory(m_core, m_activity));
		setEGLConfigChooser(new ConfigChooser());
		setRenderer(m_renderer = new CustomRenderer(m_core, m_gestures, m_activity));
		// setRenderMode only works after setRenderer.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		m_timer = new Timer();
		setOnTouchListener(m_gestures);
		startTimeForRequestRender();
	}

	public Surface(Context context) {
		super(context);
		init();
	}

	public Surface(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void startTimeForRequestRender() {

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				m_activity.runOnUiThread(renderTimer);
			}
		};
		// The first run is immediate, then one runs every 10 ms with fixed delay, which is about
		// 100 checks a second.
		m_timer.schedule(task, 0, 10);

	}

	/**
	 * A cancelled Timer cannot take new tasks, so calling startTimeForRequestRender after this
	 * throws IllegalStateException.
	 */
	public void stopTimerForRequestRender() {
		m_timer.cancel();
		m_timer.purge();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the render checks once the view leaves its window. The timer cannot be restarted
		// afterwards.
		if (m_timer != null) {
			m_timer.cancel();
		}
	}

	/**
	 * This class choose the EGL config based on the depth stencil, red, green
	 * etc bits.
	 */
	private static class ConfigChooser implements EGLConfigChooser {

		/**
		 * Constructor
		 */
		public ConfigChooser() {
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.opengl.GLSurfaceView.EGLConfigChooser#chooseConfig(javax.
		 * microedition.khronos.egl.EGL10,
		 * javax.microedition.khronos.egl.EGLDisplay)
		 */
		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			// Get the number of minimally matching EGL configurations
			int[] num_config = new int[1];
			// With a null array this call only counts the matching configs.
			egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);

			int numConfigs = num_config[0];

			if (numConfigs <= 0) {
				throw new IllegalArgumentException("No matching OpenGL configurations");
			}

			// Allocate then read the array of minimally matching EGL
			// configurations
			EGLConfig[] configs = new EGLConfig[numConfigs];
			egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);

			return chooseConfig(egl, display, configs);
		}

		/**
		 * This chooses the EGL config out of the supplied configs based on our
		 * requirements like color depth, Depth stencil etc
		 * 
		 * @param egl
		 *            The EGL
		 * @param display
		 *            The display
		 * @param configs
		 *            Available configurations
		 * @return The requested config
		 */
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
			// Configs with more than 64 stencil bits are never chosen, and if every config has
			// more, null is returned. The scan only accepts a config that is no worse on any value
			// than the best so far, so the result depends on order. For example, after d=24 r=8 is
			// taken, d=32 r=5 is rejected.
			final int maximumStencil = 64;
			EGLConfig bestMatch = null;

			int bestD = 0;
			int bestS = maximumStencil;
			int bestR = 0;
			int bestG = 0;
			int bestB = 0;

			for (EGLConfig config : configs) {
				// Get the parameters of this configuration
				int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
				int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
				int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
				int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
				int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);

				// Take this configuration if it has at least as many depth and
				// color bits and no more stencil bits than the best match so far.
				if (d >= bestD && s <= bestS && r >= bestR && b >= bestB && g >= bestG) {
					bestMatch = config;
					bestD = d;
					bestS = s;
					bestR = r;
					bestG = g;
					bestB = b;
				}
			}

			return bestMatch;
		}

		/**
		 * Find the config attribute with the specified name.
		 * 
		 * @param egl
		 *            The EGL
		 * @param display
		 *            The display to use
		 * @param config
		 *            The config to use
		 * @param attribute
		 *            The attribute to set
		 * @param defaultValue
		 *            Default value for the config
		 * @return The config attribute
		 */
		private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute,
				int defaultValue) {
			// One shared one-element buffer is reused. The default is returned when the query
			// fails.
			if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
				return mValue[0];
			}
			return defaultValue;
		}

		/**
		 * EGL10 does not define this bit, so its EGL 1.4 value is declared here.
		 */
		private static int EGL_OPENGL_ES2_BIT = 0x0004;
		// Request at least 5 bits per color channel, a 16-bit depth buffer
		// and OpenGL ES 2 rendering
		private static int[] s_configAttribs2 = { EGL10.EGL_RED_SIZE, 5,
			EGL10.EGL_GREEN_SIZE, 5,
			EGL10.EGL_BLUE_SIZE, 5,
			EGL10.EGL_DEPTH_SIZE, 16,
			EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
			EGL10.EGL_NONE
		};
		private int[] mValue = new int[1];
	}
}
