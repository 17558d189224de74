/*
 * Names the user question list table and its id, type and JSON columns. It also defines three
 * string values for the type column, so one table can keep question, answer and follow lists
 * apart.
 */
package com.ixvofen.askteacher.database.table;

public class UserQuestionTable {
    public final static String TABLE_NAME = "user_question_list_table";

    // 主键
    public final static String ID = "id";

    // 类型：问题、回答、订阅 。。。
    public final static String TYPE= "type";

    // json串
    public final static String JSON_STRING = "json_string";


    // 代表我的问题
    public final static String TYPE_REQUEST = "question";

    // 代表我的回答
    public final static String TYPE_RESPONSE = "response";

    // 代表我的关注
    public final static String TYPE_FOLLOW = "follow";
}
