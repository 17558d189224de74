/*
 * Stand-in for the Umeng analytics SDK (not served): not the real service. Nothing is collected
 * or sent; the calls the app makes are accepted and do nothing.
 */
package com.umeng.analytics;

import android.content.Context;

/**
 * Page-session hooks the screens call from onResume and onPause.
 */
public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
