/*
 * Reads and writes string settings in a private SharedPreferences file of their own, kept apart
 * from the app's other preference files. Each call opens that file by its name through
 * getPreferences.
 */
package com.ixvofen.askteacher.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 服务器下发的设置（find_school、find_teacher、teacher_communication 的链接），
 * 与应用自己的设置分开保存
 */
public class SettingHelper {

    private static final String NAME = "ask_teacher_server_settings";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getSharedPreferences(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    /**
     * apply() writes to disk in the background, so a read right after this call already sees the
     * new value from memory.
     */
    public static void setEditor(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }
}
