/*
 * Asks the server to remove the bookmark for the shop given at construction, then drops it from
 * the local shop bookmark store and tells a weakly held listener. It follows the same success rule
 * as the deal version: the reply must carry a "shopId" key.
 */
package com.valvilor.android.edeally.servercom;

import android.content.Context;

import com.valvilor.android.edeally.R;
import com.valvilor.android.edeally.model.ShopBookmarksManager;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteShopFromBookmarksTask extends ContextualTask<Long, Integer, JSONObject> {

	private WeakReference<HandleDeleteShopFromBookmarks> handler;
	private long shopId;
	
	public DeleteShopFromBookmarksTask(Context context, HandleDeleteShopFromBookmarks handler, long shopId ) {
		super(context);
		
		this.handler = new WeakReference<HandleDeleteShopFromBookmarks>(handler);
		this.shopId = shopId;
	}
	
	@Override
	protected JSONObject doInBackground(Long... params) {
		// The Long execute arguments are ignored; the request uses the constructor's shop id.
		return HttpHelper.getInstance(context).deleteShopFromBookmarks(shopId);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		if (handler.get() != null) {
			
			try {
				if (result != null && result.has("shopId")) {
				
					// This local shadows the field, so the shop removed locally is the id the
					// server returned, which need not match the one sent.
					long shopId = result.getLong("shopId");
					
					ShopBookmarksManager.getInstance(context).deleteShopFromBookmarks(shopId);
							
					handler.get().onDeleteShopFromBookmarksSucceed();
					return;
					
				}
				
				else if (result != null && result.has("error")) {
					handler.get().onDeleteShopFromBookmarksFailed(result.getString("error"));
					return;
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Also covers a null reply, a reply with neither key, and JSON read failures.
			handler.get().onDeleteShopFromBookmarksFailed(context.getString(R.string.APPLICATION_ERROR));
		}
	}
	
}
