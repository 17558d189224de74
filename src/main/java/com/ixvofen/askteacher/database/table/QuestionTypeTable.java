/*
 * Names the question type table and its two columns, a category version and category JSON. These
 * match the two fields of QuestionTypeDBEntity.
 */
package com.ixvofen.askteacher.database.table;

public class QuestionTypeTable {

    /**
     * Create / Update Table;
     */
    public static final String TABLE_NAME = "question_type_table";
    public static final String CATEGORY_VERSION = "category_version";
    public static final String CATEGORY_JSON = "category_json";
}
