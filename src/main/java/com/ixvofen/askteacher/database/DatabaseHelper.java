/*
 * Defines the schema of the SQLite database carmaster.db at version 5 and gives the database
 * package one shared helper. onCreate builds all six tables on a fresh install. On an existing
 * install, onUpgrade runs, in ascending order, every step newer than the stored version, so a
 * database at any earlier version ends with the same tables. getInstance creates the helper lazily
 * from the application context, and the task classes ask it for readable or writable databases.
 */
package com.ixvofen.askteacher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.database.dbUpgrade.Upgrade2to3;
import com.ixvofen.askteacher.database.dbUpgrade.Upgrade3to4;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "carmaster.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs. A new table must be
	 * added both to onCreate and as a step in onUpgrade.
	 */
	private static final int DATABASE_VERSION = 5;
	/**
	 * Created lazily by the synchronized getInstance.
	 */
	private static DatabaseHelper dbHelper = null;

	/**
	 * uid is an autoincrement primary key, but AccountDBTask writes it explicitly from the entity
	 * id.
	 */
	public static final String CREATE_ACCOUNT_TABLE_SQL = "create table "
			+ "account_table" + "(" + "uid"
			+ " integer primary key autoincrement," + "token"
			+ " text," + "nickname" + " text,"
			+ "intro" + " text," + "avatar"
			+ " text," + "email" + " text," + "city"
			+ " text," + "gender" + " integer,"
			+ "mobile" + " text,"
			+ "is_expert" + " text," + "title"
			+ " text," + "skill" + " text,"
			+ "company_id" + " text," + "json text,"
			+ "follow_city" + " text,"
			+ "follow_category" + " text);";

	public static final String CREATE_QUESTION_TYPE_LIST_CACHE_TABLE_SQL = "create table "
			+ "question_type_list_table" + "("
			+ "id"
			+ " integer primary key autoincrement,"
			+ "is_star"
			+ " text,"
			+ "category_id"
			+ " text,"
			+ "json_string" + " text);";

	public static final String CREATE_USER_QUESTION_LIST_CACHE_TABLE_SQL = "create table "
			+ "user_question_list_table" + "("
			+ "id"
			+ " integer primary key autoincrement,"
			+ "type"
			+ " text,"
			+ "json_string" + " text);";
	
	/**
	 * There is no key column; QuestionTypeDBTask keeps a single row by deleting the rows of other
	 * versions.
	 */
	static final String CREATE_QUESTION_TYPE_TABLE_SQL = "create table "
			+ "question_type_table"
			+ "("
			+ "category_version" + " text,"
			+ "category_json" + " text);";
	
	/**
	 * type marks the kind of draft; DraftDBManager writes DraftTable.TYPE_QUESTION and its lookup
	 * filters on type = 1.
	 */
	static final String CREATE_DRAFTS_TABLE_SQL = "create table "
			+ "draft_table" + "(" + "id"
			+ " integer primary key autoincrement," + "category"
			+ " text," + "desc" + " text,"
			+ "title" + " text," + "tag" + " text,"
			+ "type" + " integer," + "image_path"
			+ " text);";

	/**
	 * A single text column holding a JSON list, which CarMasterDBTask keeps as one row.
	 */
	static final String CREATE_CARMASTER_LIST_TABLE_SQL = "create table "
			+ "car_master_list_table"
			+ "(" + "car_master_json" + " text);";


	/**
	 * Package-private; other code obtains the helper through getInstance.
	 */
	DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		// A fresh install gets the current schema directly, and onUpgrade is not called.
		sqLiteDatabase.execSQL(CREATE_ACCOUNT_TABLE_SQL);
		createOtherTable(sqLiteDatabase);
	}

	private void createOtherTable(SQLiteDatabase sqLiteDatabase) {
		sqLiteDatabase.execSQL(CREATE_QUESTION_TYPE_TABLE_SQL);
		sqLiteDatabase.execSQL(CREATE_DRAFTS_TABLE_SQL);
		sqLiteDatabase.execSQL(CREATE_CARMASTER_LIST_TABLE_SQL);
		sqLiteDatabase.execSQL(CREATE_QUESTION_TYPE_LIST_CACHE_TABLE_SQL);
		sqLiteDatabase.execSQL(CREATE_USER_QUESTION_LIST_CACHE_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion,
			int newVersion) {
		// Databases below version 2 lack the car master list table, so it is created here.
		if (oldVersion < 2) {
			sqLiteDatabase.execSQL(CREATE_CARMASTER_LIST_TABLE_SQL);
		}
		
		// These are separate ifs, not else-if, so a version 1 database runs all four steps in
		// order: 2, 3, 4 and 5.
		if (oldVersion<3){
			Upgrade2to3.upgrade(sqLiteDatabase);
		}
		
		if (oldVersion<4){
			Upgrade3to4.upgrade(sqLiteDatabase);
		}
		
		if (oldVersion<5){
			// Databases at version 4 or older gain the user question list cache.
			sqLiteDatabase.execSQL(CREATE_USER_QUESTION_LIST_CACHE_TABLE_SQL);
		}

	}

	@SuppressWarnings("unused")
    private void deleteAllTableExceptAccount(SQLiteDatabase sqLiteDatabase) {
		String drop = "DROP TABLE IF EXISTS "
				+ "draft_table";
		sqLiteDatabase.execSQL(drop);
	}

	/**
	 * Synchronized so that concurrent first calls build only one helper. The application context
	 * must already be available.
	 */
	public static synchronized DatabaseHelper getInstance() {
		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(CarMasterApplication.getContext());
		}
		return dbHelper;
	}

}
