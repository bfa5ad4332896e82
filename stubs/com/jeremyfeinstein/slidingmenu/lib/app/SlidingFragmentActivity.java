/*
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity: a support FragmentActivity whose
 * window holds a SlidingMenu, with setContentView filling its content and setBehindContentView its
 * left menu, so findViewById finds the views of all three. Back while a menu shows brings the
 * content back and goes no further.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup.LayoutParams;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu slidingMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
		super.setContentView(slidingMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(int layoutResID) {
		slidingMenu.setContent(LayoutInflater.from(this).inflate(layoutResID, null));
	}

	/**
	 * Optional here; the real activity throws an IllegalStateException after onCreate when no
	 * behind view was set.
	 */
	public void setBehindContentView(int layoutResID) {
		slidingMenu.setMenu(LayoutInflater.from(this).inflate(layoutResID, null));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
			showContent();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	public void showContent() {
		slidingMenu.showContent();
	}

	public void showSecondaryMenu() {
		slidingMenu.showSecondaryMenu();
	}
}
