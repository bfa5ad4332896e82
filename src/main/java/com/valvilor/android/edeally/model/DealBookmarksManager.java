/*
 * Stores and reads the deal bookmarks of users in the dealbookmarks table, one row per user and
 * deal id. Adding and deleting act for the user currently held by SessionManager, while listing
 * and clearing take an explicit user id. Listing loads each bookmarked deal through DealDAO, so it
 * depends on the deals table holding those ids. A single shared instance is reused, and
 * getInstance reopens it on every call.
 */
package com.valvilor.android.edeally.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.valvilor.android.edeally.user.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class DealBookmarksManager extends DAOBase {

	private static DealBookmarksManager instance = null;
	
	private DealBookmarksManager(Context context) {
		super(context);
	}

	/**
	 * The instance keeps the context from the first call, and open() runs on every call, not only
	 * on creation.
	 */
	public static DealBookmarksManager getInstance(Context context){
		if (instance == null){
			instance = new DealBookmarksManager(context);
		}
		instance.open();
		return instance;
	}
	
	/**
	 * replace relies on the (uid, did) primary key, so bookmarking the same deal twice leaves one
	 * row.
	 */
	public void addDealToBookmarks(Deal deal) {
		ContentValues values = getDealBookmarksValues(deal);
		db.replace(APDBHelper.DEAL_BOOKMARKS_TABLE, null, values);
	}

	/**
	 * Requires a logged-in user: if getCurrentUser() returns null, this throws
	 * NullPointerException.
	 */
	public void deleteDealFromBookmarks(long dealId) {
		db.delete(APDBHelper.DEAL_BOOKMARKS_TABLE, APDBHelper.USER_ID_COLUMN + " = ? AND " + APDBHelper.DEAL_ID_COLUMN + " = ?",
				new String[] {"" + SessionManager.getInstance(context).getCurrentUser().getId(), "" + dealId});
	}
	
	public void clearDealBookmarks(long userId) {
		db.delete(APDBHelper.DEAL_BOOKMARKS_TABLE, APDBHelper.USER_ID_COLUMN + " = ?",
				new String[] {"" + userId});
	}
	
	/**
	 * Does one DealDAO lookup per bookmarked id, in the order the cursor returns the rows.
	 */
	public List<Deal> getDealBookmarks(long userId) {
		String sql = "SELECT " + APDBHelper.DEAL_ID_COLUMN + " FROM " + APDBHelper.DEAL_BOOKMARKS_TABLE + " WHERE " +
				APDBHelper.USER_ID_COLUMN + " = ?" + ";";
		List<Deal> result = new ArrayList<Deal>();
		Cursor c = db.rawQuery(sql, new String[] {"" + userId});
		while (c.moveToNext()) {
			result.add(DealDAO.getInstance(context).getDeal(c.getLong(0)));
		}
		c.close();
		return result;
	}
	
	public ContentValues getDealBookmarksValues(Deal deal) {
		long userId = SessionManager.getInstance(context).getCurrentUser().getId();
		ContentValues values = new ContentValues();
		values.put(APDBHelper.USER_ID_COLUMN, 	userId);
		values.put(APDBHelper.DEAL_ID_COLUMN, 	deal.getId());
		return values;
	}
	
	/**
	 * Returns false when nobody is logged in, instead of failing like the add and delete paths.
	 */
	public boolean isDealBookmarked(long dealId) {
		boolean result = false;
		
		if (SessionManager.getInstance(context).getCurrentUser() != null) {
			long userId = SessionManager.getInstance(context).getCurrentUser().getId();
			String sql = "SELECT " + APDBHelper.DEAL_ID_COLUMN + " FROM " + APDBHelper.DEAL_BOOKMARKS_TABLE + " WHERE " + APDBHelper.DEAL_ID_COLUMN + " = ? " + " AND " + APDBHelper.USER_ID_COLUMN + " = ?" + ";";
			Cursor c = db.rawQuery(sql, new String[] {String.valueOf(dealId), String.valueOf(userId)});
			result = c.moveToNext();
			c.close();
		}
		
		return result;
	}
	
}
