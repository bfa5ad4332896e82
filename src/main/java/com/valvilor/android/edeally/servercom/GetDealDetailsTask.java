/*
 * Loads one deal's details from the server, caches them, and brings the local bookmark state in
 * line with the server's flag. When the reply cannot be parsed into a deal, it falls back to the
 * cached copy under the same id. The listener gets that deal, or an error if neither source yields
 * one.
 */
package com.valvilor.android.edeally.servercom;

import android.content.Context;

import com.valvilor.android.edeally.R;
import com.valvilor.android.edeally.model.Deal;
import com.valvilor.android.edeally.model.DealBookmarksManager;
import com.valvilor.android.edeally.model.DealDAO;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDealDetailsTask extends ContextualTask<Void, Integer, JSONObject> {

	private WeakReference<HandleGetDealDetails> handler;
	private long dealId;
	
	public GetDealDetailsTask(Context context, HandleGetDealDetails handler, long dealId) {
		super(context);
		
		this.handler = new WeakReference<HandleGetDealDetails>(handler);
		this.dealId = dealId;
	}
	
	@Override
	protected JSONObject doInBackground(Void... params) {
		return HttpHelper.getInstance(context).getDealDetails(dealId);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		if (handler.get() != null) {
			
			if (result != null) {
				
				try {
					
					// If parsing gives null, the deal is looked up in the local cache by the id
					// from the constructor; only a freshly parsed deal is written to the cache.
					Deal deal = Deal.fromJson(result);
					
					if (deal == null) {
						deal = DealDAO.getInstance(context).getDeal(dealId);
					}
					else {
						DealDAO.getInstance(context).addDeal(deal);
					}
					
					// A reply without "is_bookmark" (an error, with a cached deal) leaves the
					// bookmark as it is.
					if (deal != null) {
						
						// we change the isBookmarked state according to the server
						int bookmarkValue = result.optInt("is_bookmark", -1);
						
						// A value of 1 bookmarks the deal. A value of 0 removes the bookmark, but
						// only when one exists. Any other value, including the -1 default for a
						// missing key, changes nothing.
						if (bookmarkValue == 1) {
							DealBookmarksManager.getInstance(context).addDealToBookmarks(deal);
						}
						else if (bookmarkValue == 0 && DealBookmarksManager.getInstance(context).isDealBookmarked(deal.getId())) {
							DealBookmarksManager.getInstance(context).deleteDealFromBookmarks(deal.getId());
						}

						// An error reply can still land here with a cached deal, so this callback
						// does not prove the server answered.
						handler.get().onGetDealDetailsSucceed(deal);
						return;
					}
					else if (result.has("error")) {
						// Only reached when no deal came from either the reply or the cache.
						handler.get().onGetDealDetailsFailed(result.getString("error"));
						return;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			// Covers a null reply, no deal with no "error" key, and JSON read failures.
			handler.get().onGetDealDetailsFailed(context.getString(R.string.APPLICATION_ERROR));
		}
	}
	
}
