/*
 * Deal list for the home screen. It reuses DealListFragment's behaviour but uses an adapter that
 * gives each row a gray radial gradient background.
 */
package com.valvilor.android.edeally;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.valvilor.android.edeally.model.Deal;
import com.valvilor.android.edeally.servercom.HandleGetDeals;
import com.valvilor.android.edeally.widget.OnOverScrollListener;

import java.util.ArrayList;
import java.util.List;

public class HomeDealListFragment extends DealListFragment implements HandleGetDeals, AdapterView.OnItemClickListener,
		OnOverScrollListener {
	// Constants
	public static final String TAG = "HOME_DEAL_LIST_FRAGMENT";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A new adapter with an empty list is created each time the fragment attaches, replacing
		// the base fragment's adapter.
		dealListAdapter = new HomeDealAdapter(getActivity(), new ArrayList<Deal>());
	}

	class HomeDealAdapter extends DealListAdapter {
		public HomeDealAdapter(Context ctx, List<Deal> deals) {
			super(ctx, deals);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base adapter builds or recycles the row, and only the background of its
			// deal_list_item container is changed.
			View view = super.getView(position, convertView, parent);

			View container = view.findViewById(R.id.deal_list_item);
			container.setBackgroundDrawable(HomeDealListFragment.this.getResources().getDrawable(R.drawable.gray_radial_gradient));

			return view;
		}
	}
}
