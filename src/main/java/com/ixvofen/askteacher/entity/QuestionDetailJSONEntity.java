/*
 * Mirrors a question detail response: a boolean result, a message, a single QuestionEntity as
 * data, and the unread ids.
 */
package com.ixvofen.askteacher.entity;

/**
 *  问题详情的JSON数据
 *  会被转换成QuestionDetailJSONEntity
 *  这个实体和JSON字符串直接对应
 */
public class QuestionDetailJSONEntity {
    /**
     * Because this is a primitive, an unset result reads as false rather than null.
     */
    private boolean result;
    /**
     * Read through getMessage; set through setMsg, which matches the JSON key.
     */
    private String msg;

    /**
     * data and unread stay null until their setters run.
     */
    private QuestionEntity data;
    private UnreadEntity unread;

    public UnreadEntity getUnread() {
        return unread;
    }

    public void setUnread(UnreadEntity unread) {
        this.unread = unread;
    }

    public String getMessage() {
        return msg;
    }

    public void setMsg(String message) {
        this.msg = message;
    }

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    /**
     * Returns null if no data was set.
     */
    public QuestionEntity getData() {
        return data;
    }

    public void setData(QuestionEntity data) {
        this.data = data;
    }
}
