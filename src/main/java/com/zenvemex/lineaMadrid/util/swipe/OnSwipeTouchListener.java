package com.zenvemex.lineaMadrid.util.swipe;

import android.view.MotionEvent;
import android.view.View;

/**
 * Calls onSwipeRight when a touch ends at least SWIPE_THRESHOLD px to the right of where it
 * started, moving more sideways than up or down. Other touches are left to the view.
 */
public class OnSwipeTouchListener implements View.OnTouchListener
{
	private static final int SWIPE_THRESHOLD = 100;
	private float downX;
	private float downY;

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				float dx = event.getX() - downX;
				float dy = event.getY() - downY;
				// E.g. down at x=50 and up at x=180 with 40 px of vertical movement: dx is 130,
				// more than 100 and more than 40, so it counts as a swipe.
				if (dx > SWIPE_THRESHOLD && Math.abs(dx) > Math.abs(dy))
				{
					// The subclass's return value decides whether the event is consumed.
					return onSwipeRight();
				}
				break;
		}
		// Not consumed, so the view still scrolls and clicks
		return false;
	}
	public boolean onSwipeRight()
	{
		return false;
	}
}
