/*
 * Stand-in for the SlidingMenu library (not served by the registries here): the activity's content
 * with a left (behind) menu and a right (secondary) menu laid over it. toggle, showMenu,
 * showSecondaryMenu and showContent open and close them; no sliding animation.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final FrameLayout content;
	private final FrameLayout menu;
	private final FrameLayout secondaryMenu;
	private int mode = LEFT;

	public SlidingMenu(Context context) {
		super(context);
		content = new FrameLayout(context);
		menu = new FrameLayout(context);
		secondaryMenu = new FrameLayout(context);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		addView(secondaryMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		menu.setVisibility(GONE);
		secondaryMenu.setVisibility(GONE);
	}

	public void setContent(View view) {
		content.removeAllViews();
		content.addView(view);
	}

	public void setMenu(View view) {
		menu.removeAllViews();
		menu.addView(view);
	}

	public void setSecondaryMenu(int layoutRes) {
		secondaryMenu.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, secondaryMenu, true);
	}

	public View getSecondaryMenu() {
		return secondaryMenu;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Ignored, so no swipe ever opens a menu; the real touch mode sets where a drag opens it.
	 */
	public void setTouchModeAbove(int touchMode) {
	}

	public void setBehindOffsetRes(int resId) {
		int behindOffset = getResources().getDimensionPixelSize(resId);
		((LayoutParams) menu.getLayoutParams()).rightMargin = behindOffset;
		((LayoutParams) secondaryMenu.getLayoutParams()).leftMargin = behindOffset;
		requestLayout();
	}

	/**
	 * Ignored; the shadows below cover their whole menu as a foreground, not a strip of this width
	 * at the content's edge as in the real library.
	 */
	public void setShadowWidth(int width) {
	}

	public void setShadowDrawable(int resId) {
		menu.setForeground(getResources().getDrawable(resId));
	}

	public void setSecondaryShadowDrawable(int resId) {
		secondaryMenu.setForeground(getResources().getDrawable(resId));
	}

	public boolean isMenuShowing() {
		return menu.getVisibility() == VISIBLE || secondaryMenu.getVisibility() == VISIBLE;
	}

	public void showMenu() {
		secondaryMenu.setVisibility(GONE);
		menu.setVisibility(VISIBLE);
	}

	public void showSecondaryMenu() {
		if (mode == LEFT)
			return;
		menu.setVisibility(GONE);
		secondaryMenu.setVisibility(VISIBLE);
	}

	public void showContent() {
		menu.setVisibility(GONE);
		secondaryMenu.setVisibility(GONE);
	}

	/**
	 * Opens the left menu when the content shows, else shows the content.
	 */
	public void toggle() {
		if (isMenuShowing())
			showContent();
		else
			showMenu();
	}
}
