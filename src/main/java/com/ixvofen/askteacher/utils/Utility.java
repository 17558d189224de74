package com.ixvofen.askteacher.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ixvofen.askteacher.CarMasterApplication;

/**
 * 常用工具
 */
public class Utility {

    public static int dip2px(int dipValue) {
        float density = CarMasterApplication.getContext().getResources().getDisplayMetrics().density;
        return (int) (dipValue * density + 0.5f);
    }

    /**
     * True when some activity can answer the intent (e.g. a camera app for ACTION_IMAGE_CAPTURE).
     */
    public static boolean isIntentSafe(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        return !packageManager.queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Android 4.4 (KitKat) or later: the picker uses ACTION_OPEN_DOCUMENT.
     */
    public static boolean isKK() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
