/*
 * Loads one shop's current deals from the server and shows them as a stack of tappable rows in a
 * LinearLayout. onAttach calls refresh, which does nothing while shopId is still -1, so setShopId
 * must come before attachment or refresh must be called again afterwards. refresh builds the
 * query, cancels any earlier GetDealsTask and starts a new one. onGetDealsSucceed then fills the
 * adapter and rebuilds every row from it, each row opening DealDetailActivity for its deal.
 */
package com.valvilor.android.edeally;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valvilor.android.edeally.model.Deal;
import com.valvilor.android.edeally.servercom.GetDealsTask;
import com.valvilor.android.edeally.servercom.HandleGetDeals;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a fragment listing the current deals of a shop.
 */
public class ShopCurrentDealListFragment extends Fragment implements HandleGetDeals {

	public static final String TAG = "SHOP_CURRENT_DEAL_LIST_FRAGMENT";
    public static final String ARG_SECTION_NUMBER = "section_number";

    private GetDealsTask getDealsTask;
    private LinearLayout dealsLayout;
    private DealListAdapter adapter;

    private long shopId;

    public ShopCurrentDealListFragment() {
        this.shopId = -1;
        getDealsTask = null;
    }
    
    public void setShopId(long shopId) {
    	this.shopId = shopId;
	}
    
    public void refresh() {
    	if (this.shopId != -1) {
    		
            // For shop 42 with a known location this gives
            // id_shop=42&include_all_type=1&user_latitude=48.85&user_longitude=2.35; without a
            // location the two coordinates are left out.
            String params = "id_shop=" + this.shopId + "&include_all_type=1";

            // add current location if available
            Location currentLocation = MLocationManager.getInstance(getActivity()).getLocation();
            if (currentLocation !=null) {
                params += "&user_latitude=" + currentLocation.getLatitude() + "&user_longitude=" + currentLocation.getLongitude();
            }
            
            // Cancels the previous request so only the newest task is tracked and later cancelled
            // in onDetach.
            if (getDealsTask != null) {
            	getDealsTask .cancel(true);
            }

            getDealsTask = new GetDealsTask(getActivity(), this, params);
        	getDealsTask.execute();
		}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

    	View v = inflater.inflate(R.layout.shop_current_deals_list, container, false);

        dealsLayout = (LinearLayout) v.findViewById(R.id.shop_current_deals_layout);

        // onAttach runs before onCreateView and already creates the adapter, so this applies only
        // if it is still null.
        if (adapter == null) {
            adapter = new DealListAdapter(getActivity(), new ArrayList<Deal>());
		}
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A fresh empty adapter on every attach drops deals from an earlier attachment before
        // refresh reloads them.
        adapter = new DealListAdapter(getActivity(), new ArrayList<Deal>());
    	refresh();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (getDealsTask != null) {
        	getDealsTask.cancel(true);
        }
    }

	@Override
	public void onGetDealsSucceed(List<Deal> deals) {
		// Replies that arrive while the fragment is not added to an activity are ignored.
		if (isAdded()) {
	        adapter.setDeals(deals);
	        dealsLayout.removeAllViews();
        	int count = adapter.getCount();
	        for(int i = 0; i < count; i++) {
	        	// Copied to a final local so the click listener can fetch the deal at this index
	        	// when the row is tapped.
	        	final int position = i;
	        	final View v = adapter.getView(position, null, dealsLayout);

	        	v.setOnClickListener(new View.OnClickListener() {

	        		@Override
	        		public void onClick(View clickedView) {

	                    Intent detailsActivity = new Intent(getActivity(), DealDetailActivity.class);
	                    detailsActivity.putExtra("dealId", adapter.getItem(position).getId());
	                    startActivity(detailsActivity);
	        		}

	        	});

	        	dealsLayout.addView(v);
	        }
		}
	}

	@Override
	public void onGetDealsFailed(String exceptionMessage) {
		Log.d(TAG, "get deals failed : " + exceptionMessage);

        Toast.makeText(getActivity(), exceptionMessage, Toast.LENGTH_SHORT).show();
	}

}
