package com.valvilor.android.edeally.widget;

import android.view.View;

/**
 * Callback invoked when a view has been over-scrolled.
 */
public interface OnOverScrollListener {
    /**
     * Called when the given view has been over-scrolled.
     *
     * @param parent    The view where the over-scroll has happened.
     * @param deltaX    The over-scroll amount on the X axis.
     * @param deltaY    The over-scroll amount on the Y axis.
     * @param fromFling Fling indicator passed by the caller.
     */
    public void onOverScroll(View parent, int deltaX, int deltaY, int fromFling);
}
