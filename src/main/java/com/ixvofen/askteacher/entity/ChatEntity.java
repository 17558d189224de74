/*
 * Plain holder for one chat message under an answer: its own id, answer_id, the sender, the
 * content and the time. Every field is read and written through a plain getter and setter with no
 * checks, and the ints default to 0 until they are set.
 */
package com.ixvofen.askteacher.entity;

/**
 * 一个回答的对话中的一条消息
 */
public class ChatEntity {

    private int id;
    private int answer_id;
    // 发送者
    private int user_id;
    // 文字，或图片消息 <media id="…" width="…" height="…">
    private String content;
    // 时间（"yyyy-MM-dd HH:mm:ss" 或 Unix 时间戳）
    private String dateadd;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAnswer_id() {
        return answer_id;
    }

    public void setAnswer_id(int answer_id) {
        this.answer_id = answer_id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDateadd() {
        return dateadd;
    }

    public void setDateadd(String dateadd) {
        this.dateadd = dateadd;
    }
}
