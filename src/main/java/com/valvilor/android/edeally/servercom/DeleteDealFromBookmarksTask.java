/*
 * Asks the server to remove a deal bookmark, then mirrors the removal locally and informs a weakly
 * held listener. Success is judged by the reply echoing a "dealId" key, not merely by the absence
 * of an error.
 */
package com.valvilor.android.edeally.servercom;

import android.content.Context;

import com.valvilor.android.edeally.R;
import com.valvilor.android.edeally.model.DealBookmarksManager;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteDealFromBookmarksTask extends ContextualTask<Long, Integer, JSONObject> {

	private WeakReference<HandleDeleteDealFromBookmarks> handler;
	
	public DeleteDealFromBookmarksTask(Context context, HandleDeleteDealFromBookmarks handler) {
		super(context);
		
		this.handler = new WeakReference<HandleDeleteDealFromBookmarks>(handler);
	}
	
	@Override
	protected JSONObject doInBackground(Long... params) {
		long dealId = params[0];
		
		return HttpHelper.getInstance(context).deleteDealFromBookmarks(dealId);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		if (handler.get() != null) {
			
			try {
				// The id removed locally is the one the server echoes back, not the execute
				// argument; a reply holding both keys counts as success.
				if (result != null && result.has("dealId")) {
					
					long dealId = result.getLong("dealId");
					
					DealBookmarksManager.getInstance(context).deleteDealFromBookmarks(dealId);
					
					handler.get().onDeleteDealFromBookmarksSucceed();
					return;
					
				}
				
				else if (result != null && result.has("error")) {
					handler.get().onDeleteDealFromBookmarksFailed(result.getString("error"));
					return;
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Reached for a null reply, a reply with neither "dealId" nor "error", or a
			// JSONException while reading either one.
			handler.get().onDeleteDealFromBookmarksFailed(context.getString(R.string.APPLICATION_ERROR));
		}
	}

	
}
