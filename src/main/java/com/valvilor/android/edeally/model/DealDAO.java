/*
 * Stores and reads deals in the deals table through the database handle inherited from DAOBase,
 * and keeps each deal's sign in step through SignDAO. addDeal is the write entry point: it checks
 * whether a row with the deal's id exists, then either updates only the fields the Deal has set or
 * inserts a full row. Reads share one fixed column list whose order cursorToDeal depends on, and
 * each row read triggers a SignDAO lookup to attach its Sign. The class is a shared singleton
 * whose getInstance calls open() on every call before returning it.
 */
package com.valvilor.android.edeally.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class DealDAO extends DAOBase {

    /**
     * Single shared instance, built from the first Context passed to getInstance; the Context
     * argument of later calls is not used.
     */
    private static DealDAO instance = null;

    private DealDAO(Context context) {
        super(context);
    }

    public static DealDAO getInstance(Context context) {
        if(instance == null) {
            instance = new DealDAO(context);
        }
        // open() runs on every call, including when the instance already exists, not only when it
        // is first created.
        instance.open();
        return instance;
    }

    /**
     * Writes only the columns that getDealUpdateValues keeps, so fields left at their empty or -1
     * defaults keep their stored values. The row is matched on did, and nothing is written when no
     * row has that id. The deal's sign is then handed to SignDAO.
     */
    public void updateDeal(Deal deal) {
        ContentValues values = getDealUpdateValues(deal);
        db.update("deals", values, "did=?", new String[]{""+deal.getId()});
        SignDAO.getInstance(context).addSign(deal.getSign());
    }

    /**
     * Writes every column as is, sentinel values included, so it suits a row that does not exist
     * yet; getDealValues reads the sign's id, so the deal needs a sign.
     */
    public void insertDeal(Deal deal) {
        ContentValues values = getDealValues(deal);
        db.insert("deals", null, values);
        SignDAO.getInstance(context).addSign(deal.getSign());
    }

    /**
     * Upsert by id: an existing did leads to a partial update, otherwise to a full insert. For
     * example, a deal with id 7 and an empty title updates row 7 without touching dtitle if that
     * row exists, but stores an empty title if it does not.
     */
    public void addDeal(Deal deal) {
        String sql = "SELECT did FROM deals WHERE did = ?;";
        Cursor c = db.rawQuery(sql, new String[]{""+deal.getId()});

        if(c.moveToNext()) {
            updateDeal(deal);
        } else {
            insertDeal(deal);
        }
        c.close();
    }

    /**
     * Returns the deal with this id, or null when no row matches.
     */
    public Deal getDeal(long dealId) {
        // Column order must match the indexes read in cursorToDeal; dsignId at index 12 is turned
        // into a Sign there.
        String sql = "SELECT " +
                "did," +
                "dtitle," +
                "ddescription," +
                "dimageUrl," +
                "dimagePath," +
                "dcredits," +
                "dstartDate," +
                "dendDate," +
                "doriginalPrice," +
                "dprice," +
                "dmaxDeal," +
                "dconditions," +
                "dsignId," +
                "dreduction," +
                "dreductionType," +
                "dType," +
                "disFinished," +
                "ddistance," +
                "dnearestShop" +
                " FROM deals WHERE did = ? LIMIT 1;";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(dealId)});

        Deal deal = null;

        if(c.moveToNext()) {
            deal = cursorToDeal(c);
            c.close();
        } else {
            c.close();
        }

        return deal;
    }

    public List<Deal> getDeals() {
        return getDealsWhere(null);
    }

    /**
     * where is a raw SQL condition without the WHERE keyword and is pasted into the query as is,
     * with no bound arguments; null returns every deal. For example, where = "disFinished = 0"
     * gives "... FROM deals WHERE disFinished = 0;". An empty list comes back when nothing
     * matches.
     */
    public List<Deal> getDealsWhere(String where) {

        String whereStatement = "";
        if(where != null) {
            whereStatement = " WHERE "+where;
        }

        // Same columns in the same order as getDeal, since both results go through cursorToDeal.
        String sql = "SELECT " +
                "did," +
                "dtitle," +
                "ddescription," +
                "dimageUrl," +
                "dimagePath," +
                "dcredits," +
                "dstartDate," +
                "dendDate," +
                "doriginalPrice," +
                "dprice," +
                "dmaxDeal," +
                "dconditions," +
                "dsignId," +
                "dreduction," +
                "dreductionType," +
                "dType," +
                "disFinished," +
                "ddistance," +
                "dnearestShop" +
                " FROM deals"+whereStatement+";";
        Cursor c = db.rawQuery(sql, new String[]{});

        List<Deal> dealList = new ArrayList<>();
        Deal deal = null;

        while (c.moveToNext()) {
            deal = cursorToDeal(c);
            dealList.add(deal);
        }

        c.close();

        return dealList;
    }

    /**
     * Maps one row by position, so it relies on the exact column order of the SELECT in getDeal
     * and getDealsWhere. Each call asks SignDAO for the sign with the stored dsignId, so reading n
     * deals makes n extra sign lookups. Distance and nearest shop are set after construction
     * because the constructor does not take them.
     */
    private Deal cursorToDeal(Cursor c) {
        long id = c.getLong(0);
        String title = c.getString(1);
        String description = c.getString(2);
        String imageUrl = c.getString(3);
        String imagePath = c.getString(4);
        int credits = c.getInt(5);
        long start_date = c.getLong(6);
        long end_date = c.getLong(7);
        float original_price = c.getFloat(8);
        float price = c.getFloat(9);
        int max_deal = c.getInt(10);
        String conditions = c.getString(11);
        long sign_id = c.getLong(12);
        float reduction = c.getFloat(13);
        String reduction_type = c.getString(14);
        String type = c.getString(15);
        // The flag is stored as an integer; only 1 reads back as true.
        boolean isFinished = c.getInt(16) == 1;
        long distance = c.getLong(17);
        long nearestShop = c.getLong(18);

        Sign sign = SignDAO.getInstance(context).getSign(sign_id);

        Deal deal = new Deal(id, title, description, credits, imageUrl, imagePath, start_date, end_date, original_price, price, max_deal, conditions, reduction, reduction_type, type, isFinished, sign);
        deal.setDistance(distance);
        deal.setNearest_shop(nearestShop);

        return deal;
    }

    /**
     * Full row for insert: every field is written as is, including -1 or empty defaults.
     */
    private ContentValues getDealValues(Deal deal) {
        ContentValues values = new ContentValues();
        values.put("did", deal.getId());
        values.put("dtitle", deal.getTitle());
        values.put("ddescription", deal.getDescription());
        values.put("dimageUrl", deal.getImageUrl());
        values.put("dimagePath", deal.getImagePath());
        values.put("dcredits", deal.getCredits());
        values.put("dsignId", deal.getSign().getId());
        values.put("dstartDate", deal.getStart_date());
        values.put("dendDate", deal.getEnd_date());
        values.put("doriginalPrice", deal.getOriginal_price());
        values.put("dprice", deal.getPrice());
        values.put("dmaxDeal", deal.getMax_deal());
        values.put("dconditions", deal.getConditions());
        values.put("dreduction", deal.getReduction());
        values.put("dreductionType", deal.getReduction_type());
        values.put("dType", deal.getType());
        values.put("disFinished", deal.isFinished());
        values.put("ddistance", deal.getDistance());
        values.put("dnearestShop", deal.getNearest_shop());

        return values;
    }

    /**
     * Partial row for update: a String field is written only when it is not empty, and a number
     * only when it is not -1, since those values mean not set. For example, a deal with price 9.5
     * and original price -1 writes dprice and leaves doriginalPrice as stored. The String getters
     * must return non-null values, since isEmpty is called on each.
     */
    private ContentValues getDealUpdateValues(Deal deal) {
        ContentValues values = new ContentValues();
        values.put("did", deal.getId());

        if(!deal.getTitle().isEmpty()) {
            values.put("dtitle", deal.getTitle());
        }
        if(!deal.getDescription().isEmpty()) {
            values.put("ddescription", deal.getDescription());
        }
        if(!deal.getImageUrl().isEmpty()) {
            values.put("dimageUrl", deal.getImageUrl());
        }
        if(deal.getCredits() != -1) {
            values.put("dcredits", deal.getCredits());
        }
        if(!deal.getImagePath().isEmpty()) {
            values.put("dimagePath", deal.getImagePath());
        }
        if(deal.getSign() != null && deal.getSign().getId() != -1) {
            values.put("dsignId", deal.getSign().getId());
        }
        if(deal.getStart_date() != -1) {
            values.put("dstartDate", deal.getStart_date());
        }
        if(deal.getEnd_date() != -1) {
            values.put("dendDate", deal.getEnd_date());
        }
        if(deal.getOriginal_price() != -1) {
            values.put("doriginalPrice", deal.getOriginal_price());
        }
        if(deal.getPrice() != -1) {
            values.put("dprice", deal.getPrice());
        }
        if(deal.getMax_deal() != -1) {
            values.put("dmaxDeal", deal.getMax_deal());
        }
        if(!deal.getConditions().isEmpty()) {
            values.put("dconditions", deal.getConditions());
        }
        if(deal.getReduction() != -1) {
            values.put("dreduction", deal.getReduction());
        }
        if(!deal.getReduction_type().isEmpty()) {
            values.put("dreductionType", deal.getReduction_type());
        }
        if(!deal.getType().isEmpty()) {
            values.put("dType", deal.getType());
        }
        if(deal.getDistance() != -1) {
            values.put("ddistance", deal.getDistance());
        }
        if(deal.getNearest_shop() != -1) {
            values.put("dnearestShop", deal.getNearest_shop());
        }
        // disFinished has no unset value, so it is always written; updating from a deal built with
        // false clears a stored finished flag.
        values.put("disFinished", deal.isFinished());

        return values;
    }
}
