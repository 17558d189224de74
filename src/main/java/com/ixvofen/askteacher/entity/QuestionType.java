/*
 * Recursive category node: an id and a name plus a children list of the same type, so a category
 * tree is one list of top-level nodes, each holding its subcategories.
 */
package com.ixvofen.askteacher.entity;

import java.util.List;

/**
 * 问题分类，大类的 children 是它的小类
 */
public class QuestionType {

    private int id;
    private String name;
    /**
     * Same type as the parent, so the class itself puts no limit on nesting depth.
     */
    private List<QuestionType> children;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<QuestionType> getChildren() {
        return children;
    }

    public void setChildren(List<QuestionType> children) {
        this.children = children;
    }
}
