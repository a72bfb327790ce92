/*
 * Turns touches on the surface into renderer camera gestures. onTouch queues pointer-down,
 * pointer-up, move and up events in the listener, asks for a render, and passes every event to the
 * GestureDetector. update drains that queue against a renderer and keeps shared state: a pointer
 * bitmask, the last position of each of two pointers, and whether a renderer gesture is open.
 * BeginGesture must succeed before Pan, Zoom or Rotate run, and EndGesture closes the gesture on
 * up, on a new pointer, or on a tap.
 */
package com.sap.ve;

import android.content.Intent;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class GestureHandler implements View.OnTouchListener {

	/**
	 * A one-finger move must travel more than this distance, in event coordinates, before a
	 * rotation starts, so small jitter during a tap does not rotate the view.
	 */
	private static final float TOUCH_DISTANCE_EPSILON = 3.0f;

	private GestureDetector m_gestureDetector;
	private SimpleGestureListener m_gestureListener;
	/**
	 * Bit 1 is set while the first pointer is down and bit 2 while the second one is.
	 */
	int m_iPointer = 0;
	private SurfaceActivity m_activity;
	private Surface m_surface;
	float m_posX1;
	float m_posY1;
	float m_posX2;
	float m_posY2;
	boolean m_bGesture = false;

	public GestureHandler(SurfaceActivity activity, Surface surface) {
		m_activity = activity;
		m_surface = surface;
		m_gestureListener = new SimpleGestureListener(surface);
		m_gestureDetector = new GestureDetector(activity, m_gestureListener);
	}

	public boolean onTouch(View v, MotionEvent event) {
		int iAction = event.getActionMasked();
		// ACTION_DOWN is not passed to addEvent here.
		if (iAction == MotionEvent.ACTION_UP
				|| iAction == MotionEvent.ACTION_POINTER_UP
				|| iAction == MotionEvent.ACTION_POINTER_DOWN
				|| iAction == MotionEvent.ACTION_MOVE) {
			m_gestureListener.addEvent(event);
			m_surface.requestRender();
		}

		m_gestureDetector.onTouchEvent(event);
		// Returning true consumes every event, so the rest of the touch stream keeps arriving.
		return true;
	}

	private static float distance(float x, float y, float x2, float y2) {
		float dx = (x2 - x);
		float dy = (y2 - y);
		// Euclidean distance; for example, (0,0) to (3,4) gives 5.
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	public void update(DVLRenderer renderer) {
		while (!m_gestureListener.isEmpty()) {
			SimpleGestureListener.Event event = m_gestureListener.poll();
			switch (event.action) {
			default:
				break;
			
			case MotionEvent.ACTION_POINTER_DOWN:
				// A new finger closes any open gesture, so a two-finger gesture starts fresh from
				// the recorded positions. Only action indexes 0 and 1 are tracked.
				if (m_bGesture) {
					m_bGesture = false;
					renderer.EndGesture();
				}

				if (event.actionIndex == 1) {
					m_iPointer |= 2;
					m_posX2 = event.x2;
					m_posY2 = event.y2;

				} else if (event.actionIndex == 0) {
					m_iPointer |= 1;
					m_posX1 = event.x1;
					m_posY1 = event.y1;
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				if (event.actionIndex == 1)
					m_iPointer &= ~2;
				else if (event.actionIndex == 0)
					m_iPointer &= ~1;
				break;

			case MotionEvent.ACTION_DOWN:
				m_iPointer = 1;
				m_posX1 = event.x1;
				m_posY1 = event.y1;
				// A null result means the tap is not decided yet, and the event then does nothing
				// beyond recording the position.
				Boolean singleTap = m_gestureListener.isSingleTap();
				if (singleTap != null) {
					// isDoubleTap is true when the tap is not single. Only a single tap goes on to
					// the selection popup.
					performTapEvent(renderer, event, !singleTap);
					m_gestureListener.tabHandled();
				}
				break;

			case MotionEvent.ACTION_UP:
				m_iPointer = 0;
				if (m_bGesture) {
					m_bGesture = false;
					renderer.EndGesture();
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// Pan follows the midpoint. Say the last positions are (0,0) and (10,0), with
				// midpoint (5,0), and the new ones are (0,0) and (20,0). The midpoint becomes
				// (10,0), so Pan(5,0), and the distance goes from 10 to 20, so Zoom(2.0).
				if (event.pointerCount > 1) {
					float posX = 0.5f * (m_posX1 + m_posX2);
					float posY = 0.5f * (m_posY1 + m_posY2);
					if (!m_bGesture)
						if (renderer.BeginGesture(posX, posY).Succeeded())
							m_bGesture = true;

					float avX = 0.5f * (event.x1 + event.x2);
					float avY = 0.5f * (event.y1 + event.y2);
					renderer.Pan(avX - posX, avY - posY);
					float dist = distance(m_posX1, m_posY1, m_posX2, m_posY2);
					float newDist = distance(event.x1, event.y1, event.x2,
							event.y2);
					// A zero previous distance would divide by zero, and an unchanged distance
					// needs no zoom.
					if (newDist != dist && dist != 0.0f)
						renderer.Zoom(newDist / dist);
					// The current positions are stored so the next move gives a delta, not a
					// total.
					m_posX1 = event.x1;
					m_posY1 = event.y1;
					m_posX2 = event.x2;
					m_posY2 = event.y2;
				} else {
					// When bit 1 is clear, the finger left is the second one. Its current position
					// arrives in x1 and is compared with the stored second position.
					if ((m_iPointer & 1) != 0) {
						if (!m_bGesture
								&& distance(m_posX1, m_posY1, event.x1, event.y1) > TOUCH_DISTANCE_EPSILON)
							m_bGesture = renderer.BeginGesture(event.x1,
									event.y1).Succeeded();

						if (m_bGesture) {
							renderer.Rotate(event.x1 - m_posX1, event.y1
									- m_posY1);

							m_posX1 = event.x1;
							m_posY1 = event.y1;
						}
					} else {

						if (!m_bGesture
								&& distance(m_posX2, m_posY2, event.x1, event.y1) > TOUCH_DISTANCE_EPSILON)
							m_bGesture = renderer.BeginGesture(event.x1,
									event.y1).Succeeded();

						if (m_bGesture) {
							renderer.Rotate(event.x1 - m_posX2, event.y1
									- m_posY2);

							m_posX2 = event.x1;
							m_posY2 = event.y1;
						}
					}
				}
				break;
			}
		}
	}

	protected void performTapEvent(DVLRenderer renderer, SimpleGestureListener.Event event,
			boolean isDoubleTap) {
		// A tap first closes any gesture still open.
		if (m_bGesture) {
			renderer.EndGesture();
			m_bGesture = false;
		}
		
		renderer.Tap(event.x1, event.y1, isDoubleTap, true);
		final String url = renderer.GetTapURL();
		if (url != null && ! url.isEmpty()) {
			m_activity.runOnUiThread(new Runnable() {
				public void run() {
					String newUrl = url;
					if (!newUrl.startsWith(FileConstants.HTTP_PREFIX) 
							&& !newUrl.startsWith(FileConstants.HTTPS_PREFIX)
							&& !newUrl.startsWith("mailto:")) {
						newUrl = FileConstants.HTTP_PREFIX + newUrl;
					}
					Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse(newUrl));  
					m_activity.startActivity(intent);  
				}
			});
		}
		// Single taps only: a single selected node opens a popup with its metadata. Otherwise the
		// result -1 clears the list selection.
		if (!isDoubleTap) {
			DVLScene scene = renderer.GetAttachedScene();
			long node = Utils.getSingleSelectedNode(scene);
			if (node != -1) {
				SDVLNodeInfo nodeInfo = new SDVLNodeInfo();
				// node info flags requested from the native scene
				DVLResult result = scene.RetrieveNodeInfo(node, 261, nodeInfo);
				if (result.Succeeded()) {
					ArrayList<SDVLMetadataNameValuePair> metaList = new ArrayList<SDVLMetadataNameValuePair>();
					scene.RetrieveMetadata(node, metaList);
					ArrayList<SDVLMetadataNameValuePair> veIDsList = new ArrayList<SDVLMetadataNameValuePair>();
					scene.RetrieveVEIDs(node, veIDsList);
					
					// CGM files get a popup that shows the node's URI list in place of VEIDs.
					if (!m_activity.isCGMFile()) {
						m_activity.displaySelectionPopupWindow(nodeInfo.nodeName,
								metaList, veIDsList, (int) event.x1, (int) event.y1);
					} else {
						m_activity.displayCGMSelectionPopupWindow(nodeInfo.nodeName,nodeInfo.uriList,
								metaList, (int) event.x1, (int) event.y1);
					}
					
					
				}
			} else {
				m_activity.resetListSelection();
			}
		}
		// A render is requested at the end so the tap's result is drawn.
		m_surface.requestRender();
	}
}
