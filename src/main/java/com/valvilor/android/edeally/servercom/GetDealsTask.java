/*
 * Fetches a list of deals, optionally filtered by the query given at construction, and saves each
 * parsed deal to the local cache. It also syncs each deal's bookmark state with the server's
 * per-deal flag. The listener receives the cached copies, in server order, or an error message.
 */
package com.valvilor.android.edeally.servercom;

import android.content.Context;

import com.valvilor.android.edeally.R;
import com.valvilor.android.edeally.model.Deal;
import com.valvilor.android.edeally.model.DealBookmarksManager;
import com.valvilor.android.edeally.model.DealDAO;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDealsTask extends ContextualTask<String, Integer, JSONObject> {
	
	private String query = null;
	
	private List<Deal> deals;
	private int dealImageLeftToDownload = -1;
	
	private WeakReference<HandleGetDeals> handler;
	
	public GetDealsTask(Context context, HandleGetDeals handler) {
		super(context);
		
		this.handler = new WeakReference<HandleGetDeals>(handler);
	}
	
	public GetDealsTask(Context context, HandleGetDeals handler, String query) {
		super(context);
		
		this.handler = new WeakReference<HandleGetDeals>(handler);
		this.query = query;
	}
	
	/**
	 * The execute arguments are ignored; the query field, which is null for the two-argument
	 * constructor, is what gets sent.
	 */
	@Override
	protected JSONObject doInBackground(String... params) {
		return HttpHelper.getInstance(context).getDeals(query);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		if (handler.get() != null) {
			
			List<Deal> deals = new ArrayList<Deal>();
			
			if (result != null) {
				
				try {
					
					if (result.has("results")) {
						JSONArray dealArray = result.getJSONArray("results");
						
						for (int i = 0 ; i < dealArray.length() ; i++) {
							JSONObject object = dealArray.getJSONObject(i);
							
							// Entries that Deal.fromJson rejects are skipped without failing the
							// list.
							Deal deal = Deal.fromJson(object);
							
							// For an accepted entry, getInt throws if "is_bookmark" is missing or
							// not numeric. That aborts the whole list and sends the generic error,
							// even for entries already saved.
							if (deal != null) {
								
								// we change the isBookmarked state according to the server
								int bookmarkValue = object.getInt("is_bookmark");
								
								if (bookmarkValue == 1) {
									DealBookmarksManager.getInstance(context).addDealToBookmarks(deal);
								}
								else if (bookmarkValue == 0 && DealBookmarksManager.getInstance(context).isDealBookmarked(deal.getId())) {
									DealBookmarksManager.getInstance(context).deleteDealFromBookmarks(deal.getId());
								}
								
								// we save the deal locally
								DealDAO.getInstance(context).addDeal(deal);
								// The list holds the copy re-read from the cache after saving, not
								// the parsed object.
								deal = DealDAO.getInstance(context).getDeal(deal.getId());
								deals.add(deal);
								
							}
							
						}
						
						// An empty "results" array, or one where every entry was rejected, still
						// succeeds, with an empty list.
						handler.get().onGetDealsSucceed(deals);
						return;
						
					}
					else if (result.has("error")) {
						// Only consulted when "results" is absent; a reply with both keys is
						// treated as results.
						handler.get().onGetDealsFailed(result.getString("error"));
						return;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Reached for a null reply, a reply with neither key, or any JSONException.
			handler.get().onGetDealsFailed(context.getString(R.string.APPLICATION_ERROR));
		}
	}

}
