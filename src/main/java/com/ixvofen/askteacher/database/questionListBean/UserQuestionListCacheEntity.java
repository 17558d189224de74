package com.ixvofen.askteacher.database.questionListBean;

/**
 * One row of the user question cache table, matching the type and json_string columns.
 */
public class UserQuestionListCacheEntity {

    // 列表类型，如 "follow"、"response"
    private String type;

    // 列表的 JSON 字符串
    private String json_string;


    //Getter and Setter

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getJson_string() {
        return json_string;
    }

    public void setJson_string(String json_string) {
        this.json_string = json_string;
    }
}
