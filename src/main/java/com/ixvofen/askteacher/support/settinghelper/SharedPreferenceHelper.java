/*
 * Reads and writes string and int values in one private preferences file, with overloads chosen by
 * the type of the default value or the value being saved.
 */
package com.ixvofen.askteacher.support.settinghelper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用自己的设置（城市、红点、第三方登录方式等），保存在一个 SharedPreferences 文件中
 */
public class SharedPreferenceHelper {

    private static final String NAME = "ask_teacher_preferences";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getSharedPreferences(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static int getSharedPreferences(Context context, String key, int defaultValue) {
        // As with any SharedPreferences, reading a key with a getter of a different type than it
        // was saved with throws ClassCastException.
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void setEditor(Context context, String key, String value) {
        // apply() updates the in-memory values at once and writes them to disk in the background.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void setEditor(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }
}
