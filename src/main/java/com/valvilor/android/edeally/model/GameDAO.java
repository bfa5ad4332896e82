/*
 * Stores games in the games table and reads them back as Game objects through the database handle
 * inherited from DAOBase. addGame is the upsert entry point: it checks for an existing gid, then
 * either updates only the columns the Game has set or inserts every column. getGame and getGames
 * map rows by column position, so their SELECT lists and indexes must stay in step. Like the other
 * DAOs here, it is a singleton whose getInstance calls open() on every call.
 */
package com.valvilor.android.edeally.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class GameDAO extends DAOBase {
    /**
     * Shared instance built from the first Context passed in; later Context arguments are not
     * used.
     */
    private static GameDAO instance = null;

    private GameDAO(Context context) {
        super(context);
    }

    public static GameDAO getInstance(Context context) {

        if(instance == null) {
            instance = new GameDAO(context);
        }
        instance.open();
        return instance;

    }

    /**
     * For example, a Game from fromJson with only id 4 and credits 10 updates gcredits and both
     * flags of row 4 if that row exists, and otherwise inserts a row with -1 and empty values for
     * the remaining columns.
     */
    public void addGame(Game game) {
        String sql = "SELECT gid FROM games WHERE gid = ?;";
        Cursor c = db.rawQuery(sql, new String[] {String.valueOf(game.getId())});
        if(c.moveToNext()) {
            updateGame(game);
        } else {
            insertGame(game);
        }
        c.close();
    }

    /**
     * Returns null when no row has this gid. Column 0 is selected but not read, because the id
     * comes from the argument, which matches it.
     */
    public Game getGame(long gameId) {
        String sql = "SELECT gid, gstartDate, gcredits, gplayersCount, gregisteredCount, gprizeName, gprizeDescription, gprizeImageUrl, gprizeImagePath, gisFinished, ghasParticipated " +
                "FROM games WHERE gid = ?;";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(gameId)});

        Game game = null;
        if(c.moveToNext()) {
            long startDate = c.getLong(1);
            int credits = c.getInt(2);
            int playersCount = c.getInt(3);
            int registeredCount = c.getInt(4);
            String prizeName = c.getString(5);
            String prizeDescription = c.getString(6);
            String prizeImageUrl = c.getString(7);
            String prizeImagePath = c.getString(8);
            boolean isFinished = c.getInt(9) == 1;
            boolean hasParticipated = c.getInt(10) == 1;

            game = new Game(gameId, startDate, credits, playersCount, registeredCount, prizeName, prizeDescription, prizeImageUrl, prizeImagePath, isFinished, hasParticipated);

            c.close();
        } else {
            c.close();
        }

        return game;
    }

    /**
     * Reads every game in the order the database returns the rows; an empty table gives an empty
     * list.
     */
    public List<Game> getGames() {
        String sql = "SELECT gid, gstartDate, gcredits, gplayersCount, gregisteredCount, gprizeName, gprizeDescription, gprizeImageUrl, gprizeImagePath, gisFinished, ghasParticipated FROM games;";
        Cursor c = db.rawQuery(sql, new String[]{});

        List<Game> games = new ArrayList<>();
        while(c.moveToNext()) {
            long gameId = c.getLong(0);
            long startDate = c.getLong(1);
            int credits = c.getInt(2);
            int playersCount = c.getInt(3);
            int registeredCount = c.getInt(4);
            String prizeName = c.getString(5);
            String prizeDescription = c.getString(6);
            String prizeImageUrl = c.getString(7);
            String prizeImagePath = c.getString(8);
            boolean isFinished = c.getInt(9) == 1;
            boolean hasParticipated = c.getInt(10) == 1;

            Game game = new Game(gameId, startDate, credits, playersCount, registeredCount, prizeName, prizeDescription, prizeImageUrl, prizeImagePath, isFinished, hasParticipated);
            games.add(game);
        }
        c.close();
        return games;
    }

    /**
     * Matches the row by gid; when none matches, nothing is written and no row is added.
     */
    public void updateGame(Game game) {
        ContentValues values = getGameUpdateValues(game);
        db.update("games", values, "gid = ? ", new String[]{String.valueOf(game.getId())});
    }

    /**
     * Inserts every column, unset defaults included; addGame calls it only when no row with this
     * gid exists.
     */
    public void insertGame(Game game) {
        ContentValues values = getGameValues(game);
        db.insert("games", null, values);
    }

    private ContentValues getGameValues(Game game) {
        ContentValues values = new ContentValues();
        values.put("gid", game.getId());
        values.put("gstartDate", game.getStartDate());
        values.put("gcredits", game.getCredits());
        values.put("gplayersCount", game.getPlayersCount());
        values.put("gregisteredCount", game.getRegisteredCount());
        values.put("gprizeName", game.getPrizeName());
        values.put("gprizeDescription", game.getPrizeDescription());
        values.put("gprizeImageUrl", game.getPrizeImageUrl());
        values.put("gprizeImagePath", game.getPrizeImagePath());
        values.put("gisFinished", game.isFinished());
        values.put("ghasParticipated", game.hasParticipated());

        return values;
    }

    /**
     * Numbers are kept when zero or more, so any negative value counts as unset, whereas DealDAO
     * skips exactly -1. For example, credits -1 is left out while credits 0 is written. Empty
     * strings are left out too, and the prize getters must return non-null strings.
     */
    private ContentValues getGameUpdateValues(Game game) {
        ContentValues values = new ContentValues();
        values.put("gid", game.getId());


        if(game.getStartDate() >= 0) {
            values.put("gstartDate", game.getStartDate());
        }

        if(game.getCredits() >= 0) {
            values.put("gcredits", game.getCredits());
        }

        if(game.getPlayersCount() >= 0) {
            values.put("gplayersCount", game.getPlayersCount());
        }

        if(game.getRegisteredCount() >= 0) {
            values.put("gregisteredCount", game.getRegisteredCount());
        }

        if(!game.getPrizeName().isEmpty()) {
            values.put("gprizeName", game.getPrizeName());
        }

        if(!game.getPrizeDescription().isEmpty()) {
            values.put("gprizeDescription", game.getPrizeDescription());
        }

        if(!game.getPrizeImageUrl().isEmpty()) {
            values.put("gprizeImageUrl", game.getPrizeImageUrl());
        }

        if(!game.getPrizeImagePath().isEmpty()) {
            values.put("gprizeImagePath", game.getPrizeImagePath());
        }

        // The flags are always written, so updating from a Game that never set them resets both to
        // false.
        values.put("gisFinished", game.isFinished());
        values.put("ghasParticipated", game.hasParticipated());

        return values;
    }
}
