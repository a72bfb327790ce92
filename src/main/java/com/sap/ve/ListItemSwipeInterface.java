/*
 * A callback that receives a fling's starting event and whether the fling went right to left.
 */
package com.sap.ve;

import android.view.MotionEvent;

public interface ListItemSwipeInterface {
	public void onSwipe(MotionEvent e1, boolean isRightToLeft);
}
