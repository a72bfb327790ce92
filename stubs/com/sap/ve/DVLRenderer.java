package com.sap.ve;

import com.sap.ve.DVLTypes.DVLRENDEROPTION;
import com.sap.ve.DVLTypes.DVLRENDEROPTIONF;
import com.sap.ve.DVLTypes.DVLRESULT;
import com.sap.ve.DVLTypes.DVLZOOMTO;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the 3D rendering library's renderer. It draws nothing: it keeps the state a
 * renderer keeps (the attached scene, the camera that gestures move, isolation, render options,
 * background colour, view size), finds the node under a tap in the scene's node rectangles, and
 * says when there is something new to draw. It is called from the GL thread and the UI thread, so
 * its methods lock the renderer.
 */
public class DVLRenderer {

	/** Degrees the camera turns per pixel of a one-finger drag. */
	private static final float DEGREES_PER_PIXEL = 0.5f;

	private DVLScene m_scene;
	/** Something changed since the last RenderFrame. */
	private volatile boolean m_changed = true;
	private long m_isolatedNode = -1;
	final Map<DVLRENDEROPTION, Boolean> m_options = new EnumMap<DVLRENDEROPTION, Boolean>(DVLRENDEROPTION.class);
	final Map<DVLRENDEROPTIONF, Float> m_optionsF = new EnumMap<DVLRENDEROPTIONF, Float>(DVLRENDEROPTIONF.class);
	/** Top red, green, blue, then bottom red, green, blue. */
	final float[] m_background = new float[6];
	int m_width;
	int m_height;
	private String m_tapURL;
	boolean m_gesture;

	// The camera: turns in degrees, shift in pixels, scale.
	float m_yaw;
	float m_pitch;
	float m_panX;
	float m_panY;
	float m_zoom = 1f;
	/** The camera before isolation, restored when isolation ends. */
	private float[] m_cameraBeforeIsolation;

	DVLRenderer() {
	}

	/** The scene being shown, null before AttachScene. */
	public synchronized DVLScene GetAttachedScene() {
		return m_scene;
	}

	public synchronized void AttachScene(DVLScene scene) {
		if (m_scene != null && m_scene != scene) {
			m_scene.m_renderer = null;
		}
		m_scene = scene;
		if (scene != null) {
			scene.m_renderer = this;
		}
		m_isolatedNode = -1;
		m_cameraBeforeIsolation = null;
		resetCamera();
		m_changed = true;
	}

	/** Puts the camera back where it started. */
	public synchronized void ResetView() {
		resetCamera();
		m_changed = true;
	}

	private void resetCamera() {
		m_yaw = 0;
		m_pitch = 0;
		m_panX = 0;
		m_panY = 0;
		m_zoom = 1f;
	}

	/** The isolated node, -1 for none. */
	public synchronized long GetIsolatedNode() {
		return m_isolatedNode;
	}

	/**
	 * NODE_SETISOLATION isolates nodeId (only it and the nodes under it can be tapped) and zooms
	 * to it; RESTORE_REMOVEISOLATION ends isolation and restores the camera from before it;
	 * SELECTED and VISIBLE zoom to the selected or the visible nodes. The stand-in doesn't
	 * animate, so seconds changes nothing.
	 */
	public void ZoomTo(DVLZOOMTO what, long nodeId, float seconds) {
		DVLScene scene = GetAttachedScene();
		if (scene == null) {
			return;
		}
		float[] bounds = what == DVLZOOMTO.RESTORE_REMOVEISOLATION ? null : scene.bounds(what, nodeId);
		synchronized (this) {
			if (what == DVLZOOMTO.NODE_SETISOLATION) {
				if (m_isolatedNode == -1) {
					m_cameraBeforeIsolation = new float[] { m_yaw, m_pitch, m_panX, m_panY, m_zoom };
				}
				m_isolatedNode = nodeId;
			} else if (what == DVLZOOMTO.RESTORE_REMOVEISOLATION) {
				m_isolatedNode = -1;
				if (m_cameraBeforeIsolation != null) {
					m_yaw = m_cameraBeforeIsolation[0];
					m_pitch = m_cameraBeforeIsolation[1];
					m_panX = m_cameraBeforeIsolation[2];
					m_panY = m_cameraBeforeIsolation[3];
					m_zoom = m_cameraBeforeIsolation[4];
					m_cameraBeforeIsolation = null;
				}
			}
			fit(bounds);
			m_changed = true;
		}
	}

	/** Zooms to a node (DVLScene.Execute). */
	void zoomToNode(long nodeId) {
		DVLScene scene = GetAttachedScene();
		if (scene == null) {
			return;
		}
		float[] bounds = scene.bounds(DVLZOOMTO.NODE_SETISOLATION, nodeId);
		synchronized (this) {
			fit(bounds);
			m_changed = true;
		}
	}

	/** Shifts and scales the camera so that the rectangle (left, top, right, bottom) fills the view. */
	private void fit(float[] bounds) {
		if (bounds == null || m_width <= 0 || m_height <= 0) {
			return;
		}
		float width = Math.max(bounds[2] - bounds[0], 1f);
		float height = Math.max(bounds[3] - bounds[1], 1f);
		m_zoom = Math.min(m_width / width, m_height / height);
		m_panX = m_width / 2f - (bounds[0] + bounds[2]) / 2f;
		m_panY = m_height / 2f - (bounds[1] + bounds[3]) / 2f;
	}

	public synchronized void SetOption(DVLRENDEROPTION option, boolean on) {
		m_options.put(option, on);
		m_changed = true;
	}

	public synchronized void SetOptionF(DVLRENDEROPTIONF option, float value) {
		m_optionsF.put(option, value);
		m_changed = true;
	}

	/** Colours from 0 to 1, top of the view then bottom. */
	public synchronized void SetBackgroundColor(float topRed, float topGreen, float topBlue,
			float bottomRed, float bottomGreen, float bottomBlue) {
		m_background[0] = topRed;
		m_background[1] = topGreen;
		m_background[2] = topBlue;
		m_background[3] = bottomRed;
		m_background[4] = bottomGreen;
		m_background[5] = bottomBlue;
		m_changed = true;
	}

	public synchronized void SetDimensions(int width, int height) {
		m_width = width;
		m_height = height;
		m_changed = true;
	}

	/** Draws nothing; what changed is now drawn, and a step that plays moves on (DVLScene.frameDrawn). */
	public void RenderFrame() {
		m_changed = false;
		DVLScene scene = GetAttachedScene();
		if (scene != null) {
			scene.frameDrawn();
		}
	}

	/** True when something changed since the last RenderFrame. */
	public boolean ShouldRenderFrame() {
		return m_changed;
	}

	/** Called by the scene when a node's state changes. */
	void invalidate() {
		m_changed = true;
	}

	public synchronized DVLRESULT BeginGesture(float x, float y) {
		m_gesture = true;
		return DVLRESULT.OK;
	}

	public synchronized void EndGesture() {
		m_gesture = false;
	}

	/** Shifts the camera by the given pixels. */
	public synchronized void Pan(float dx, float dy) {
		m_panX += dx;
		m_panY += dy;
		m_changed = true;
	}

	/** Scales the camera by the given ratio. */
	public synchronized void Zoom(float factor) {
		if (factor > 0) {
			m_zoom *= factor;
			m_changed = true;
		}
	}

	/**
	 * Turns the camera by the given pixels. Unless CAMERA_ROTATION_MODE_ORBIT is on (the app
	 * sets it when turntable rotation is off), it tilts no further than straight from above or below.
	 */
	public synchronized void Rotate(float dx, float dy) {
		m_yaw = (m_yaw + dx * DEGREES_PER_PIXEL) % 360f;
		m_pitch += dy * DEGREES_PER_PIXEL;
		if (!Boolean.TRUE.equals(m_options.get(DVLRENDEROPTION.CAMERA_ROTATION_MODE_ORBIT))) {
			m_pitch = Math.max(-90f, Math.min(90f, m_pitch));
		} else {
			m_pitch %= 360f;
		}
		m_changed = true;
	}

	/**
	 * Selects the node under the point (see DVLScene.nodeAt), or clears the selection when there
	 * is none; single and double taps alike. In a 3D model the tapped node's first link becomes
	 * GetTapURL; in a drawing (.cgm) the app offers the links itself, in the hotspot's popup.
	 * The app always passes true as the last argument; the stand-in ignores it.
	 */
	public synchronized void Tap(float x, float y, boolean isDoubleTap, boolean option) {
		m_tapURL = null;
		if (m_scene == null) {
			return;
		}
		long node = m_scene.nodeAt(x, y, m_isolatedNode);
		m_scene.selectOnly(node);
		if (node != -1 && !m_scene.isDrawing()) {
			m_tapURL = m_scene.firstLink(node);
		}
		m_changed = true;
	}

	/** The link of the last tap, null when it had none. */
	public synchronized String GetTapURL() {
		return m_tapURL;
	}
}
