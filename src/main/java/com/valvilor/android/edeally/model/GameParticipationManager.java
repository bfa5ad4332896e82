/*
 * Records which games the current user has joined, as uid/gid rows in the gameparticipation table.
 * Every method takes the user id from SessionManager's current user, so SessionManager must have a
 * current user before any call. getUserGames resolves each stored gid through GameDAO and leaves
 * out ids that have no games row.
 */
package com.valvilor.android.edeally.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.valvilor.android.edeally.user.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class GameParticipationManager extends DAOBase {
    private static GameParticipationManager instance = null;

    private GameParticipationManager(Context context) {
        super(context);
    }

    public static GameParticipationManager getInstance(Context context) {
        if(instance == null) {
            instance = new GameParticipationManager(context);
        }

        instance.open();
        return instance;
    }

    /**
     * replace inserts the pair, or replaces a row it conflicts with under the table's unique
     * constraints, so repeating the call for the same game does not fail on such a constraint.
     */
    public void addGameParticipation(Game game) {
        ContentValues values = getGameParticipationValues(game);
        db.replace("gameparticipation", null, values);
    }

    public void deleteGameParticipation(Game game) {
        long userId = SessionManager.getInstance(context).getCurrentUser().getId();
        db.delete("gameparticipation", "uid = ? AND gid = ? ", new String[]{String.valueOf(userId), String.valueOf(game.getId())});
    }

    /**
     * Issues one GameDAO.getGame query per participation row, and gids with no matching game are
     * skipped instead of added as null.
     */
    public List<Game> getUserGames() {
        long userId = SessionManager.getInstance(context).getCurrentUser().getId();
        String sql = "SELECT gid FROM gameparticipation WHERE uid = ?;";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(userId)});

        List<Game> games = new ArrayList<>();

        while(c.moveToNext()) {
            long gameId = c.getLong(0);
            Game game = GameDAO.getInstance(context).getGame(gameId);
            if(game != null) {
                games.add(game);
            }
        }
        c.close();

        return games;
    }

    /**
     * True when at least one row links the current user to this game.
     */
    public boolean hasParticipation(Game game) {
        long userId = SessionManager.getInstance(context).getCurrentUser().getId();
        String sql = "SELECT gid FROM gameparticipation WHERE uid = ? AND gid = ?;";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(userId), String.valueOf(game.getId())});
        boolean ret = c.moveToNext();
        c.close();
        return ret;
    }

    /**
     * Removes only the current user's rows; other users' participations stay.
     */
    public void clearGameParticipations() {
        long userId = SessionManager.getInstance(context).getCurrentUser().getId();
        db.delete("gameparticipation", "uid = ?", new String[]{String.valueOf(userId)});
    }

    /**
     * Builds the uid/gid pair that addGameParticipation writes.
     */
    public ContentValues getGameParticipationValues(Game game) {
        long userId = SessionManager.getInstance(context).getCurrentUser().getId();
        ContentValues values = new ContentValues();
        values.put("uid", userId);
        values.put("gid", game.getId());
        return values;
    }
}
