/*
 * Reads and writes rows of the shops table, turning each row into a Shop with its sign, category,
 * opening hours and distance. The three read methods share one column list, so the cursor indexes
 * 0 to 16 used in each must stay in step with that SELECT. addShop is the single public write
 * path. It checks whether the sid exists, then either updates only the non-empty fields or inserts
 * every column, using -1 and empty-string defaults. Reading a shop also pulls in its category
 * through ShopCategoryDAO, and getShop and getShops load its Sign through SignDAO; writing a shop
 * hands its category to ShopCategoryDAO.
 */
package com.valvilor.android.edeally.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopDAO extends DAOBase{

    private static String TAG = "SHOP_DAO";
    /**
     * Shared by every getInstance call; it is built from the first Context passed, and later calls
     * reuse it without building a new one.
     */
    private static ShopDAO instance = null;

    public ShopDAO(Context pContext) {
        super(pContext);
    }

    /**
     * Returns the one lazily created instance and calls open() on every call, including when the
     * instance already exists.
     */
    public static ShopDAO getInstance(Context pContext) {
        if (instance == null) {
            instance = new ShopDAO(pContext);
        }
        instance.open();
        return instance;
    }



    /**
     * Each returned shop points at the passed Sign object itself rather than a freshly loaded one,
     * and this method never calls SignDAO.getSign, which is what lets getSign fill its shop list
     * here without looping. A null sign yields an empty list, never null.
     */
    public List<Shop> getSignShop(Sign sign) {
        List<Shop> shops = null;
        if(sign == null){
            shops = new ArrayList<>();
        }
        else {
            String sql = "SELECT sid,ssignId,simageUrl,simagePath,sdescription,swebsite,sfacebook,stwitter,saddress,spostalCode,stown,slongitude,slatitude,sopenedhours,scategory,sphone,sdistance FROM shops WHERE ssignId = ?;";
            Cursor c = db.rawQuery(sql, new String[]{String.valueOf(sign.getId())});
            shops = new ArrayList<>();
            while (c.moveToNext()) {
                // Column 1 (ssignId) is not read because every matched row belongs to the sign
                // passed in.
                long sid = c.getLong(0);
                String simageUrl = c.getString(2);
                String simagePath = c.getString(3);
                String sdescription = c.getString(4);
                String swebsite = c.getString(5);
                String sfacebook = c.getString(6);
                String stwitter = c.getString(7);
                String saddress = c.getString(8);
                String spostalCode = c.getString(9);
                String stown = c.getString(10);
                long distance = c.getLong(16);
                float slongitude = c.getFloat(11);
                float slatitude = c.getFloat(12);
                JSONObject openingHours = null;
                // Shops inserted without opening hours store an empty string, which fails to parse
                // here, so openingHours stays null for them.
                try {
                    openingHours = new JSONObject(c.getString(13));
                } catch (JSONException e) {
                    //NOTE: here we could define a custom exception
                }
                ShopCategory category = null;
                // -1 is the value getShopValues stores for a shop without a category, so no lookup
                // is made and category stays null.
                if (c.getLong(14) != -1)
                    category = ShopCategoryDAO.getInstance(context).getShopCategory(c.getLong(14));
                String sphone = c.getString(15);

                Shop sp = new Shop(sid, sign, simageUrl, simagePath, sdescription, swebsite, sfacebook, stwitter, saddress, spostalCode, stown, slongitude, slatitude, openingHours, category, sphone);
                sp.setDistance(distance);
                shops.add(sp);
            }
            c.close();
        }
        return shops;
    }

    /**
     * Returns null when no row has this sid. The sign comes from SignDAO.getSign, which also loads
     * all of that sign's shops, so the returned shop's sign holds a separate Shop object for this
     * same row.
     */
    public Shop getShop(long sid) {
        Shop sp = null;
        String sql = "SELECT sid,ssignId,simageUrl,simagePath,sdescription,swebsite,sfacebook,stwitter,saddress,spostalCode,stown,slongitude,slatitude,sopenedhours,scategory,sphone,sdistance FROM shops WHERE sid = ? LIMIT 1;";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(sid)});
        if (c.moveToNext()) {
            long ssignId = c.getLong(1);
            String simageUrl = c.getString(2);
            String simagePath = c.getString(3);
            String sdescription = c.getString(4);
            String swebsite = c.getString(5);
            String sfacebook = c.getString(6);
            String stwitter = c.getString(7);
            String saddress = c.getString(8);
            String spostalCode = c.getString(9);
            String stown = c.getString(10);
            float slongitude = c.getFloat(11);
            float slatitude = c.getFloat(12);
            long distance = c.getLong(16);

            JSONObject openingHours = null;
            try {
                openingHours = new JSONObject(c.getString(13));
            } catch (JSONException e) {
                //NOTE: here we could define a custom exception
            }
            Sign sign = SignDAO.getInstance(context).getSign(ssignId);
            ShopCategory category = null;
            if (c.getLong(14) != -1)
                category = ShopCategoryDAO.getInstance(context).getShopCategory(c.getLong(14));
            String sphone = c.getString(15);

            c.close();

            sp = new Shop(sid, sign, simageUrl, simagePath, sdescription, swebsite, sfacebook, stwitter, saddress, spostalCode, stown, slongitude, slatitude, openingHours, category, sphone);
            sp.setDistance(distance);
        } else {
            c.close();
        }
        return sp;
    }

    /**
     * Returns an empty list when the table is empty. Each row triggers SignDAO.getSign, which
     * reloads that sign's whole shop list: 3 shops of one sign mean 3 sign queries and 9 more Shop
     * objects built besides the 3 returned.
     */
    public List<Shop> getShops() {
        List<Shop> shops = null;
        String sql = "SELECT sid,ssignId,simageUrl,simagePath,sdescription,swebsite,sfacebook,stwitter,saddress,spostalCode,stown,slongitude,slatitude,sopenedhours,scategory,sphone,sdistance FROM shops;";
        Cursor c = db.rawQuery(sql, new String[]{});
        shops = new ArrayList<>();
        while (c.moveToNext()) {

            long sid = c.getLong(0);
            long ssignId = c.getLong(1);
            String simageUrl = c.getString(2);
            String simagePath = c.getString(3);
            String sdescription = c.getString(4);
            String swebsite = c.getString(5);
            String sfacebook = c.getString(6);
            String stwitter = c.getString(7);
            String saddress = c.getString(8);
            String spostalCode = c.getString(9);
            String stown = c.getString(10);
            float slongitude = c.getFloat(11);
            float slatitude = c.getFloat(12);
            long distance = c.getLong(16);
            JSONObject openingHours = null;
            try {
                openingHours = new JSONObject(c.getString(13));
            } catch (JSONException e) {
                //NOTE: here we could define a custom exception
            }

            Sign sign = SignDAO.getInstance(context).getSign(ssignId);
            ShopCategory category = null;
            if (c.getLong(14) != -1)
                category = ShopCategoryDAO.getInstance(context).getShopCategory(c.getLong(14));
            String sphone = c.getString(15);
            Shop sp = new Shop(sid, sign, simageUrl, simagePath, sdescription, swebsite, sfacebook, stwitter, saddress, spostalCode, stown, slongitude, slatitude, openingHours, category, sphone);
            sp.setDistance(distance);
            shops.add(sp);
        }
        c.close();
        return shops;
    }


    /**
     * Only addShop calls this, after it has found the sid, so only the columns present in
     * getShopUpdateValues are overwritten.
     */
    private void updateShop(Shop sp) {
        if (sp != null) {
            ContentValues values = getShopUpdateValues(sp);
            //Update the shop
            db.update("shops", values, "sid=?", new String[]{"" + sp.getId()});
            //Add his associated shop category
            if(sp.getCategory() != null)
                ShopCategoryDAO.getInstance(context).addShopCategory(sp.getCategory());
        }
    }

    /**
     * Writes a full row from getShopValues, so a missing category or missing opening hours are
     * stored as -1 and as an empty string, the values the read methods test for.
     */
    private void insertShop(Shop sp) {
        if (sp != null) {
            ContentValues values = getShopValues(sp);
            db.insert("shops", null, values);
            //Add his associated shop category
            if(sp.getCategory() != null)
                ShopCategoryDAO.getInstance(context).addShopCategory(sp.getCategory());
        } else
            Log.e(TAG, "Shop is null");
    }

    /**
     * Upserts by sid: an existing row is updated, otherwise a new one is inserted; a null shop
     * does nothing. SignDAO calls this for each shop of a sign it stores.
     */
    public void addShop(Shop sp) {
        if (sp != null) {
            String SQL = "SELECT sid FROM shops WHERE sid = ?;";
            Cursor c = db.rawQuery(SQL, new String[]{"" + sp.getId()});
            if (c.moveToNext()) {
                updateShop(sp);
            } else {
                insertShop(sp);
            }
            c.close();
        }
    }

    //Fields that are empty or not present are left out, so their stored values are kept
    public static ContentValues getShopUpdateValues(Shop sp) {
        ContentValues values = new ContentValues();
        if (sp != null) {
            values.put("sid", sp.getId());
            // sid and ssignId are always written, so an update can move a shop to another sign;
            // getSign() must not be null here, or getId() throws.
            values.put("ssignId", sp.getSign().getId());

            if(!sp.getImageUrl().isEmpty())
                values.put("simageUrl", sp.getImageUrl());
            if(!sp.getImagePath().isEmpty())
                values.put("simagePath", sp.getImagePath());
            if(!sp.getDescription().isEmpty())
                values.put("sdescription", sp.getDescription());
            if(!sp.getWebsite().isEmpty())
                values.put("swebsite", sp.getWebsite());
            if(!sp.getFacebook().isEmpty())
                values.put("sfacebook", sp.getFacebook());
            if(!sp.getTwitter().isEmpty())
                values.put("stwitter", sp.getTwitter());
            if(!sp.getAddress().isEmpty())
                values.put("saddress", sp.getAddress());
            if(!sp.getPostalCode().isEmpty())
                values.put("spostalCode", sp.getPostalCode());
            if(!sp.getTown().isEmpty())
                values.put("stown", sp.getTown());
            if(sp.getOpeningHours() != null)
                values.put("sopenedhours", sp.getOpeningHours().toString());

            // With no category the stored scategory is kept rather than reset to -1.
            if(sp.getCategory() != null)
                values.put("scategory", sp.getCategory().getId());

            if(!sp.getPhone().isEmpty())
                values.put("sphone", sp.getPhone());
            // -1 marks an unknown distance, so a shop with distance 120 writes 120 while one with
            // -1 leaves the stored value untouched.
            if(sp.getDistance() != -1)
                values.put("sdistance", sp.getDistance());
            //Longitude and latitude are always written
            values.put("slongitude", sp.getLongitude());
            values.put("slatitude", sp.getLatitude());

        }
        return values;
    }

    //values are set to null if the field is not present
    public static ContentValues getShopValues(Shop sp) {
        ContentValues values = new ContentValues();
        if (sp != null) {
            values.put("sid", sp.getId());
            values.put("ssignId", sp.getSign().getId());
            values.put("simageUrl", sp.getImageUrl());
            values.put("simagePath", sp.getImagePath());
            values.put("sdescription", sp.getDescription());
            values.put("swebsite", sp.getWebsite());
            values.put("sfacebook", sp.getFacebook());
            values.put("stwitter", sp.getTwitter());
            values.put("saddress", sp.getAddress());
            values.put("spostalCode", sp.getPostalCode());
            values.put("stown", sp.getTown());
            values.put("slongitude", sp.getLongitude());
            values.put("slatitude", sp.getLatitude());
            values.put("sphone", sp.getPhone());
            // Distance is stored as given, so -1 is written and read back as -1.
            values.put("sdistance", sp.getDistance());
            // This -1 is the value that the != -1 checks in the read methods skip.
            if(sp.getCategory() != null)
                values.put("scategory", sp.getCategory().getId());
            else
                values.put("scategory",-1);
            if(sp.getOpeningHours() != null)
                values.put("sopenedhours", sp.getOpeningHours().toString());
            else
                values.put("sopenedhours","");
        }
        return values;
    }
}
