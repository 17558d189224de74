/*
 * Saves and reads question drafts in draft_table through a lazily built singleton. The singleton
 * holds a writable and a readable database taken from DatabaseHelper. insertQuestion adds a new
 * row on each call, tagged with the question type, and getQuestion returns the newest draft for a
 * category. The remove methods delete all drafts, one draft by id, or every draft in a category.
 */
package com.ixvofen.askteacher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvofen.askteacher.database.table.DraftTable;
import com.ixvofen.askteacher.entity.QuestionEntity;

public class DraftDBManager {

    private SQLiteDatabase wsd = null;
    private SQLiteDatabase rsd = null;
    private static DraftDBManager singleton = null;

    private DraftDBManager() {

    }

    /**
     * Not synchronized, unlike DatabaseHelper.getInstance. The handles are taken once and reused
     * on every later call.
     */
    public static DraftDBManager getInstance() {
        if (singleton == null) {
            DatabaseHelper dbHelper = DatabaseHelper.getInstance();
            SQLiteDatabase wsd = dbHelper.getWritableDatabase();
            SQLiteDatabase rsd = dbHelper.getReadableDatabase();
            singleton = new DraftDBManager();
            singleton.wsd = wsd;
            singleton.rsd = rsd;
        }
        return singleton;
    }

    /**
     * Always inserts, so repeated saves for one category add rows, and getQuestion picks the
     * highest id. Example: two saves for category "A" get ids 3 and 4, and getQuestion("A")
     * returns the draft with id 4.
     */
    public void insertQuestion(String category, String title,
            String description, String tag, String imagePath) {
        ContentValues cv = new ContentValues();
        cv.put("category", category);
        cv.put("title", title);
        cv.put("desc", description);
        cv.put("tag", tag);
        cv.put("image_path", imagePath);
        cv.put("type", DraftTable.TYPE_QUESTION);
        wsd.insert("draft_table", "id", cv);
    }

    /**
     * Returns the newest matching draft, or null; tag and category are not copied onto the entity.
     */
    public QuestionEntity getQuestion(String category) {
        QuestionEntity questionEntity = null;
        // Sorting by id descending puts the newest draft first, where moveToNext lands.
        String sql = "select * from draft_table"
                + " where category = ?"
                + " and type = 1"
                + " order by "
                + "id desc";
        Cursor c = rsd.rawQuery(sql, new String[] { String.valueOf(category) });
        if (c.moveToNext()) {
            questionEntity = new QuestionEntity();
            int colid = c.getColumnIndex("title");
            questionEntity.setTitle(c.getString(colid));
            colid = c.getColumnIndex("id");
            questionEntity.setId(c.getInt(colid));
            colid = c.getColumnIndex("desc");
            questionEntity.setDescription(c.getString(colid));
            colid = c.getColumnIndex("image_path");
            questionEntity.setImage_path(c.getString(colid));
        }
        c.close();
        return questionEntity;
    }

    /**
     * Deletes every draft in every category.
     */
    public void remove() {
        String sql = "delete from draft_table";
        wsd.execSQL(sql);
    }

    public void remove(String id) {
        String sql = "delete from draft_table"
                + " where id = ?";
        // The id is bound as a string; SQLite converts it to a number to compare it with the
        // integer id column.
        wsd.execSQL(sql, new Object[] { String.valueOf(id) });
    }

    public void removeCategory(String category) {
        String sql = "delete from draft_table"
                + " where category = ?";
        wsd.execSQL(sql, new Object[] { String.valueOf(category) });
    }

    public void removeCategoryByContent(String category, String content) {
        String sql = "delete from draft_table"
                + " where category = ?";
        wsd.execSQL(sql, new Object[] { String.valueOf(category) });
    }

}
