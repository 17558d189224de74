/*
 * Names the cache table that Upgrade3to4 creates and its four columns. It also defines the two
 * string values used to mark a category as subscribed or not.
 */
package com.ixvofen.askteacher.database.table;

/**
 * 问题大类列表的缓存表
 */
public class QuestionTypeListCacheTable {
    public static final String TABLE_NAME = "question_type_list_table";

    /**
     * Upgrade3to4 creates this as the autoincrement integer key.
     */
    public static final String ID = "id";


    // 是否订阅过该问题大类？
    public static final String IS_STAR = "is_star";

    // CATEGORY_STAR 表示已订阅，CATEGORY_NORMAL 表示未订阅
    public static final String CATEGORY_STAR = "star";

    public static final String CATEGORY_NORMAL = "normal";

    // 问题大类的ID
    public static final String CATEGORY_ID = "category_id";


    // JSON字符串
    public static final String JSON_STRING = "json_string";

}
