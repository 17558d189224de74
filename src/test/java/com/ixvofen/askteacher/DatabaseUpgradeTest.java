/*
 * Checks that a hand-built version 1 carmaster.db upgrades to version 5 with the same schema as a
 * fresh database and keeps its old draft. The DB tasks must then read and write on the upgraded
 * file. The file is swapped under the app by closing the helper and clearing the singletons that
 * hold the open database. schema() turns each table into a string of its columns, so the fresh and
 * upgraded databases can be compared with one equals.
 */
package com.ixvofen.askteacher;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvofen.askteacher.database.AccountDBTask;
import com.ixvofen.askteacher.database.CarMasterDBTask;
import com.ixvofen.askteacher.database.DatabaseHelper;
import com.ixvofen.askteacher.database.DraftDBManager;
import com.ixvofen.askteacher.database.QuestionTypeListCacheDBTask;
import com.ixvofen.askteacher.database.UserQuestionDBTask;
import com.ixvofen.askteacher.database.questionListBean.QuestionTypeListCacheEntity;
import com.ixvofen.askteacher.database.questionListBean.UserQuestionListCacheEntity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A version 1 carmaster.db (every upgrade step runs) upgrades to 5 and the DB tasks work on it. */
public class DatabaseUpgradeTest extends AppTestBase {

    private static void clear(Class<?> type, String name) throws Exception {
        // Nulls a static singleton by reflection, so the next getInstance opens the database file
        // that is there now.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Each table of the open database with its columns and types. */
    private static Map<String, String> schema() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        // Keyed by table name in sorted order, so a failing comparison prints the tables in a
        // stable order.
        Map<String, String> schema = new TreeMap<String, String>();
        Cursor tables = db.rawQuery("select name from sqlite_master where type = 'table'", null);
        while (tables.moveToNext()) {
            // table_info rows hold the column name at index 1 and the declared type at index 2, so
            // an entry reads like "uid integer,token text,".
            Cursor c = db.rawQuery("pragma table_info(" + tables.getString(0) + ")", null);
            StringBuilder columns = new StringBuilder();
            while (c.moveToNext()) {
                columns.append(c.getString(1)).append(' ').append(c.getString(2)).append(',');
            }
            c.close();
            schema.put(tables.getString(0), columns.toString());
        }
        tables.close();
        return schema;
    }

    @Test
    public void versionOneDatabaseUpgradesAndTheTasksWorkOnIt() throws Exception {
        // The app's start has already made a fresh database: keep its schema, put a version 1 file in its place.
        Map<String, String> fresh = schema();
        // The database the app made at start has at least these six tables.
        assertTrue(fresh.keySet().containsAll(Arrays.asList("account_table", "question_type_table", "draft_table",
                "car_master_list_table", "question_type_list_table", "user_question_list_table")));
        // The helper is closed and both singletons are cleared before the file is deleted, so
        // nothing keeps using the old file.
        DatabaseHelper.getInstance().close();
        clear(DatabaseHelper.class, "dbHelper");
        clear(DraftDBManager.class, "singleton");
        Application app = RuntimeEnvironment.getApplication();
        app.deleteDatabase("carmaster.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("carmaster.db"), null);
        // Version 1 tables have fewer columns; each gets one row so the upgrade must carry data
        // over.
        db.execSQL("create table account_table(uid integer primary key autoincrement, token text, nickname text)");
        db.execSQL("insert into account_table(uid, token, nickname) values(9, 'old', '旧账号')");
        db.execSQL("create table question_type_table(category_version text, category_json text)");
        db.execSQL("insert into question_type_table values('0', '[{\"id\":1,\"name\":\"维修\"}]')");
        db.execSQL("create table draft_table(id integer primary key autoincrement, category text, desc text,"
                + " title text, tag text, type integer, image_path text)");
        db.execSQL("insert into draft_table(category, title, type) values('101', '旧草稿', 1)");
        // Version 1 makes the helper run every upgrade step the next time the file is opened.
        db.setVersion(1);
        db.close();

        CarMasterApplication.updateAccount();
        // After the upgrade no current account is loaded, although the old table held uid 9.
        assertNull(CarMasterApplication.getAccount());
        assertEquals(5, DatabaseHelper.getInstance().getReadableDatabase().getVersion());
        // The upgraded schema must equal the fresh one, table by table and column by column with
        // types.
        assertEquals(fresh, schema());
        // The old draft is still found by its category "101".
        assertEquals("旧草稿", DraftDBManager.getInstance().getQuestion("101").getTitle());

        signIn("4");
        assertEquals("车主小陈", AccountDBTask.getAccountList().get(0).getNickname());
        // ShadowCloseGuard records objects dropped without close; the count must not grow across
        // getAccount.
        int open = ShadowCloseGuard.getErrors().size();
        assertEquals("车主小陈", CarMasterDBTask.getAccount("" + CarMasterApplication.getAccount().getId()).getNickname());
        assertEquals("no cursor left open", open, ShadowCloseGuard.getErrors().size());
        launch();
        // After launch, the car master list and the 24 flat categories are stored in the upgraded
        // database.
        assertEquals("王师傅", CarMasterDBTask.getCarMasterList().get(0).getNickname());
        assertEquals(24, CarMasterApplication.getInstance().getFlat().size());

        QuestionTypeListCacheEntity list = new QuestionTypeListCacheEntity();
        list.setIs_star("star");
        list.setCategory_id("1");
        list.setCategory_json("[1]");
        // Both list caches are written and read back by their keys on the upgraded tables.
        QuestionTypeListCacheDBTask.addOrUpdateQuestionTypeList(list);
        assertEquals("[1]", QuestionTypeListCacheDBTask.getCategoryListCacheByCategoryId(1, "star").getCategory_json());
        UserQuestionListCacheEntity mine = new UserQuestionListCacheEntity();
        mine.setType("question");
        mine.setJson_string("[2]");
        UserQuestionDBTask.addOrUpdateUserQuestionList(mine);
        assertEquals("[2]", UserQuestionDBTask.getQuestionListCacheByType("question").getJson_string());
    }
}
