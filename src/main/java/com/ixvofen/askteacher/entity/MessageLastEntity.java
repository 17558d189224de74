/*
 * Plain holder for one string field, read and written only through its getter and setter.
 */
package com.ixvofen.askteacher.entity;

/**
 * 一个回答的最后一条消息（"last_message"）
 */
public class MessageLastEntity {

    // 文字，或图片消息 <media id="…" width="…" height="…">
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
