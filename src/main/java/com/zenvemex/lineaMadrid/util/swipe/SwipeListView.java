package com.zenvemex.lineaMadrid.util.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.zenvemex.lineaMadrid.R;

/**
 * ListView whose rows (a FrameLayout with R.id.back under R.id.front) open with a swipe to the
 * left, showing the back, and close with a swipe to the right. A row is open while its back is
 * visible.
 */
public class SwipeListView extends ListView
{
	private BaseSwipeListViewListener swipeListViewListener;
	private final int touchSlop;
	private float downX;
	private float downY;
	/**
	 * Position under the finger at ACTION_DOWN; reset on up and on cancel so a stale one is never
	 * used.
	 */
	private int downPosition = INVALID_POSITION;

	public SwipeListView(Context context)
	{
		this(context, null);
	}
	public SwipeListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Scaled to the screen density, so the thresholds below mean the same finger distance on
		// every device.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}
	public void setSwipeListViewListener(BaseSwipeListViewListener swipeListViewListener)
	{
		this.swipeListViewListener = swipeListViewListener;
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				// Taken at DOWN, so a swipe that ends over another row still acts on the row it
				// began on.
				downPosition = pointToPosition((int) downX, (int) downY);
				break;
			case MotionEvent.ACTION_UP:
				int position = downPosition;
				downPosition = INVALID_POSITION;
				if (position == INVALID_POSITION)
				{
					break;
				}
				float dx = ev.getX() - downX;
				float dy = ev.getY() - downY;
				// Needs more than four times the touch slop sideways, e.g. over 32 px for an 8 px
				// slop, and more sideways than vertical movement.
				if (Math.abs(dx) > 4 * touchSlop && Math.abs(dx) > Math.abs(dy))
				{
					// Left opens the row, right closes it; the list's own click is cancelled
					setOpened(getRow(position), dx < 0);
					cancelListClick(ev);
					return true;
				}
				else if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop)
				{
					// The list's own click is cancelled, since it skips rows showing a focusable
					// button, and the tap is clicked here instead
					cancelListClick(ev);
					performItemClick(getRow(position), position, getItemIdAtPosition(position));
					return true;
				}
				// A movement between the two thresholds is neither a swipe nor a tap and is left
				// to the list, so it can scroll.
				break;
			case MotionEvent.ACTION_CANCEL:
				downPosition = INVALID_POSITION;
				break;
		}
		return super.onTouchEvent(ev);
	}
	private void cancelListClick(MotionEvent ev)
	{
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		// Sent to super directly, not through onTouchEvent, so this class's handling does not run
		// a second time.
		super.onTouchEvent(cancel);
		// The copy made by obtain must be recycled.
		cancel.recycle();
	}
	@Override
	public boolean performItemClick(View view, int position, long id)
	{
		if (swipeListViewListener == null)
		{
			return super.performItemClick(view, position, id);
		}
		// An open row reports a back click and a closed one a front click; with no listener the
		// normal item click runs.
		if (isOpened(getRow(position)))
		{
			swipeListViewListener.onClickBackView(position);
		}
		else
		{
			swipeListViewListener.onClickFrontView(position);
		}
		return true;
	}
	public void closeOpenedItem(int position)
	{
		setOpened(getRow(position), false);
	}
	public void closeOpenedItems()
	{
		// Only the attached rows are closed; recycled rows are reset when the adapter binds them.
		for (int i = 0; i < getChildCount(); i++)
		{
			setOpened(getChildAt(i), false);
		}
	}
	public void dismiss(int position)
	{
		if (swipeListViewListener != null)
		{
			swipeListViewListener.onDismiss(new int[] { position });
		}
	}
	/**
	 * The row view shown for the position, or null when it is off screen.
	 */
	private View getRow(int position)
	{
		// E.g. position 12 with first visible 10 is child 2; getChildAt gives null outside the
		// attached rows.
		return getChildAt(position - getFirstVisiblePosition());
	}
	private boolean isOpened(View row)
	{
		View back = row == null ? null : row.findViewById(R.id.back);
		return back != null && back.getVisibility() == View.VISIBLE;
	}
	private void setOpened(View row, boolean opened)
	{
		View front = row == null ? null : row.findViewById(R.id.front);
		View back = row == null ? null : row.findViewById(R.id.back);
		if (front != null && back != null)
		{
			front.setVisibility(opened ? View.GONE : View.VISIBLE);
			back.setVisibility(opened ? View.VISIBLE : View.GONE);
		}
	}
}
