/*
 * Holds one question type table row in memory: the version of the category data and the category
 * JSON text. It is filled either through the setters or through the two-argument constructor.
 */
package com.ixvofen.askteacher.entity;

/**
 * 保存QuestionTypeEntity的表的实体
 */

public class QuestionTypeDBEntity {


    //问题大类数据的版本
    private String category_version;
    //问题大类json数据
    private String category_json;

    public String getCategory_version() {
        return category_version;
    }

    public void setCategory_version(String category_version) {
        this.category_version = category_version;
    }

    public String getCategory_json() {
        return category_json;
    }

    public void setCategory_json(String category_json) {
        this.category_json = category_json;
    }

    //无参构造函数
    public QuestionTypeDBEntity() {
    }


    /**
     * The version comes first and the JSON second. Swapping the arguments still compiles, since
     * both are Strings, but stores each value in the other field.
     */
    public QuestionTypeDBEntity(String category_version, String category_json) {
        this.category_json = category_json;
        this.category_version = category_version;
    }

    @Override
    public String toString() {
        // Both values are wrapped in single quotes, and a null value prints as null.
        return "QuestionTypeDBEntity{" +
                "category_version='" + category_version + '\'' +
                ", category_json='" + category_json + '\'' +
                '}';
    }
}
