/*
 * Maps UserEntity objects to and from rows of account_table, keyed by uid, through the shared
 * DatabaseHelper singleton. addOrUpdateAccount first looks for a row with the uid and then updates
 * it or inserts a new one. The readers rebuild entities column by column, either for every row or
 * for a single uid, and removeAccount empties the table. Each method asks DatabaseHelper for a
 * database on every call, so this class keeps no connection state of its own.
 */
package com.ixvofen.askteacher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvofen.askteacher.entity.UserEntity;

import java.util.ArrayList;
import java.util.List;

public class AccountDBTask {

    /**
     * The private constructor keeps this static-only helper from being instantiated.
     */
    private AccountDBTask() {

    }

    /**
     * Writable handle from the shared helper, used for the upsert, the full list and the delete.
     */
    private static SQLiteDatabase getWsd() {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        return dbHelper.getWritableDatabase();
    }

    /**
     * Readable handle; only getAccount reads through it.
     */
    private static SQLiteDatabase getRsd() {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        return dbHelper.getReadableDatabase();
    }

    /**
     * Writes every entity field, uid included, so an update overwrites every column with the
     * entity's current values, nulls among them. Example: for id 7, if a row with uid 7 exists it
     * is updated in place; otherwise a row is inserted with uid 7 instead of an autoincremented
     * key, because uid is set in cv.
     */
    public static void addOrUpdateAccount(UserEntity account) {
        ContentValues cv = new ContentValues();
        cv.put("uid", account.getId());
        cv.put("nickname", account.getNickname());
        cv.put("intro", account.getIntro());
        cv.put("avatar", account.getAvatar());
        cv.put("city", account.getCity());
        cv.put("is_expert", account.getIs_expert());
        cv.put("title", account.getTitle());
        cv.put("skill", account.getSkill());
        cv.put("company_id", account.getCompany_id());
        cv.put("email", account.getEmail());
        cv.put("mobile", account.getMobile());
        cv.put("token", account.getToken());
        cv.put("gender", account.getGender());
        cv.put("follow_city", account.getFollow_city());
        cv.put("follow_category", account.getFollow_category());

        // Only the count of this probe is used.
        Cursor c = getWsd().query("account_table", null,
                "uid=?",
                new String[] { account.getId() + "" }, null, null, null);
        // A count above zero means the uid is already stored, so the row is updated rather than
        // inserted, which would conflict on the primary key.
        if (c != null && c.getCount() > 0) {
            String[] args = new String[] { account.getId() + "" };
            getWsd().update("account_table", cv,
                    "uid=?", args);
        } else {
            // The null column hack only matters when cv is empty, and cv always holds the fields
            // put above.
            getWsd().insert("account_table",
                    "uid", cv);
        }
        c.close();
    }

    /**
     * Reads every row and copies each column back, uid included through setId. An empty table
     * gives an empty list, not null.
     */
    public static List<UserEntity> getAccountList() {
        List<UserEntity> accountList = new ArrayList<UserEntity>();
        String sql = "select * from account_table";
        Cursor c = getWsd().rawQuery(sql, null);
        while (c.moveToNext()) {
            UserEntity account = new UserEntity();
            int colid = c.getColumnIndex("nickname");
            account.setNickname(c.getString(colid));
            colid = c.getColumnIndex("token");
            account.setToken(c.getString(colid));
            colid = c.getColumnIndex("avatar");
            account.setAvatar(c.getString(colid));
            colid = c.getColumnIndex("city");
            account.setCity(c.getString(colid));
            colid = c.getColumnIndex("email");
            account.setEmail(c.getString(colid));
            colid = c.getColumnIndex("is_expert");
            // is_expert and company_id are declared text in the schema; getInt relies on SQLite
            // converting the stored text to an integer.
            account.setIs_expert(c.getInt(colid));
            colid = c.getColumnIndex("title");
            account.setTitle(c.getString(colid));
            colid = c.getColumnIndex("skill");
            account.setSkill(c.getString(colid));
            colid = c.getColumnIndex("company_id");
            account.setCompany_id(c.getInt(colid));
            colid = c.getColumnIndex("mobile");
            account.setMobile(c.getString(colid));
            colid = c.getColumnIndex("intro");
            account.setIntro(c.getString(colid));
            colid = c.getColumnIndex("uid");
            account.setId(c.getInt(colid));
            colid = c.getColumnIndex("gender");
            account.setGender(c.getInt(colid));
            colid = c.getColumnIndex("follow_city");
            account.setFollow_city(c.getString(colid));
            colid = c.getColumnIndex("follow_category");
            account.setFollow_category(c.getString(colid));
            accountList.add(account);
        }
        // The cursor is closed only after the loop has copied every row.
        c.close();
        return accountList;
    }

    /**
     * Returns null when no row matches id. Unlike getAccountList, uid is not copied onto the
     * result.
     */
    public static UserEntity getAccount(String id) {
        UserEntity account = null;
        String sql = "select * from account_table where uid = ?";
        // The id is bound as a parameter. Because uid is the primary key at most one row matches,
        // and moveToNext reads that row.
        Cursor c = getRsd().rawQuery(sql, new String[] { String.valueOf(id) });
        if (c.moveToNext()) {
            account = new UserEntity();
            int colid = c.getColumnIndex("token");
            account.setToken(c.getString(colid));
            colid = c.getColumnIndex("avatar");
            account.setAvatar(c.getString(colid));
            colid = c.getColumnIndex("city");
            account.setCity(c.getString(colid));
            colid = c.getColumnIndex("email");
            account.setEmail(c.getString(colid));
            colid = c.getColumnIndex("is_expert");
            account.setIs_expert(c.getInt(colid));
            colid = c.getColumnIndex("title");
            account.setTitle(c.getString(colid));
            colid = c.getColumnIndex("skill");
            account.setSkill(c.getString(colid));
            colid = c.getColumnIndex("company_id");
            account.setCompany_id(c.getInt(colid));
            colid = c.getColumnIndex("mobile");
            account.setMobile(c.getString(colid));
            colid = c.getColumnIndex("intro");
            account.setIntro(c.getString(colid));
            colid = c.getColumnIndex("nickname");
            account.setNickname(c.getString(colid));
            colid = c.getColumnIndex("gender");
            account.setGender(c.getInt(colid));
            colid = c.getColumnIndex("follow_city");
            account.setFollow_city(c.getString(colid));
            colid = c.getColumnIndex("follow_category");
            account.setFollow_category(c.getString(colid));

        }
        c.close();
        return account;
    }

    /**
     * Deletes every account row but keeps the table.
     */
    public static void removeAccount() {
        String sql = "delete from account_table";
        getWsd().execSQL(sql);
    }

}
