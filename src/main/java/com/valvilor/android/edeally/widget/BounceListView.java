/*
 * Lets the list be pulled past its ends further than the platform default, and reports every
 * over-scroll step to an optional listener. Over-scroll is always on, and disableOverScroll only
 * falls back to the platform's own limit.
 */
package com.valvilor.android.edeally.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that can be pulled past its top by a bounded distance (150 dp x 0.75) and reports each
 * over-scroll to its listener as (view, deltaY, scrollY, that bounded pull distance), scrollY being
 * negative while the list is pulled down.
 */
public class BounceListView extends ListView {

	private int maxYOverscrollDistance;
	private boolean overScrollEnabled = true;
	private OnOverScrollListener onOverScrollListener;

	public BounceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 150 dp converted with the screen density and scaled by 0.75; at density 2 that is 150 ×
		// 2 × 0.75 = 225 px.
		maxYOverscrollDistance = (int) (150 * context.getResources().getDisplayMetrics().density * 0.75f);
		setOverScrollMode(OVER_SCROLL_ALWAYS);
	}

	public void setOnOverScrollListener(OnOverScrollListener listener) {
		onOverScrollListener = listener;
	}

	public boolean isOverScrollEnabled() {
		return overScrollEnabled;
	}

	public void enableOverScroll() {
		overScrollEnabled = true;
	}

	public void disableOverScroll() {
		overScrollEnabled = false;
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// When disabled, the limit the framework passed in is used instead, but the listener is
		// still told the enabled distance.
		int maxY = overScrollEnabled ? maxYOverscrollDistance : maxOverScrollY;
		boolean clamped = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxY, isTouchEvent);
		// Called for touch drags and for flings alike, and getScrollY is read after super so it
		// includes this step.
		if (onOverScrollListener != null)
			onOverScrollListener.onOverScroll(this, deltaY, getScrollY(), maxYOverscrollDistance);
		return clamped;
	}
}
