/*
 * Names the draft table and its seven column keys. It also defines two integer codes that tell a
 * question draft from an answer draft.
 */
package com.ixvofen.askteacher.database.table;

public class DraftTable {
    /**
     * desc is an SQL keyword, as in ORDER BY ... DESC. Any statement that uses the DESC column
     * name must quote it.
     */
    public static final String TABLE_NAME = "draft_table";
    // 草稿编号
    public static final String ID = "id";

    // 草稿类型
    public static final String TYPE = "type";

    // 标题
    public static final String TITLE = "title";

    // 详细描述
    public static final String DESC = "desc";

    // 问题大类
    public static final String CATEGORY = "category";

    // 标签
    public static final String TAG = "tag";

    // 图片路径
    public static final String IMAGE_PATH = "image_path";

    // 问题
    public static final int TYPE_QUESTION = 1;

    // 回答
    public static final int TYPE_ANSWER = 2;
}
