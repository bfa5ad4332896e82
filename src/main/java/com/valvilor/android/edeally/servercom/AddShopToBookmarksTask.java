/*
 * Asks the server to bookmark the shop given at construction, off the UI thread. Only after the
 * server accepts does it record the bookmark in the local shop bookmark store, and then it tells
 * the weakly held listener. Error replies pass the server's message on; anything unreadable gets
 * the generic error.
 */
package com.valvilor.android.edeally.servercom;

import android.content.Context;

import com.valvilor.android.edeally.R;
import com.valvilor.android.edeally.model.ShopBookmarksManager;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AddShopToBookmarksTask extends ContextualTask<String, Integer, JSONObject> {

	private WeakReference<HandleAddShopToBookmarks> handler;
	private long shopId;
	
	public AddShopToBookmarksTask(Context context, HandleAddShopToBookmarks handler, long shopId) {
		super(context);
		
		this.handler = new WeakReference<HandleAddShopToBookmarks>(handler);
		this.shopId = shopId;
	}
	
	@Override
	protected JSONObject doInBackground(String... params) {
		// The execute arguments are ignored; the shop id always comes from the constructor.
		return HttpHelper.getInstance(context).addShopToBookmarks(shopId);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		if (handler.get() != null) {
			if (result != null) {
			
				try {
					if (!result.has("error")) {
						// The local store is changed before the listener is called, so the
						// listener already sees the shop as bookmarked.
						ShopBookmarksManager.getInstance(context).addShopToBookmarks(shopId);
						handler.get().onAddShopToBookmarksSucceed();
						return;
					}
					else {
						handler.get().onAddShopToBookmarksFailed(result.getString("error"));
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		
			}
			
			handler.get().onAddShopToBookmarksFailed(context.getString(R.string.APPLICATION_ERROR));
		}
	}
	
}
