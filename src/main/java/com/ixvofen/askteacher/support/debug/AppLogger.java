/*
 * Sends info and debug messages to the platform log under a single fixed tag.
 */
package com.ixvofen.askteacher.support.debug;

import android.util.Log;

/**
 * 日志，统一使用一个 tag
 */
public class AppLogger {

    private static final String TAG = "AskTeacher";

    public static void i(String msg) {
        // String.valueOf turns a null message into the text "null" before it is logged.
        Log.i(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
