package com.valvilor.android.edeally.servercom;

import android.content.Context;

import com.valvilor.android.edeally.R;
import com.valvilor.android.edeally.model.Shop;
import com.valvilor.android.edeally.model.ShopBookmarksManager;
import com.valvilor.android.edeally.model.ShopDAO;
import com.valvilor.android.edeally.model.SignDAO;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches shops, optionally filtered by a query. Each shop and its sign are saved locally and its
 * bookmark synced.
 */
public class GetShopsTask extends ContextualTask<String, Integer, JSONObject> {

	private String query = null;
	
	private WeakReference<HandleGetShops> handler;
	
	public GetShopsTask(Context context, HandleGetShops handler) {
		super(context);
		
		this.handler = new WeakReference<HandleGetShops>(handler);
	}
	
	public GetShopsTask(Context context, HandleGetShops handler, String query) {
		super(context);
		
		this.handler = new WeakReference<HandleGetShops>(handler);
		this.query = query;
	}
	
	@Override
	protected JSONObject doInBackground(String... params) {
		return HttpHelper.getInstance(context).getShops(query);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {

		// A null reply (no network, say) gets the generic error below.
		if (handler.get() != null) {

			try {
				if (result != null && result.has("results")) {
					JSONArray shopArray = result.getJSONArray("results");
					
					List<Shop> shops = new ArrayList<Shop>();
					
					for (int i = 0 ; i < shopArray.length() ; i++) {
						JSONObject object = shopArray.getJSONObject(i);
						
						Shop shop = Shop.fromJson(object);
						
						if (shop != null) {
							
							// we change the isBookmarked state according to the server
							int bookmarkState = object.getInt("is_bookmark");
							
							// A value of 1 bookmarks the shop. Any other value clears an existing
							// local bookmark.
							if (bookmarkState == 1) {
								ShopBookmarksManager.getInstance(context).addShopToBookmarks(shop.getId());
							}
							else if (ShopBookmarksManager.getInstance(context).isShopBookmarked(shop.getId())) {
								ShopBookmarksManager.getInstance(context).deleteShopFromBookmarks(shop.getId());
							}
							
							shops.add(shop);
							
							// we save the shop locally
							ShopDAO.getInstance(context).addShop(shop);
							SignDAO.getInstance(context).addSign(shop.getSign());
							
						}
					}
					
					// the list is sent even if the server returned no shops
					if (shops.size() > 0 || shopArray.length() == 0) {
						// When the array had entries but all were rejected, this is skipped and
						// the generic error is sent.
						handler.get().onGetShopsSucceed(shops);	
						return;
					}
				}
				else if (result != null && result.has("error")) {
					handler.get().onGetShopsFailed(result.getString("error"));
					return;
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Also reached for no reply, a reply with neither "results" nor "error", or for a JSONException
			// on any entry.
			handler.get().onGetShopsFailed(context.getString(R.string.APPLICATION_ERROR));
		}
		
	}

}
