package com.ixvofen.askteacher.utils;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * 读取主题属性
 */
public class ThemeUtility {

    /**
     * The theme's dimension for attr in pixels, or defaultValue when the theme has none.
     */
    public static int getDimensionPixelSize(Context context, int attr, int defaultValue) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int value = a.getDimensionPixelSize(0, defaultValue);
        a.recycle();
        return value;
    }
}
