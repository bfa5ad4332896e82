/*
 * Loads one shop's details for the id passed at execute and the query given at construction. It
 * caches the parsed shop and syncs the local bookmark state with the server's flag. The weakly
 * held listener then gets the shop, or an error message.
 */
package com.valvilor.android.edeally.servercom;

import android.content.Context;

import com.valvilor.android.edeally.R;
import com.valvilor.android.edeally.model.Shop;
import com.valvilor.android.edeally.model.ShopBookmarksManager;
import com.valvilor.android.edeally.model.ShopDAO;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class GetShopDetailsTask extends ContextualTask<Long, Integer, JSONObject>{

	private WeakReference<HandleGetShopDetails> handler;
	/**
	 * The empty default is always replaced by the constructor argument, which may itself be null.
	 */
	private String query = "";
	
	public GetShopDetailsTask(Context context, HandleGetShopDetails handler, String query) {
		super(context);
		
		this.handler = new WeakReference<HandleGetShopDetails>(handler);
		this.query = query;
	}
	
	@Override
	protected JSONObject doInBackground(Long... params) {
		// The shop id comes from the first execute argument, unlike the other detail tasks, which
		// take their id at construction.
		long shopId = params[0];
		
		return HttpHelper.getInstance(context).getShopDetails(shopId, query);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		if (handler.get() != null) {
			

			try {
				if (result != null && !result.has("error")) {
					Shop shop = Shop.fromJson(result);
					// There is no cache fallback: if parsing fails, the listener gets the generic
					// error.
					if (shop != null) {
						ShopDAO.getInstance(context).addShop(shop);
					
						// we change the isBookmarked state according to the server
						int bookmarkState = result.getInt("is_bookmark");

						// The shop is already saved before "is_bookmark" is read, so if getInt
						// throws here, the cache keeps the shop while the listener sees the
						// generic error.
						if (bookmarkState == 1) {
							ShopBookmarksManager.getInstance(context).addShopToBookmarks(shop.getId());
						}
						else if (ShopBookmarksManager.getInstance(context).isShopBookmarked(shop.getId())) {
							ShopBookmarksManager.getInstance(context).deleteShopFromBookmarks(shop.getId());
						}
					
						handler.get().onGetShopDetailsSucceed(shop);
						return;
					}	
				}
				else if (result != null && result.has("error")) {
					handler.get().onGetShopDetailsFailed(result.getString("error"));
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
			// Reached for a null reply, an unparsable shop, or a JSONException.
			handler.get().onGetShopDetailsFailed(context.getString(R.string.APPLICATION_ERROR));
		}
	}
	
}
