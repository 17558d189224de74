/*
 * Names the account table and its columns as string constants, which Upgrade2to3 joins into its
 * create table statement. Each constant's value is the real SQL column name, so renaming a
 * constant's value changes the schema. Code that reads or writes accounts must use the same
 * constants.
 */
package com.ixvofen.askteacher.database.table;

public class AccountTable {
    /**
     * The 2-to-3 upgrade drops and recreates the table by this name. If the value changed, a table
     * stored under the old name would be left in place.
     */
    public static final String TABLE_NAME = "account_table";

    // 标识用户身份的唯一Id（自动增长）
    public static final String UID = "uid";

    // 与服务器通信用的令牌
    public static final String TOKEN = "token";

    // 用户昵称
    public static final String NICK_NAME = "nickname";

    // 用户个人简介
    public static final String INTRO = "intro";

    // 头像
    public static final String AVATAR = "avatar";

    // 邮箱
    public static final String EMAIL = "email";

    // 城市
    public static final String CITY = "city";

    // 性别
    public static final String GENDER = "gender";

    // 电话
    public static final String MOBILE = "mobile";

    // 专家身份
    public static final String IS_EXPERT = "is_expert";

    // 公司职务
    public static final String TITLE = "title";

    // 专家资质描述
    public static final String SKILL = "skill";

    // 资质所有单位
    public static final String COMPANY_ID = "company_id";

    // 用户数据字符串
    public static final String INFOJSON = "json";

    // 用户订阅的城市总和
    public static final String FOLLOW_CITY = "follow_city";

    // 用户订阅问题类型总和
    public static final String FOLLOW_CATEGORY = "follow_category";

}
