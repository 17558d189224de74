package com.ixvofen.askteacher.utils;

import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.entity.UnreadEntity;
import com.ixvofen.askteacher.fragment.MineFragment;

/**
 * 小红点：保存服务器返回的未读信息并刷新"我的"页面上的红点
 */
public class RedPointUtils {

    /**
     * A null entity (a reply without "unread") changes nothing.
     */
    public static void updateRedPoint(UnreadEntity unreadEntity) {
        if (unreadEntity == null) {
            return;
        }
        CarMasterApplication.setUnreadEntity(unreadEntity);
        // Skips the points that MineFragment has not created yet.
        MineFragment.updateReadPoint(0, 0);
    }
}
