/*
 * Caches a list of users as a single JSON string in car_master_list_table and parses it back with
 * fastjson. addOrUpdateCarMasterList clears the table before it inserts, so one row remains after
 * each save. getCarMasterList turns the stored JSON back into entities. The class also reads one
 * account row by uid and can empty the list table. Every method gets its database from the
 * DatabaseHelper singleton.
 */
package com.ixvofen.askteacher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.ixvofen.askteacher.entity.UserEntity;

import java.util.ArrayList;
import java.util.List;

public class CarMasterDBTask {

    private CarMasterDBTask() {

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
     * Deletes every row first (an empty where clause with no arguments matches all rows) and then
     * inserts the new string, so each save replaces the previous list.
     */
    public static void addOrUpdateCarMasterList(String carMasterListStr) {
        ContentValues cv = new ContentValues();
        cv.put("car_master_json", carMasterListStr);

        getWsd().delete("car_master_list_table", "",
                new String[] {});
        getWsd().insert("car_master_list_table", "", cv);
    }

    /**
     * Parses each non-empty JSON cell. An empty table, or a row holding an empty string, gives an
     * empty list.
     */
    public static List<UserEntity> getCarMasterList() {
        List<UserEntity> carMasterList = new ArrayList<UserEntity>();
        String sql = "select * from car_master_list_table";
        Cursor c = getWsd().rawQuery(sql, null);
        while (c.moveToNext()) {
            int colid = c.getColumnIndex("car_master_json");
            String carMasterJSON = c.getString(colid);
            if (carMasterJSON != null && carMasterJSON.length() > 0) {
                // Each parse replaces the list instead of appending to it, so with several rows
                // the last one read wins.
                carMasterList = JSON.parseArray(carMasterJSON,
                        UserEntity.class);
            }
        }
        c.close();
        return carMasterList;
    }

    /**
     * Reads account_table, not car_master_list_table; returns null when no uid matches.
     */
    public static UserEntity getAccount(String id) {
        UserEntity account = null;
        String sql = "select * from account_table where uid = ?";
        Cursor c = getRsd().rawQuery(sql, new String[] { String.valueOf(id) });
        // Unlike AccountDBTask.getAccount, this does not read gender, follow_city or
        // follow_category, so those fields keep whatever UserEntity sets by default.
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
        }
        c.close();
        return account;
    }

    /**
     * Empties the list table, so the next getCarMasterList returns an empty list.
     */
    public static void removeCarMasterList() {
        String sql = "delete from car_master_list_table";
        getWsd().execSQL(sql);
    }

}
