/*
 * Holds private accessors for writable and readable databases from the DatabaseHelper singleton,
 * and has no public operations; the private constructor blocks instances.
 */
package com.ixvofen.askteacher.database;

import android.database.sqlite.SQLiteDatabase;

public class QuestionDBTask {

	private QuestionDBTask() {

	}

	@SuppressWarnings("unused")
    private static SQLiteDatabase getWsd() {
		DatabaseHelper dbHelper = DatabaseHelper.getInstance();
		return dbHelper.getWritableDatabase();
	}

	@SuppressWarnings("unused")
    private static SQLiteDatabase getRsd() {
		DatabaseHelper dbHelper = DatabaseHelper.getInstance();
		return dbHelper.getReadableDatabase();
	}

}
