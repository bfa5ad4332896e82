/*
 * Creates and resets the SQLite cache for deals, shops, signs, games and shop categories, plus
 * three link tables that tie a user id to bookmarked deals, bookmarked shops and joined games. The
 * public constants are the only place table and column names are spelled, so other code should
 * build queries from them. onCreate builds all eight tables. onUpgrade drops them and calls
 * onCreate again, so any version change discards every cached row. clear keeps the schema and only
 * deletes rows, and it works on whatever open database it is given.
 */
package com.valvilor.android.edeally.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class APDBHelper extends SQLiteOpenHelper {

	
	/**
	 * Deal columns carry a "d" prefix and shop columns an "s" prefix. The link tables reuse "did"
	 * and "sid", so a join needs table-qualified names.
	 */
	public static final String DEAL_ID_COLUMN 				= "did";
	public static final String DEAL_TITLE_COLUMN 			= "dtitle";
	public static final String DEAL_START_DATE_COLUMN 		= "dstartDate";
	public static final String DEAL_END_DATE_COLUMN 		= "dendDate";
	public static final String DEAL_ORIGINAL_PRICE_COLUMN 	= "doriginalPrice";
	public static final String DEAL_PRICE_COLUMN 			= "dprice";
	public static final String DEAL_MAX_DEAL_COLUMN 		= "dmaxDeal";
	public static final String DEAL_DESCRIPTION_COLUMN 		= "ddescription";
	public static final String DEAL_CONDITIONS_COLUMN 		= "dconditions";
	public static final String DEAL_IMAGE_URL_COLUMN 		= "dimageUrl";
	public static final String DEAL_IMAGE_PATH_COLUMN 		= "dimagePath";
	public static final String DEAL_SIGN_ID_COLUMN 			= "dsignId";
	public static final String DEAL_REDUCTION_COLUMN 		= "dreduction";
	public static final String DEAL_REDUCTION_TYPE_COLUMN 	= "dreductionType";
	public static final String DEAL_TABLE 					= "deals";
	public static final String DEAL_TYPE_COLUMN 			= "dType";
	/**
	 * These two lack the _COLUMN suffix but are ordinary INTEGER columns of the deals table.
	 */
	public static final String DEAL_DISTANCE 					= "ddistance";
	public static final String DEAL_NEAREST_SHOP 				= "dnearestShop";
	public static final String DEAL_IS_FINISHED_COLUMN		= "disFinished";
	public static final String DEAL_CREDITS_COLUMN 			= "dcredits";
	

	/**
	 * Categories are referenced from the shops table through SHOP_TABLE_CATEGORY_ID_COLUMN, with
	 * no foreign key constraint declared.
	 */
	public static final String SHOP_CATEGORY_TABLE 			= "shopcategory";
	public static final String SHOP_CATEGORY_ID_COLUMN 		= "scid";
	public static final String SHOP_CATEGORY_NAME_COLUMN 	= "scname";

	public static final String SHOP_ID_COLUMN 				= "sid";
	public static final String SHOP_TABLE 					= "shops";
	public static final String SHOP_SIGN_ID_COLUMN 			= "ssignId";
	public static final String SHOP_IMAGE_URL_COLUMN 		= "simageUrl";
	public static final String SHOP_IMAGE_PATH_COLUMN 		= "simagePath";
	public static final String SHOP_DESCRIPTION_COLUMN 		= "sdescription";
	public static final String SHOP_WEBSITE_COLUMN 			= "swebsite";
	public static final String SHOP_FACEBOOK_COLUMN 		= "sfacebook";
	public static final String SHOP_TWITTER_COLUMN 			= "stwitter";
	/**
	 * The address parts and the phone are stored as TEXT, so a postal code keeps any leading
	 * zeros.
	 */
	public static final String SHOP_ADDRESS_COLUMN 			= "saddress";
	public static final String SHOP_POSTAL_CODE_COLUMN 		= "spostalCode";
	public static final String SHOP_TOWN_COLUMN 			= "stown";
	public static final String SHOP_LONGITUDE 				= "slongitude";
	public static final String SHOP_LATITUDE 				= "slatitude";
	public static final String SHOP_OPENED_HOURS 			= "sopenedhours";
	public static final String SHOP_TABLE_CATEGORY_ID_COLUMN 	= "scategory";
	public static final String SHOP_PHONE_COLUMN 			= "sphone";
	/**
	 * Declared TEXT, unlike the INTEGER deal distance, so SQLite's TEXT affinity stores a number
	 * written here as text.
	 */
	public static final String SHOP_DISTANCE 				= "sdistance";

	/**
	 * The bookmark and participation tables have no column constants of their own. They are built
	 * from USER_ID_COLUMN plus the key column of the table they point to.
	 */
	public static final String DEAL_BOOKMARKS_TABLE 			= "dealbookmarks";

	public static final String SHOP_BOOKMARKS_TABLE = "shopbookmarks";

	public static final String SIGN_TABLE = "signs";
	public static final String SIGN_ID_COLUMN = "sgid";
	public static final String SIGN_NAME_COLUMN = "sgname";

	/**
	 * Shared by all three link tables as the first half of their composite primary keys.
	 */
	public static final String USER_ID_COLUMN = "uid";

	/**
	 * Game columns use a "g" prefix. Finished and participated flags are declared BOOLEAN, which
	 * SQLite stores as 0 or 1 integers.
	 */
	public static final String GAME_TABLE							= "games";
	public static final String GAME_ID_COLUMN 						= "gid";
	public static final String GAME_START_DATE_COLUMN 				= "gstartDate";
	public static final String GAME_CREDITS_COLUMN 					= "gcredits";
	public static final String GAME_PLAYERS_COUNT_COLUMN 			= "gplayersCount";
	public static final String GAME_REGISTERED_COUNT_COLUMN 		= "gregisteredCount";
	public static final String GAME_PRIZE_NAME_COLUMN 				= "gprizeName";
	public static final String GAME_PRIZE_DESCRIPTION_COLUMN 		= "gprizeDescription";
	public static final String GAME_PRIZE_IMAGE_URL_COLUMN 			= "gprizeImageUrl";
	public static final String GAME_PRIZE_IMAGE_PATH_COLUMN 		= "gprizeImagePath";
	public static final String GAME_IS_FINISHED_COLUMN 				= "gisFinished";
	public static final String GAME_HAS_PARTICIPATED_COLUMN 		= "ghasParticipated";

	public static final String GAME_PARTICIPATION_TABLE = "gameparticipation";

	/**
	 * The constructor does not read these itself; the caller passes a name and version.
	 */
	public static final String DB_NAME = "eDeally_cache.db";
	/**
	 * Opening the database with a version higher than the one stored in the file runs onUpgrade,
	 * which wipes the whole cache.
	 */
	public static final int DB_VERSION = 2;

	public APDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file has no schema yet. No table declares
	 * foreign keys, so the creation order carries no constraint.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// In SQLite an INTEGER PRIMARY KEY column becomes the rowid, so a second row with the same
		// deal id conflicts with the first instead of adding a duplicate.
		db.execSQL("CREATE TABLE " + DEAL_TABLE + " (" +
				DEAL_ID_COLUMN 				+ " INTEGER PRIMARY KEY, " +
				DEAL_TITLE_COLUMN 			+ " TEXT, " +
				DEAL_DESCRIPTION_COLUMN 	+ " TEXT, " +
				DEAL_IMAGE_URL_COLUMN 		+ " TEXT, " +
				DEAL_IMAGE_PATH_COLUMN 		+ " TEXT, " +
				DEAL_CREDITS_COLUMN 		+ " INTEGER, " +
				DEAL_START_DATE_COLUMN 		+ " INTEGER, " +
				DEAL_END_DATE_COLUMN 		+ " INTEGER, " +
				DEAL_ORIGINAL_PRICE_COLUMN 	+ " REAL, " +
				DEAL_PRICE_COLUMN 			+ " REAL, " +
				DEAL_MAX_DEAL_COLUMN 		+ " INTEGER, " +
				DEAL_CONDITIONS_COLUMN 		+ " TEXT, " +
				DEAL_SIGN_ID_COLUMN 		+ " INTEGER, " +
				DEAL_REDUCTION_COLUMN 		+ " REAL, " +
				DEAL_REDUCTION_TYPE_COLUMN 	+ " TEXT, " +
				DEAL_TYPE_COLUMN 			+ " TEXT," +
				DEAL_IS_FINISHED_COLUMN		+ " BOOLEAN," +
				DEAL_DISTANCE 				+ " INTEGER," +
				DEAL_NEAREST_SHOP 			+ " INTEGER " +
				");");

		db.execSQL("CREATE TABLE " + SHOP_TABLE + "(" +
				SHOP_ID_COLUMN 						+ " INTEGER PRIMARY KEY, " +
				SHOP_SIGN_ID_COLUMN 				+ " INTEGER, " +
				SHOP_IMAGE_URL_COLUMN 				+ " TEXT, " +
				SHOP_IMAGE_PATH_COLUMN 				+ " TEXT, " +
				SHOP_DESCRIPTION_COLUMN 			+ " TEXT, " +
				SHOP_WEBSITE_COLUMN 				+ " TEXT, " +
				SHOP_FACEBOOK_COLUMN 				+ " TEXT, " +
				SHOP_TWITTER_COLUMN 				+ " TEXT, " +
				SHOP_ADDRESS_COLUMN 				+ " TEXT, " +
				SHOP_POSTAL_CODE_COLUMN 			+ " TEXT, " +
				SHOP_TOWN_COLUMN 					+ " TEXT, " +
				SHOP_LONGITUDE 						+ " REAL, " +
				SHOP_LATITUDE 						+ " REAL, " +
				SHOP_OPENED_HOURS 				+ " TEXT, " +
				SHOP_TABLE_CATEGORY_ID_COLUMN 		+ " INTEGER, " +
				SHOP_PHONE_COLUMN 					+ " TEXT," +
				SHOP_DISTANCE						+ " TEXT" +
				");");

		db.execSQL("CREATE TABLE " + SIGN_TABLE + "(" +
				SIGN_ID_COLUMN + " INTEGER PRIMARY KEY," +
				SIGN_NAME_COLUMN + " TEXT" +
				");");

		// The composite key (uid, did) allows each user to bookmark a given deal at most once.
		// DealBookmarksManager relies on this so that replace overwrites rather than duplicates.
		db.execSQL("CREATE TABLE " + DEAL_BOOKMARKS_TABLE + " (" +
				USER_ID_COLUMN + " INTEGER, " +
				DEAL_ID_COLUMN + " INTEGER, " +
				"PRIMARY KEY (" + USER_ID_COLUMN + ", " + DEAL_ID_COLUMN + ")" +
				");");

		db.execSQL("CREATE TABLE " + SHOP_BOOKMARKS_TABLE + " (" +
				USER_ID_COLUMN + " INTEGER, " +
				SHOP_ID_COLUMN + " INTEGER, " +
				"PRIMARY KEY (" + USER_ID_COLUMN + ", " + SHOP_ID_COLUMN + ")" +
				");");

		db.execSQL("CREATE TABLE " + GAME_TABLE + " (" +
				GAME_ID_COLUMN + " INTEGER PRIMARY KEY, " +
				GAME_START_DATE_COLUMN + " INTEGER, " +
				GAME_CREDITS_COLUMN + " INTEGER, " +
				GAME_PLAYERS_COUNT_COLUMN + " INTEGER, " +
				GAME_REGISTERED_COUNT_COLUMN + " INTEGER, " +
				GAME_PRIZE_NAME_COLUMN + " TEXT, " +
				GAME_PRIZE_DESCRIPTION_COLUMN + " TEXT, " +
				GAME_PRIZE_IMAGE_URL_COLUMN + " TEXT, " +
				GAME_PRIZE_IMAGE_PATH_COLUMN + " TEXT, " +
				GAME_IS_FINISHED_COLUMN + " BOOLEAN, " +
				GAME_HAS_PARTICIPATED_COLUMN + " BOOLEAN" +
				");");

		// Records which user joined which game, with the same one-row-per-pair rule as the
		// bookmark tables.
		db.execSQL("CREATE TABLE " + GAME_PARTICIPATION_TABLE + " (" +
				USER_ID_COLUMN + " INTEGER, " +
				GAME_ID_COLUMN + " INTEGER, " +
				"PRIMARY KEY (" + USER_ID_COLUMN + ", " + GAME_ID_COLUMN + ")" +
				");");

		db.execSQL("CREATE TABLE " + SHOP_CATEGORY_TABLE + " (" +
				SHOP_CATEGORY_ID_COLUMN + " INTEGER PRIMARY KEY, " +
				SHOP_CATEGORY_NAME_COLUMN + " TEXT" +
				");");

	}
	/**
	 * Both version numbers are ignored: every upgrade rebuilds from scratch. Each DROP TABLE has
	 * no IF EXISTS, so every table must already exist or the statement throws and the upgrade
	 * stops.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE " + DEAL_BOOKMARKS_TABLE + ";");
		db.execSQL("DROP TABLE " + SHOP_BOOKMARKS_TABLE+ ";");
		db.execSQL("DROP TABLE " + SHOP_CATEGORY_TABLE + ";");
		db.execSQL("DROP TABLE " + GAME_PARTICIPATION_TABLE + ";");
		db.execSQL("DROP TABLE " + DEAL_TABLE + ";");
		db.execSQL("DROP TABLE " + SHOP_TABLE + ";");
		db.execSQL("DROP TABLE " + SIGN_TABLE + ";");
		db.execSQL("DROP TABLE " + GAME_TABLE + ";");
		// Recreates the same schema that a fresh install gets.
		onCreate(db);
	}

	/**
	 * Static, so it can run on any open database without a helper instance. It empties the link
	 * tables first, then the entity tables, and leaves the tables themselves in place.
	 */
	public static void clear(SQLiteDatabase db) {
		db.execSQL("DELETE FROM " + DEAL_BOOKMARKS_TABLE + ";");
		db.execSQL("DELETE FROM " + SHOP_BOOKMARKS_TABLE + ";");
		db.execSQL("DELETE FROM " + GAME_PARTICIPATION_TABLE + ";");
		db.execSQL("DELETE FROM " + SHOP_CATEGORY_TABLE + ";");
		db.execSQL("DELETE FROM " + DEAL_TABLE + ";");
		db.execSQL("DELETE FROM " + SHOP_TABLE + ";");
		db.execSQL("DELETE FROM " + SIGN_TABLE + ";");
		db.execSQL("DELETE FROM " + GAME_TABLE + ";");
	}

}
