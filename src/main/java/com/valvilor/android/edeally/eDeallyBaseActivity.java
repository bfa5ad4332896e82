/*
 * Sets up a two-sided sliding menu, with a left menu list and a right notification list, loads
 * notifications from the server and fills the right list when the task reports back.
 * setupFragments fills a cache of content fragments indexed by LEFT_MENU_FRAGMENTS ordinal,
 * reusing any the fragment manager already holds by tag. displayFragment swaps the cached one into
 * the container and records it as current. The back key pops that back stack or sends the task to
 * the background. signOut runs a sign-out task, and either outcome finishes the activity; a
 * running task is cancelled before it is replaced and on destroy.
 */
package com.valvilor.android.edeally;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.valvilor.android.edeally.LeftMenuListFragment.LEFT_MENU_FRAGMENTS;
import com.valvilor.android.edeally.servercom.GetNotificationsTask;
import com.valvilor.android.edeally.servercom.HandleGetNotifications;
import com.valvilor.android.edeally.servercom.HandleSignOut;
import com.valvilor.android.edeally.servercom.SignOutTask;
import com.valvilor.android.edeally.user.SessionManager;
import com.valvilor.android.edeally.widget.MagicTextView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class eDeallyBaseActivity extends SlidingFragmentActivity implements HandleLeftMenu, HandleSignOut, HandleGetNotifications
{
	public static final String DISPLAYED_FRAGMENT = "fragmentName";
	
	public static final String TAG = "EDEALLY_BASE_ACTIVITY";
	
	protected ImageView titleBarImage = null;
	protected MagicTextView titleBarText = null;
	
	protected ListFragment leftMenuListFragment;
	protected RightMenuListFragment rightMenuListFragment;
	protected LEFT_MENU_FRAGMENTS currentFragment;
	/**
	 * Indexed by LEFT_MENU_FRAGMENTS ordinal and filled by setupFragments, which must run before
	 * displayFragment reads it.
	 */
	private Fragment[] fragments;
	
	// Task
	private GetNotificationsTask getNotificationsTask = null;
	private SignOutTask signOutTask = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Force theme
		setTheme(R.style.Theme_Sherlock_NoActionBar);
		
		// setTheme is called before super.onCreate so the theme is in place before the activity
		// builds its views.
		super.onCreate(savedInstanceState);
		
		// Set content of base activity to left side menu
		setBehindContentView(R.layout.left_slide_menu_frame);
		
		// The right fragment is created here but committed in a second transaction, only after
		// setSecondaryMenu has installed the right-hand menu layout.
		rightMenuListFragment = new RightMenuListFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
	    leftMenuListFragment = new LeftMenuListFragment();
		transaction.replace(R.id.menu_frame, leftMenuListFragment);
		transaction.commit();
	    
	    // Setup sliding menu
	    SlidingMenu menu = getSlidingMenu();
	    menu.setSecondaryMenu(R.layout.right_slide_menu_frame);
        menu.setMode(SlidingMenu.LEFT_RIGHT);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setShadowWidth(15);
        menu.setShadowDrawable(R.drawable.leftmenu_rightgradient);
        menu.setSecondaryShadowDrawable(R.drawable.rightmenu_leftgradient);
	    
        // Set notification menu
		transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.right_menu_frame, rightMenuListFragment);
		transaction.commit();
		
		// Repeat background
		ImageView leftBackgroundImageView = (ImageView)findViewById(R.id.left_menu_background);
		ImageView rightBackgroundImageView = (ImageView)findViewById(R.id.right_menu_background);
		// One bitmap, tiled vertically, is set on both the left and right background views.
		BitmapDrawable backgroundImage = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.leftmenu_background_base));
		backgroundImage.setTileModeY(Shader.TileMode.REPEAT);
		leftBackgroundImageView.setImageDrawable(backgroundImage);
		rightBackgroundImageView.setImageDrawable(backgroundImage);
		
		if(getNotificationsTask != null)
			getNotificationsTask.cancel(true);
		// This activity is passed as both arguments, and the results come back through
		// onGetNotificationsSucceed or onGetNotificationsFailed.
		getNotificationsTask = new GetNotificationsTask(this, this);
		getNotificationsTask.execute();
		
		// Runs last in onCreate; until it has run, fragments is null and displayFragment cannot be
		// used.
		setupFragments();
	}
	
	public void onLeftMenuButtonClicked(View v)
	{
		getSlidingMenu().toggle();
	}
	
	public void onRightMenuButtonClicked(View v)
	{
		// Toggles the right menu: if it is already visible the content is shown again, otherwise
		// the menu is opened.
		if(getSlidingMenu().getSecondaryMenu().isShown())
			showContent();
		else
			showSecondaryMenu();
	}
	
	/** The tags setupFragments looks the fragments up by, in LEFT_MENU_FRAGMENTS order. */
	private static final String[] FRAGMENT_TAGS = { HomeDealListFragment.TAG, DealListBookmarkFragment.TAG,
			ShopListBookmarkFragment.TAG, GameListFragment.TAG };

	/**
	 * Each tag is looked up first so that fragments the fragment manager still holds, for example
	 * after the activity is recreated, are reused rather than duplicated. A new instance is
	 * created only when the lookup returns null. Slots for other enum values stay null.
	 */
	public void setupFragments()
	{
		fragments = new Fragment[LEFT_MENU_FRAGMENTS.values().length];
		FragmentManager fm = getSupportFragmentManager();
		
		for(int i=0; i<fragments.length; ++i)
			fragments[i] = null;
	
		// Main fragment
		fragments[LEFT_MENU_FRAGMENTS.DEALS.ordinal()] = fm.findFragmentByTag(HomeDealListFragment.TAG);
		if(fragments[LEFT_MENU_FRAGMENTS.DEALS.ordinal()] == null)
			fragments[LEFT_MENU_FRAGMENTS.DEALS.ordinal()] = new HomeDealListFragment();
		
		// Deal bookmark fragment
		fragments[LEFT_MENU_FRAGMENTS.DEAL_BOOKMARKS.ordinal()] = fm.findFragmentByTag(DealListBookmarkFragment.TAG);
		if(fragments[LEFT_MENU_FRAGMENTS.DEAL_BOOKMARKS.ordinal()] == null)
			fragments[LEFT_MENU_FRAGMENTS.DEAL_BOOKMARKS.ordinal()] = new DealListBookmarkFragment();
		
		// Booked shop fragment
		fragments[LEFT_MENU_FRAGMENTS.SHOP_BOOKMARKS.ordinal()] = fm.findFragmentByTag(ShopListBookmarkFragment.TAG);
		if(fragments[LEFT_MENU_FRAGMENTS.SHOP_BOOKMARKS.ordinal()] == null)
			fragments[LEFT_MENU_FRAGMENTS.SHOP_BOOKMARKS.ordinal()] = new ShopListBookmarkFragment();
		
		fragments[LEFT_MENU_FRAGMENTS.GAMES.ordinal()] = fm.findFragmentByTag(GameListFragment.TAG);
		if(fragments[LEFT_MENU_FRAGMENTS.GAMES.ordinal()] == null)
			fragments[LEFT_MENU_FRAGMENTS.GAMES.ordinal()] = new GameListFragment();
	}
	
	@Override
	public void displayFragment(LEFT_MENU_FRAGMENTS fragment)
	{
		switch(fragment)
		{
			case DEALS:
			case SHOP_BOOKMARKS:
			case GAMES:
			case DEAL_BOOKMARKS:
				// A slot is null only for enum values that setupFragments does not fill; such a
				// call does nothing.
				if(fragments[fragment.ordinal()] != null)
				{
					// The fragment is added under its FRAGMENT_TAGS tag so that setupFragments can
					// find it again. Each call pushes one back stack entry, which onKeyDown
					// counts.
					getSupportFragmentManager()
		    			.beginTransaction()
		    			.replace(R.id.container, fragments[fragment.ordinal()], FRAGMENT_TAGS[fragment.ordinal()])
		    			.addToBackStack("tag")
		    			.commit();
					currentFragment = fragment;
					
					Intent intent = getIntent();
					// If the activity was started with the push action, the notification
					// menu is opened and its list fetched again instead of the content being
					// shown. This happens once: the action is then cleared.
					if(intent != null && intent.getAction() != null && intent.getAction().equals(GcmIntentService.PUSH_INTENT_ACTION))
					{
						intent.setAction(null);
						// Pull right menu
						showSecondaryMenu();
						
						if(getNotificationsTask != null)
							getNotificationsTask.cancel(true);
						getNotificationsTask = new GetNotificationsTask(this, this);
						getNotificationsTask.execute();
					}
					else
						showContent();
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if(getNotificationsTask != null)
			getNotificationsTask.cancel(true);
		
		if(signOutTask != null)
			signOutTask.cancel(true);
	}
	
	/**
	 * Results are dropped if the right fragment is not attached. Otherwise its list is cleared
	 * first, so a repeated fetch replaces the entries rather than appending to them.
	 */
	@Override
	public void onGetNotificationsSucceed(ArrayList<JSONObject> notifications)
	{
		// Set data
		if(rightMenuListFragment  != null && rightMenuListFragment.isAdded())
		{
			rightMenuListFragment.clearNews();
			
			for(int i=0; i<notifications.size(); ++i)
			{
				try
				{
					String[] arrayDate = notifications.get(i).getString("creation_date").split("-");
					// Reorders a "YYYY-MM-DD" creation date into "DD/MM/YYYY".
					String euDate = arrayDate[2] + "/" + arrayDate[1] + "/" + arrayDate[0];
					
					// All fields are read before addNews runs, so a notification missing any field
					// throws, is logged and adds nothing, and the loop goes on with the next one.
					rightMenuListFragment.addNews(notifications.get(i).getLong("id"),
							euDate, 
							notifications.get(i).getString("message"),
							notifications.get(i).getString("data_type"),
							notifications.get(i).getLong("data_id"));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onGetNotificationsFailed(String error)
	{
		Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			SlidingMenu menu = getSlidingMenu();
			// When either menu is showing, the key falls through to the default handling below.
			if(!menu.isMenuShowing())
			{
				// With fewer than two entries, for example only the first displayed fragment, the
				// task is sent to the background rather than emptying the container. After DEALS
				// then GAMES the count is 2, so back pops to DEALS.
				if(getSupportFragmentManager().getBackStackEntryCount() < 2)
				{
					moveTaskToBack(true);
					return true;
				}
				else
				{
					getSupportFragmentManager().popBackStack();
					return false;
				}
			}
		}
		
		Log.d("EDEA", "final return");
	    return super.onKeyDown(keyCode, event);
	}
	
	public void signOut()
	{
		if(signOutTask != null)
			signOutTask.cancel(true);
		signOutTask = new SignOutTask(this, this);
		// Sends the session's stored auth token. The result arrives through onSignOutSucceed or
		// onSignOutFailed, and both finish the activity.
		signOutTask.execute(SessionManager.getInstance(this).getAuthToken());
	}
	
	@Override
	public void onSignOutSucceed()
	{
		Log.d(TAG, "sign out succeed");
		finish();
	}

	@Override
	public void onSignOutFailed(String error)
	{
		Log.d(TAG, "sign out failed : " + error);
		finish();
	}
}
