/*
 * Keeps a single lazily built manager holding the DatabaseHelper singleton plus the writable and
 * readable databases opened at first use. getInstance is synchronized, so only one manager is
 * built. close() closes the helper if a manager exists and does nothing otherwise.
 */
package com.ixvofen.askteacher.database;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {

	private static DatabaseManager dbManager = null;
	private SQLiteDatabase wsd = null;
	private SQLiteDatabase rsd = null;
	private DatabaseHelper databaseHelper;

	private DatabaseManager() {

	}

	public synchronized static DatabaseManager getInstance() {
		if (dbManager == null) {
			DatabaseHelper dbhelper = DatabaseHelper.getInstance();
			SQLiteDatabase wsd = dbhelper.getWritableDatabase();
			SQLiteDatabase rsd = dbhelper.getReadableDatabase();
			dbManager = new DatabaseManager();
			dbManager.wsd = wsd;
			dbManager.rsd = rsd;
			dbManager.databaseHelper = dbhelper;
		}
		return dbManager;
	}

	public static void close() {
		if (dbManager != null) {
			dbManager.databaseHelper.close();
		}
	}
}
