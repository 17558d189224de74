package com.ixvofen.askteacher.utils;

import android.text.TextUtils;
import android.widget.Toast;

import com.ixvofen.askteacher.CarMasterApplication;

/**
 * 短提示，使用应用的 Context，所以在页面关闭后也能显示
 */
public class ToastUtils {

    /**
     * An empty or null message (e.g. a reply without "msg") shows nothing.
     */
    public static void showShort(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        Toast.makeText(CarMasterApplication.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(int resId) {
        Toast.makeText(CarMasterApplication.getContext(), resId, Toast.LENGTH_SHORT).show();
    }
}
