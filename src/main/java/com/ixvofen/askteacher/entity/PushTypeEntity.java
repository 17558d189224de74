/*
 * Bean for one push payload: a type string, an int id, a title and an UnreadEntity, each exposed
 * by a getter and setter pair. toString prints all four fields and hands the unread part to that
 * object's own toString, so a null unread prints as "null".
 */
package com.ixvofen.askteacher.entity;

/**
 * 推送内容（PushEntity 的 "askcar"）：类型见 PushType，id 是问题或回答的 id
 */
public class PushTypeEntity {

    private String type;
    /**
     * A primitive int, so it stays 0 when nothing sets it.
     */
    private int id;
    private String title;
    private UnreadEntity unread;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public UnreadEntity getUnread() {
        return unread;
    }

    public void setUnread(UnreadEntity unread) {
        this.unread = unread;
    }

    @Override
    public String toString() {
        return "PushTypeEntity{" +
                "type='" + type + '\'' +
                ", id=" + id +
                ", title='" + title + '\'' +
                ", unread=" + unread +
                '}';
    }
}
