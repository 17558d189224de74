/*
 * Caches question list JSON for each pair of category and star flag in question_type_list_table.
 * The writer looks for a row with the same category_id and is_star and updates it or inserts a new
 * one, so each pair keeps one row. The reader looks up one pair and returns null when it is
 * missing. Both get their databases from the DatabaseHelper singleton on each call.
 */
package com.ixvofen.askteacher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvofen.askteacher.database.questionListBean.QuestionTypeListCacheEntity;

public class QuestionTypeListCacheDBTask {
	private QuestionTypeListCacheDBTask() {

	}

	private static SQLiteDatabase getWsd() {
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
		return databaseHelper.getWritableDatabase();
	}

	private static SQLiteDatabase getRsd() {
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
		return databaseHelper.getReadableDatabase();
	}

	/**
	 * Upserts one cache row per category_id and is_star pair.
	 */
	public static void addOrUpdateQuestionTypeList(
			QuestionTypeListCacheEntity questionTypeListCacheEntity) {
		ContentValues cv = new ContentValues();
		cv.put("is_star", questionTypeListCacheEntity.getIs_star());
		cv.put("category_id", questionTypeListCacheEntity.getCategory_id());
		// The entity's category_json goes into the json_string column, and the reader maps it back
		// the same way.
		cv.put("json_string", questionTypeListCacheEntity.getCategory_json());

		Cursor c = getWsd().query(
				"question_type_list_table", null,
				"category_id = ?" + " and "
						+ "is_star = ? ",
				new String[] { questionTypeListCacheEntity.getCategory_id(),
						 questionTypeListCacheEntity.getIs_star()+""}, null, null, null);
		// A count above zero means the pair already exists. The update rewrites the two key
		// columns with the same values and replaces the JSON.
		if (c != null && c.getCount() > 0) {
			String[] args = new String[] { questionTypeListCacheEntity.getCategory_id(),
					 questionTypeListCacheEntity.getIs_star()+""};
			getWsd().update("question_type_list_table",
					cv, "category_id = ?" + " and "
							+ "is_star = ? ", args);
		} else {
			// The null column hack only matters for empty values, and cv always holds three
			// columns.
			getWsd().insert("question_type_list_table",
					"category_id", cv);
		}
		c.close();
	}
	
	

	/**
	 * categoryId is concatenated into the SQL while starOrNormal is bound; null when no pair
	 * matches.
	 */
	public static QuestionTypeListCacheEntity getCategoryListCacheByCategoryId(
			int categoryId, String starOrNormal) {
		QuestionTypeListCacheEntity entity = null;
		// category_id is a text column, so SQLite compares it with the concatenated number as
		// text. Example: categoryId 12 and starOrNormal "1" give where category_id = 12 and
		// is_star = '1', which matches a stored '12'.
		String sql = "select * from "
				+ "question_type_list_table" + " where "
				+ "category_id = " + categoryId + " and "
				+ "is_star = ?";
		Cursor c = getRsd().rawQuery(sql, new String[] { String.valueOf(starOrNormal) });
		if (c.moveToNext()) {
			entity = new QuestionTypeListCacheEntity();
			int colid = c.getColumnIndex("is_star");
			entity.setIs_star(c.getString(colid));
			colid = c.getColumnIndex("category_id");
			entity.setCategory_id(c.getString(colid));
			colid = c.getColumnIndex("json_string");
			entity.setCategory_json(c.getString(colid));
		}
		c.close();
		return entity;
	}

	
}
