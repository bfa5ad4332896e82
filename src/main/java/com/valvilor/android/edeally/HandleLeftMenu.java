/*
 * Implemented by a screen that switches its displayed fragment to a chosen left-menu entry.
 */
package com.valvilor.android.edeally;

public interface HandleLeftMenu {
	public void displayFragment(LeftMenuListFragment.LEFT_MENU_FRAGMENTS fragmentToDisplay);
}
