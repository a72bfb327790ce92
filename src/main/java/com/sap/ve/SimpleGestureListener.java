/*
 * Turns gesture callbacks and added touch events into Event snapshots in a concurrent queue, and
 * asks the GL surface to render after each callback. A consumer drains the queue with isEmpty and
 * poll. m_singleTap holds true after a confirmed single tap, false after a double tap, and null
 * once tabHandled is called.
 */
package com.sap.ve;

import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.concurrent.ConcurrentLinkedQueue;

//
// SimpleGestureListener
// This class queues all the gesture events received by the Android.GestureDetector.
//

/**
 * This class queues all the gesture events received by the Android.
 * GestureDetector.
 * 
 */
class SimpleGestureListener
        extends GestureDetector.SimpleOnGestureListener
{

    /**
     * Single gesture event information.
     * 
     */
    final static class Event {
		/**
		 * The masked action drops the pointer index bits; actionIndex holds that index separately.
		 */
		public int action;
		public float x1, y1;
        public int pointerCount, actionIndex;
		public float x2, y2;

		/**
		 * Constructor.
		 */
		Event (MotionEvent event) {
            this.action = event.getActionMasked();
            x1 = event.getX();
            y1 = event.getY();
            pointerCount = event.getPointerCount();
            actionIndex = event.getActionIndex();
            // Only the second pointer is copied: with two fingers, pointer 0 goes to x1/y1 and
            // pointer 1 to x2/y2. Any third pointer is ignored, and with a single pointer x2 and
            // y2 are 0.
            if (pointerCount > 1) {
                MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                event.getPointerCoords(1, coords);
                x2 = coords.x;
                y2 = coords.y;
            }
            else
                x2 = y2 = 0f;
        }
    }

	/**
	 * Constructor.
	 */
	public SimpleGestureListener(GLSurfaceView surface) {
        m_surface = surface;
        m_singleTap = null;
    }
    
	/**
	 * Lets raw touch events reach the same queue as the gesture callbacks.
	 */
	public void addEvent(MotionEvent event) {
        m_events.add(new Event(event));
    }

	public boolean isEmpty() {return m_events.isEmpty();}
	public Event poll() {return m_events.poll();}
	/**
	 * A Boolean rather than a boolean, so null can mean that no tap is pending.
	 */
	Boolean isSingleTap() {return m_singleTap;}
	void tabHandled() {m_singleTap = null;}
    
    /* Gesture listener. */
    @Override
    public boolean onDoubleTap (MotionEvent event) {
        // A double tap sets m_singleTap to false so a consumer can tell it from the true set by
        // onSingleTapConfirmed; the render request is made whether or not the event is queued.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            m_singleTap = false;
            m_events.add(new Event(event));
        }
        m_surface.requestRender();
        return super.onDoubleTap(event);
    }
  
    @Override
    public boolean onDown (MotionEvent event) {
        m_events.add(new Event(event));
        m_surface.requestRender();
        // GestureDetector only goes on to report the later gestures of a touch when onDown returns
        // true.
        return true;
    }

    @Override
    public void onLongPress (MotionEvent event) {
        m_events.add(new Event(event));
        m_surface.requestRender();
    }
    
    @Override
    public void onShowPress (MotionEvent event) {
        m_events.add(new Event(event));
        m_surface.requestRender();
    }

    @Override
    public boolean onSingleTapConfirmed (MotionEvent event)
    {
        // The detector calls this only after ruling out a double tap, so the first tap of a double
        // tap never sets true here.
        m_singleTap = true;
        m_events.add(new Event(event));
        m_surface.requestRender();
        return super.onSingleTapConfirmed(event);
    }

    private GLSurfaceView m_surface;
    /**
     * Package-private and read from outside this class; ConcurrentLinkedQueue lets add and poll
     * run on different threads without locks.
     */
    ConcurrentLinkedQueue<Event> m_events = new ConcurrentLinkedQueue<Event>();
    Boolean m_singleTap;
}
