/*
 * Stores shop categories as scid/name rows in the shopcategory table and reads them back as
 * ShopCategory objects. Writes use replace, so adding a category whose scid conflicts with an
 * existing row under the table's unique constraints overwrites that row. Like the other DAOs here,
 * it is a singleton whose getInstance calls open() on every call.
 */
package com.valvilor.android.edeally.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class ShopCategoryDAO extends DAOBase {
    private static ShopCategoryDAO instance = null;

    public static final String TAG = "SHOP_CATEGORY_DAO";

    private ShopCategoryDAO(Context context) {
        super(context);
    }

    public static ShopCategoryDAO getInstance(Context context) {
        if(instance == null) {
            instance = new ShopCategoryDAO(context);
        }
        instance.open();
        return instance;
    }

    public void addShopCategory(ShopCategory category) {
        ContentValues values = getValues(category);
        db.replace("shopcategory", null, values);
    }

    /**
     * Deletes the row with this scid; when none exists, nothing changes and no error is raised.
     */
    public void deleteShopCategory(long scid) {
        db.delete("shopcategory", "scid = ?", new String[]{String.valueOf(scid)});
    }

    /**
     * Returns null when no row has this scid; the id in the result is the argument, not read back
     * from column 0.
     */
    public ShopCategory getShopCategory(long scid) {
        String sql = "SELECT scid, scname FROM shopcategory WHERE scid = ?;";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(scid)});
        ShopCategory category = null;

        if(c.moveToNext()) {
            String scname = c.getString(1);
            category = new ShopCategory(scid, scname);
        }
        c.close();

        return category;
    }

    /**
     * Returns every category, or an empty list when the table has none.
     */
    public List<ShopCategory> getShopCategories() {
        String sql = "SELECT scid, scname FROM shopcategory;";
        Cursor c = db.rawQuery(sql, new String[]{});

        List<ShopCategory> categories = new ArrayList<ShopCategory>();

        while(c.moveToNext()) {
            long scid = c.getLong(0);
            String scname = c.getString(1);
            ShopCategory category = new ShopCategory(scid, scname);
            categories.add(category);
        }
        c.close();

        return categories;
    }

    /**
     * Maps a category onto the scid and scname columns that addShopCategory writes.
     */
    public ContentValues getValues(ShopCategory category) {
        ContentValues values = new ContentValues();

        values.put("scid", category.getId());
        values.put("scname", category.getName());

        return values;
    }
}
