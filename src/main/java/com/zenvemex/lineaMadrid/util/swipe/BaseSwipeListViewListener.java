package com.zenvemex.lineaMadrid.util.swipe;

/**
 * Callbacks of SwipeListView; every method does nothing unless overridden.
 */
public class BaseSwipeListViewListener
{
	public void onClickFrontView(int position)
	{
	}
	public void onClickBackView(int position)
	{
	}
	/**
	 * SwipeListView.dismiss passes a one-element array holding the row's position.
	 */
	public void onDismiss(int[] reverseSortedPositions)
	{
	}
}
