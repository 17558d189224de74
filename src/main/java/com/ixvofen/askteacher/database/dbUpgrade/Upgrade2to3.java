/*
 * Rebuilds the account table when the database moves from schema 2 to schema 3. It drops any
 * existing account table and then creates it again with the columns named in AccountTable. Because
 * the drop comes first, any account rows stored before the upgrade are lost.
 */
package com.ixvofen.askteacher.database.dbUpgrade;

import android.database.sqlite.SQLiteDatabase;

import com.ixvofen.askteacher.database.table.AccountTable;

public class Upgrade2to3 {

    public static void upgrade(SQLiteDatabase db){
        // IF EXISTS lets the drop succeed even when no account table exists. Dropping first means
        // the create below cannot clash with an existing table of the same name.
        db.execSQL("DROP TABLE IF EXISTS " + AccountTable.TABLE_NAME);
        // uid is the autoincrement key and gender is stored as an integer. Every other column,
        // including is_expert, is text.
        db.execSQL("create table " + AccountTable.TABLE_NAME +
                "("
                + AccountTable.UID + " integer primary key autoincrement,"
                + AccountTable.TOKEN + " text,"
                + AccountTable.NICK_NAME + " text,"
                + AccountTable.INTRO + " text,"
                + AccountTable.AVATAR + " text,"
                + AccountTable.EMAIL + " text,"
                + AccountTable.CITY + " text,"
                + AccountTable.GENDER + " integer,"
                + AccountTable.MOBILE + " text,"
                + AccountTable.IS_EXPERT + " text,"
                + AccountTable.TITLE + " text,"
                + AccountTable.SKILL + " text,"
                + AccountTable.COMPANY_ID + " text,"
                + AccountTable.INFOJSON + " text,"
                + AccountTable.FOLLOW_CITY + " text,"
                + AccountTable.FOLLOW_CATEGORY + " text"
                + ");");
    }
}
