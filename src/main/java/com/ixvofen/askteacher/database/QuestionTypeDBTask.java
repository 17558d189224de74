/*
 * Stores the question category list as JSON, tagged with a version string, in question_type_table.
 * The writer upserts the row for the given version and then deletes the rows of every other
 * version, so the table holds at most one version. The reader returns the first row it finds.
 * Every call fetches its database from the DatabaseHelper singleton.
 */
package com.ixvofen.askteacher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvofen.askteacher.entity.QuestionTypeDBEntity;

public class QuestionTypeDBTask {

	private QuestionTypeDBTask() {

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
	 * Upserts keyed by category_version and drops the rows of other versions, so a new version
	 * replaces the old one.
	 */
	public static void addOrUpdateQuestionType(QuestionTypeDBEntity questionType) {
		ContentValues cv = new ContentValues();
		cv.put("category_version",
				questionType.getCategory_version());
		cv.put("category_json", questionType.getCategory_json());

		Cursor c = getWsd().query("question_type_table", null,
				"category_version=?",
				new String[] { questionType.getCategory_version() }, null,
				null, null);
		// A count above zero means this version is already stored, so only its JSON is replaced.
		if (c != null && c.getCount() > 0) {
			String[] args = new String[] { questionType.getCategory_version() };
			getWsd().update("question_type_table", cv,
					"category_version=?", args);
		} else {
			getWsd().insert("question_type_table",
					"category_version", cv);
		}
		c.close();
		// "is not" treats NULL as a value, so rows with a null version are removed as well, which
		// "!=" would skip. Example: saving version "5" over a stored "4" finds no match, inserts
		// "5", then deletes "4".
		getWsd().delete("question_type_table", "category_version is not ?",
				new String[] { questionType.getCategory_version() });
	}

	/**
	 * Reads the one row that addOrUpdateQuestionType keeps; null on an empty table.
	 */
	public static QuestionTypeDBEntity getQuestionTypeDBEntity() {
		QuestionTypeDBEntity questionType = null;
		String sql = "select * from question_type_table";
		Cursor c = getRsd().rawQuery(sql, null);
		if (c.moveToNext()) {
			questionType = new QuestionTypeDBEntity();
			int colid = c.getColumnIndex("category_version");
			questionType.setCategory_version(c.getString(colid));
			colid = c.getColumnIndex("category_json");
			questionType.setCategory_json(c.getString(colid));
		}
		c.close();

		return questionType;
	}
}
