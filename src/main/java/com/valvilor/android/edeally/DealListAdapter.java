/*
 * Turns a list of deals into DealView rows and grows that list from server replies received
 * through the HandleGetDeals callbacks. Each reply is appended to a copy of the current list.
 * allDealsLoaded and lastUpdate record whether the last reply added anything and when it came. The
 * category, general filter and userId fields are only stored through their setters.
 */
package com.valvilor.android.edeally;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.valvilor.android.edeally.model.Deal;
import com.valvilor.android.edeally.servercom.HandleGetDeals;
import com.valvilor.android.edeally.util.MemoryTools;
import com.valvilor.android.edeally.view.DealView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DealListAdapter extends BaseAdapter implements HandleGetDeals, LocationListener{
	public static final String TAG = "DEAL_LIST_ADAPTER";
	private Context context;
	private List<Deal> deals;
	/**
	 * Becomes true after a reply that added no deals, and false again after one that did.
	 */
	private boolean allDealsLoaded = false;
	private Date lastUpdate = null;
	// Filters
	private int categoryId = 0;
	private String generalFilter = "best";
	private long userId = -1;
	// UI
	private int textLayoutPaddingTop = 0;
	
	public DealListAdapter(Context mContext, List<Deal> deals){
		super();
		context = mContext;
		this.deals = deals;
	}
	
	/**
	 * Only swaps the reference; the list view refreshes after notifyDataSetChanged, which
	 * onGetDealsSucceed calls after this.
	 */
	public void setDeals(List<Deal> deals){
		this.deals = deals;
	}
	
	public List<Deal> getDeals(){
		return deals;
	}
	
	@Override
	public int getCount() {
		return deals.size();
	}
	
	@Override
	public Deal getItem(int position) {
		return deals.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Uses the deal's own id, so an item keeps the same id whatever its position.
		return deals.get(position).getId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MemoryTools.logHeap("get view dealLiseAdapater");
		
		// A recycled row is reused and only gets new deal data; a new DealView is created only
		// when none is passed in.
		View v = convertView;
		if (v == null) {
			v = new DealView(context);
		}
		Deal deal = this.getItem(position);
		
		((DealView)v).setDealInformations(deal);
		
		return v;
	}

	/**
	 * Appends the new page to a copy of the current list. For example, 20 current deals plus 10
	 * new makes 30, which is more than 20, so the list is replaced and redrawn. An empty page
	 * leaves the size at 20 and sets allDealsLoaded instead.
	 */
	public void onGetDealsSucceed(List<Deal> newDeals) {
		Log.d(TAG, "get deals succeed");
		// When the adapter belongs to HomeActivity, its progress dialog is closed as soon as any
		// successful reply arrives.
		if(context instanceof HomeActivity){
			HomeActivity home = (HomeActivity)context;
			home.progress.dismiss();
		}
		List<Deal> freshList = new ArrayList<Deal>();
		freshList.addAll(deals);
		freshList.addAll(newDeals);
		if(freshList.size() > deals.size()){ // There are more deals available
			Log.d(TAG, "New deals detected");
			allDealsLoaded = false;
			setDeals(freshList);
			notifyDataSetChanged();
		}
		else{
			Log.d(TAG, "All deals already loaded");
			allDealsLoaded = true;
		}
		lastUpdate = new Date();
	}
	
	@Override
	public void onGetDealsFailed(String error) {
		Log.d(TAG, "get deals failed : "+error);
		Toast toast = Toast.makeText(context, error, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	public void setCategoryFilter(int category){
		this.categoryId = category;
	}
	
	public void setGeneralFilter(String filter){
		generalFilter = filter;
	}
	
	public void setUserId(long id){
		this.userId = id;
	}
	public void onLocationChanged(Location location) {
	}
	public void onProviderDisabled(String provider) {
	}
	public void onProviderEnabled(String provider) {
	}
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
}
