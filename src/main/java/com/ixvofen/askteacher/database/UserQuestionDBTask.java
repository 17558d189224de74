/*
 * Caches user question list JSON keyed by a type string in user_question_list_table. The writer
 * looks for the type and then updates that row or inserts a new one, so each type keeps one row.
 * The reader fetches that row back. Databases come from the DatabaseHelper singleton on each call.
 */
package com.ixvofen.askteacher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvofen.askteacher.database.questionListBean.UserQuestionListCacheEntity;

public class UserQuestionDBTask {

	private UserQuestionDBTask() {

	}

	private static SQLiteDatabase getWsd() {
		DatabaseHelper dbHelper = DatabaseHelper.getInstance();
		return dbHelper.getWritableDatabase();
	}

	private static SQLiteDatabase getRsd() {
		DatabaseHelper dbHelper = DatabaseHelper.getInstance();
		return dbHelper.getReadableDatabase();
	}

	/**
	 * One cache row per type: an existing type is updated, otherwise inserted.
	 */
	public static void addOrUpdateUserQuestionList(
			UserQuestionListCacheEntity entity) {
		ContentValues cv = new ContentValues();
		cv.put("type", entity.getType());
		cv.put("json_string", entity.getJson_string());

		Cursor c = getWsd().query(
				"user_question_list_table", null,
				"type = ? ",
				new String[] { entity.getType() }, null, null, null);
		// A count above zero means the type is already cached, so only its JSON changes.
		if (c != null && c.getCount() > 0) {
			String[] args = new String[] { entity.getType() };
			getWsd().update(
					"user_question_list_table", cv,
					"type = ? ", args);
		} else {
			// id is autoincrement, so an inserted row gets the next id.
			getWsd().insert("user_question_list_table",
					"id", cv);
		}
		c.close();
	}

	/**
	 * Returns null for an unknown type.
	 */
	public static UserQuestionListCacheEntity getQuestionListCacheByType(
			String type) {
		UserQuestionListCacheEntity entity = null;
		String sql = "select * from "
				+ "user_question_list_table" + " where "
				+ "type = ?";
		// moveToNext reads only the first match; the writer keeps at most one row per type.
		Cursor c = getRsd().rawQuery(sql, new String[] { String.valueOf(type) });
		if (c.moveToNext()) {
			entity = new UserQuestionListCacheEntity();
			int colid = c.getColumnIndex("type");
			entity.setType(c.getString(colid));
			colid = c.getColumnIndex("json_string");
			entity.setJson_string(c.getString(colid));
		}
		c.close();
		return entity;
	}

}
