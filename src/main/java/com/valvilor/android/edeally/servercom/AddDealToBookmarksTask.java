/*
 * Asks the server to bookmark one deal on a background thread, then reports the outcome on the UI
 * thread to a listener that is held weakly. If the listener has been collected, nothing is
 * reported. A reply without an "error" key counts as success. A missing reply, or an error value
 * that cannot be read as a string, falls back to the generic application error.
 */
package com.valvilor.android.edeally.servercom;

import android.content.Context;

import com.valvilor.android.edeally.R;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDealToBookmarksTask extends ContextualTask<Long, Integer, JSONObject> {

	private WeakReference<HandleAddDealToBookmarks> handler;
	
	public AddDealToBookmarksTask(Context context, HandleAddDealToBookmarks handler) {
		super(context);
		
		this.handler = new WeakReference<HandleAddDealToBookmarks>(handler);
	}
	
	@Override
	protected JSONObject doInBackground(Long... params) {
		// Only the first execute argument is read, so executing with no arguments throws
		// ArrayIndexOutOfBoundsException.
		long dealId = params[0];
		
		return HttpHelper.getInstance(context).addDealToBookmarks(dealId);
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		if (handler.get() != null) {
			
			if (result != null) {
				
				try {
					if (!result.has("error")) {
						handler.get().onAddDealToBookmarksSucceed();
						return;
					}
					else {
						handler.get().onAddDealToBookmarksFailed(result.getString("error"));
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			handler.get().onAddDealToBookmarksFailed(context.getString(R.string.APPLICATION_ERROR));
		}
	}

	
}
