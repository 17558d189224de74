/*
 * Mirrors a question list response: a boolean result, a list of QuestionEntity as data, and an
 * UnreadEntity with unread ids. It has the same result, data and unread shape as the detail entity
 * but no message.
 */
package com.ixvofen.askteacher.entity;

import java.util.List;

/**
 *  问题列表的JSON数据
 *  会被转换成QuestionListJSONEntity
 *  这个实体和JSON字符串直接对应
 */
public class QuestionListJSONEntity {
    private boolean result;

    private UnreadEntity unread;

    public UnreadEntity getUnread() {
        return unread;
    }

    public void setUnread(UnreadEntity unread) {
        this.unread = unread;
    }

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    /**
     * Stays null until setData is called, so an absent list reads as null, not as an empty list.
     */
    private List<QuestionEntity> data;

    public List<QuestionEntity> getData() {
        return data;
    }

    public void setData(List<QuestionEntity> data) {
        this.data = data;
    }
}
