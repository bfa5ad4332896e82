/*
 * Keeps per-user shop bookmarks as uid/sid rows in the shopbookmarks table. Adding, removing and
 * checking a bookmark use SessionManager's current user, while clearShopBookmarks and
 * getShopBookmarks take the user id as an argument. getShopBookmarks returns Shop objects by
 * looking up each sid through ShopDAO.
 */
package com.valvilor.android.edeally.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.valvilor.android.edeally.user.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class ShopBookmarksManager extends DAOBase {
    private static ShopBookmarksManager instance = null;

    private ShopBookmarksManager(Context context) {
        super(context);
    }

    public static ShopBookmarksManager getInstance(Context context) {

        if(instance == null) {
            instance = new ShopBookmarksManager(context);
        }
        instance.open();
        return instance;

    }

    /**
     * replace avoids a failed insert when the pair conflicts with a unique constraint on the
     * table, replacing the existing row instead.
     */
    public void addShopToBookmarks(long shopId) {
        ContentValues values = getShopBookmarksValues(shopId);
        db.replace("shopbookmarks", null, values);
    }

    public void deleteShopFromBookmarks(long shopId) {
        db.delete("shopbookmarks", "uid = ? AND sid = ?", new String[]{""+ SessionManager.getInstance(context).getCurrentUser().getId(), ""+shopId});
    }

    public void clearShopBookmarks(long userId) {
        db.delete("shopbookmarks", "uid = ?", new String[]{""+userId});
    }

    /**
     * Each sid costs one ShopDAO.getShop call, and whatever it returns is added as is, in row
     * order.
     */
    public List<Shop> getShopBookmarks(long userId) {
        String sql = "SELECT sid FROM shopbookmarks WHERE uid = ?;";
        List<Shop> shops = new ArrayList<>();

        Cursor c = db.rawQuery(sql, new String[]{""+userId});

        while(c.moveToNext()) {
            shops.add(ShopDAO.getInstance(context).getShop(c.getLong(0)));
        }
        c.close();

        return shops;
    }


    public ContentValues getShopBookmarksValues(long shopId) {
        long userId =  SessionManager.getInstance(context).getCurrentUser().getId();
        ContentValues values = new ContentValues();
        values.put("uid", userId);
        values.put("sid", shopId);
        return  values;
    }

    /**
     * True when a row exists for this shop and the current user.
     */
    public boolean isShopBookmarked(long shopId) {
        long userId =  SessionManager.getInstance(context).getCurrentUser().getId();
        String sql = "SELECT sid FROM shopbookmarks WHERE sid = ?  AND uid = ?;";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(shopId), String.valueOf(userId)});
        boolean ret = c.moveToNext();
        c.close();
        return ret;
    }

}
