/*
 * Stores and loads rows of the signs table and passes each sign's shops through ShopDAO. addSign
 * is the upsert entry: it checks sgid, routes to updateSign or insertSign, and both then hand
 * every shop in the sign's list to ShopDAO.addShop. getSign rebuilds a sign with its shops, while
 * getSigns returns ids and names only.
 */
package com.valvilor.android.edeally.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class SignDAO extends DAOBase {

    private static SignDAO instance = null;

    public SignDAO(Context pContext) {
        super(pContext);
    }

    /**
     * Same lazily shared instance as ShopDAO.getInstance; open() runs on every call.
     */
    public static SignDAO getInstance(Context pContext) {
        if (instance == null) {
            instance = new SignDAO(pContext);
        }
        instance.open();
        return instance;
    }

    /**
     * The sign row is updated first and then each listed shop is upserted, so shops already stored
     * but absent from the list stay in the table.
     */
    public void updateSign(Sign sign) {
        ContentValues values = getSignUpdateValues(sign);
        //First update thanks to the id
        db.update("signs", values, "sgid = ?", new String[]{"" + sign.getId()});

        //Then update or insert every shop associated with the sign
        List<Shop> shops = sign.getShops();
        if (shops != null)
            for (int i = 0; i < shops.size(); i++) {
                Shop sp = shops.get(i);
                ShopDAO.getInstance(context).addShop(sp);
            }
    }

    public void insertSign(Sign sign) {
        ContentValues values = getSignValues(sign);
        //First insert the sign
        db.insert("signs", null, values);

        //Then insert every associated shop
        List<Shop> shops = sign.getShops();
        if (shops != null)
            for (int i = 0; i < shops.size(); i++) {
                Shop sp = shops.get(i);
                ShopDAO.getInstance(context).addShop(sp);
            }
    }

    public void addSign(Sign sign) {
        String SQL = "SELECT sgid FROM signs WHERE sgid = ?;";
        Cursor c = db.rawQuery(SQL, new String[]{"" + sign.getId()});
        if (c.moveToNext()) {
            updateSign(sign);
        } else {
            insertSign(sign);
        }
        c.close();
    }

    /**
     * Returns null for an unknown sgid; otherwise the sign is built first and passed to
     * ShopDAO.getSignShop, so its shops refer back to this same object.
     */
    public Sign getSign(long sid) {
        Sign sign = null;
        List<Shop> shops = null;
        Cursor c = db.rawQuery("SELECT sgname FROM signs WHERE sgid = ?;", new String[]{"" + sid});
        if (c.moveToNext()) {
            String name = c.getString(0);
            sign = new Sign(sid, name);
            shops = ShopDAO.getInstance(context).getSignShop(sign);
            sign.setShops(shops);
            c.close();
        } else {
            c.close();
        }
        return sign;
    }


    //NOTE: The shops are not loaded and associated with their signs here.
    public List<Sign> getSigns() {
        Cursor c = db.rawQuery("SELECT sgid, sgname FROM signs;", new String[]{});
        List<Sign> signs = new ArrayList<Sign>();
        while (c.moveToNext()) {
            long sgid = c.getLong(0);
            String sgname = c.getString(1);

            Sign sgn = new Sign(sgid, sgname);
            signs.add(sgn);
        }
        c.close();
        if (signs.isEmpty())
            signs = null;
        return signs;
    }

    public ContentValues getSignValues(Sign sign) {
        ContentValues values = new ContentValues();
        values.put("sgid", sign.getId());
        values.put("sgname", sign.getName());
        return values;
    }

    //An empty name is left out, so the stored name is kept.
    public ContentValues getSignUpdateValues(Sign sign) {
        ContentValues values = new ContentValues();
        values.put("sgid", sign.getId());
        if(!sign.getName().isEmpty())
          values.put("sgname", sign.getName());
        return values;
    }
}
