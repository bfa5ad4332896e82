/*
 * Shows the left menu as a plain text list. A tap asks the hosting activity to display the screen
 * matching the tapped row, so the rows of ENTRIES and the constants of the enum must stay in the
 * same order.
 */
package com.valvilor.android.edeally;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The left menu: one entry per screen of the home activity, in LEFT_MENU_FRAGMENTS order.
 */
public class LeftMenuListFragment extends ListFragment {

	/**
	 * Each constant's ordinal is the row position it answers to, so reordering or adding constants
	 * needs the same change in ENTRIES.
	 */
	public enum LEFT_MENU_FRAGMENTS { DEALS, DEAL_BOOKMARKS, SHOP_BOOKMARKS, GAMES }

	private static final String[] ENTRIES = { "Bons plans", "Portefeuille", "Commerces favoris", "Jeux" };

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, ENTRIES));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The hosting activity must implement HandleLeftMenu, or the cast below throws; a tap on
		// row 1 maps through values()[1] to DEAL_BOOKMARKS.
		super.onListItemClick(l, v, position, id);
		((HandleLeftMenu) getActivity()).displayFragment(LEFT_MENU_FRAGMENTS.values()[position]);
	}
}
