/*
 * Adds the question type list cache table when the database moves from schema 3 to schema 4. The
 * table has an autoincrement id plus text columns for the star flag, the category id and a JSON
 * string.
 */
package com.ixvofen.askteacher.database.dbUpgrade;

import android.database.sqlite.SQLiteDatabase;

import com.ixvofen.askteacher.database.table.QuestionTypeListCacheTable;

public class Upgrade3to4 {

    public static void upgrade(SQLiteDatabase db){
        // Nothing is dropped first, so this step expects that the table does not exist yet.
        db.execSQL("create table " + QuestionTypeListCacheTable.TABLE_NAME +
                "("
                + QuestionTypeListCacheTable.ID + " integer primary key autoincrement,"
                + QuestionTypeListCacheTable.IS_STAR + " text,"
                + QuestionTypeListCacheTable.CATEGORY_ID + " text,"
                + QuestionTypeListCacheTable.JSON_STRING + " text"
                + ");");
    }
}
