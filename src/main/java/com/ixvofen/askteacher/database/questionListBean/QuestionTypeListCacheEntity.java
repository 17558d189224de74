/*
 * Holds one question type list cache entry in memory: a star flag, a category id and category JSON
 * text. Each value is a String with a plain getter and setter.
 */
package com.ixvofen.askteacher.database.questionListBean;

public class QuestionTypeListCacheEntity {

       // 是否订阅过该问题大类
    private String is_star;

    private String category_id;

    private String category_json;


    //Getter and Setter

    public String getIs_star() {
        return is_star;
    }


    /**
     * Accepts any string. Nothing here limits it to the star and normal values defined in
     * QuestionTypeListCacheTable.
     */
    public void setIs_star(String is_star) {
        this.is_star = is_star;
    }


    public String getCategory_id() {
        return category_id;
    }


    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public String getCategory_json() {
        return category_json;
    }


    public void setCategory_json(String category_json) {
        this.category_json = category_json;
    }

    @Override
    public String toString() {
        // is_star is printed without quotes, while the other two values are wrapped in single
        // quotes. A null field prints as null.
        return "QuestionTypeListCacheEntity{" +
                "is_star=" + is_star +
                ", category_id='" + category_id + '\'' +
                ", category_json='" + category_json + '\'' +
                '}';
    }
}
