package com.sap.ve;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Reports horizontal flings on a list item as swipes, with thresholds scaled to screen density.
 */
public class ListItemSwipeDetector extends GestureDetector.SimpleOnGestureListener {

	private int REL_SWIPE_MIN_DISTANCE;
	private int REL_SWIPE_MAX_OFF_PATH;
	private int REL_SWIPE_THRESHOLD_VELOCITY;
	private ListItemSwipeInterface listItemSwipeImpl;

	public ListItemSwipeDetector(Context context,
			ListItemSwipeInterface listItemSwipeImpl) {
		this.listItemSwipeImpl = listItemSwipeImpl;
		
//		use the screen dpi to gauge the sensitivity of the swipe. If a swipe is of a certain distance but the dpi is too small, that might not 
//		be an intentional fling
		final DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float density = dm.densityDpi;		
		
		// Scales dp to pixels by densityDpi/160, rounded. At 320 dpi the minimum distance is 240
		// px, the off-path limit 500 px and the velocity 400 px/s.
		REL_SWIPE_MIN_DISTANCE = (int)(120 * density / DisplayMetrics.DENSITY_DEFAULT + 0.5);
		REL_SWIPE_MAX_OFF_PATH = (int)(250 * density / DisplayMetrics.DENSITY_DEFAULT + 0.5);
		REL_SWIPE_THRESHOLD_VELOCITY = (int)(200 * density / DisplayMetrics.DENSITY_DEFAULT + 0.5); 
	}

	public void onRightToLeftSwipe(MotionEvent e1) {
		listItemSwipeImpl.onSwipe(e1, true);
	}

	public void onLeftToRightSwipe(MotionEvent e1) {
		listItemSwipeImpl.onSwipe(e1, false);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A fling that drifts too far vertically is not treated as a horizontal swipe.
		if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH)
			return false;

		// right to left swipe
		if (e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE
				&& Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
			onRightToLeftSwipe(e1);
		} // left to right swipe
		else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE
				&& Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
			onLeftToRightSwipe(e1);
		}
		// Always false, even after a swipe, so the fling is never consumed here.
		return false;
	}

}
