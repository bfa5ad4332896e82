/*
 * Gives its subclasses a shared context and a writable connection to the cache database, which is
 * opened lazily and reused across calls.
 */
package com.valvilor.android.edeally.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the DAOs and bookmark managers: keeps the context and the local cache database they
 * read and write.
 */
public abstract class DAOBase {

	protected Context context;
	protected SQLiteDatabase db;

	public DAOBase(Context context) {
		this.context = context;
	}

	/**
	 * Opens the cache database once; later calls keep the open connection.
	 */
	public SQLiteDatabase open() {
		// Also reopens a connection that was closed elsewhere, so callers can call open before
		// every use.
		if (db == null || !db.isOpen()) {
			db = new APDBHelper(context, APDBHelper.DB_NAME, null, APDBHelper.DB_VERSION).getWritableDatabase();
		}
		return db;
	}

	/**
	 * Returns null until open has been called at least once.
	 */
	public SQLiteDatabase getDb() {
		return db;
	}
}
