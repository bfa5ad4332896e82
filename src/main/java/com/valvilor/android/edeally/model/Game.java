/*
 * Holds one game's data, using -1 for unset numbers and empty strings for unset text, which
 * GameDAO's update path relies on to skip columns. Instances come either from the full
 * constructor, which GameDAO uses when reading rows, or from fromJson, which starts from an id and
 * sets only the keys present in the JSON object.
 */
package com.valvilor.android.edeally.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Game {
    private long id = -1;

    /**
     * Numeric fields default to -1, meaning not set; GameDAO writes them on update only when they
     * are zero or more.
     */
    private long startDate = -1;
    private int credits = -1;
    private int playersCount = -1;
    private int registeredCount = -1;
    /**
     * String fields default to empty, meaning not set; GameDAO skips empty strings on update and
     * calls isEmpty on them, so they should stay non-null.
     */
    private String prizeName = "";
    private String prizeDescription = "";
    private String prizeImageUrl = "";
    private String prizeImagePath = "";
    /**
     * The two flags have no unset state, and GameDAO always writes them on update.
     */
    private boolean isFinished = false;
    private boolean hasParticipated = false;

    /**
     * Creates a game with only its id; every other field keeps its unset default.
     */
    public Game(long id) {
        this.id = id;
    }

    public Game(long id, long startDate, int credits, int playersCount, int registeredCount, String prizeName, String prizeDescription, String prizeImageUrl, String prizeImagePath, boolean isFinished, boolean hasParticipated) {
        this.id = id;
        this.startDate = startDate;
        this.credits = credits;
        this.playersCount = playersCount;
        this.registeredCount = registeredCount;
        this.prizeName = prizeName;
        this.prizeDescription = prizeDescription;
        this.prizeImageUrl = prizeImageUrl;
        this.prizeImagePath = prizeImagePath;
        this.isFinished = isFinished;
        this.hasParticipated = hasParticipated;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public int getCredits() {
        return credits;
    }

    public void setCredits(int credits) {
        this.credits = credits;
    }

    public int getPlayersCount() {
        return playersCount;
    }

    public void setPlayersCount(int playersCount) {
        this.playersCount = playersCount;
    }

    public int getRegisteredCount() {
        return registeredCount;
    }

    public void setRegisteredCount(int registeredCount) {
        this.registeredCount = registeredCount;
    }

    public String getPrizeName() {
        return prizeName;
    }

    public void setPrizeName(String prizeName) {
        this.prizeName = prizeName;
    }

    public void setPrizeDescription(String prizeDescription) {
        this.prizeDescription = prizeDescription;
    }

    public String getPrizeDescription() {
        return prizeDescription;
    }

    public String getPrizeImageUrl() {
        return prizeImageUrl;
    }

    public void setPrizeImageUrl(String prizeImageUrl) {
        this.prizeImageUrl = prizeImageUrl;
    }

    public String getPrizeImagePath() {
        return prizeImagePath;
    }

    public void setPrizeImagePath(String prizeImagePath) {
        this.prizeImagePath = prizeImagePath;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public void setIsFinished(boolean isFinished) {
        this.isFinished = isFinished;
    }

    public boolean hasParticipated() {
        return hasParticipated;
    }

    public void setHasParticipated(boolean hasParticipated) {
        this.hasParticipated = hasParticipated;
    }

    /**
     * Builds a Game from a JSON object, or returns null when there is no id or when a present key
     * holds a value of the wrong type, which raises JSONException. Missing keys leave the matching
     * field at its unset default, so a later GameDAO.addGame update keeps the stored value for
     * those columns.
     */
    public static Game fromJson(JSONObject json) {
        Game game = null;
        if(!json.has("id")) {
            return null;
        }
        try {
            game = new Game(json.getLong("id"));
            if (json.has("start_date")) {
                game.setStartDate(json.getLong("start_date"));
            }
            if (json.has("credits")) {
                game.setCredits(json.getInt("credits"));
            }

            if (json.has("nb_participants")) {
                game.setPlayersCount(json.getInt("nb_participants"));
            }
            if (json.has("nb_registered")) {
                game.setRegisteredCount(json.getInt("nb_registered"));
            }
            if (json.has("name_lot")) {
                game.setPrizeName(json.getString("name_lot"));
            }
            if (json.has("description_lot")) {
                game.setPrizeDescription(json.getString("description_lot"));
            }

            // A fixed base address is put in front of the JSON value, so prizeImageUrl holds a
            // full address rather than the relative path from the JSON.
            if (json.has("image_url_lot")) {
                game.setPrizeImageUrl("https://www.deals.example/" + json.getString("image_url_lot"));
            }

            if(json.has("finished")) {
                game.setIsFinished(json.getBoolean("finished"));
            }

            // has_participated is read as an integer and only 1 means true; a JSON boolean here
            // makes getInt throw, so the whole result becomes null.
            if(json.has("has_participated")) {
                game.setHasParticipated(json.getInt("has_participated") == 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return game;
    }
}
