/*
 * Holds one answer and can be written to a Parcel and rebuilt from one. writeToParcel and the
 * Parcel constructor must keep the same order: three ints, two strings, a presence byte, and then
 * the last message's content only when that byte is 1. Only that content crosses the parcel; any
 * other MessageLastEntity fields come back unset. CREATOR is what Android uses to rebuild
 * instances.
 */
package com.ixvofen.askteacher.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 回答
 * Parcelable, because a new answer returns to the question screen in an intent ("answer_entity").
 */
public class AnswerEntity implements Parcelable {

    private int id;
    private int question_id;
    private int user_id;
    // 文字，或图片消息 <media id="…" width="…" height="…">
    private String content;
    // 时间（"yyyy-MM-dd HH:mm:ss" 或 Unix 时间戳），见 TimeTextView.setTime
    private String dateadd;
    // 对话中的最后一条消息，可能为 null
    private MessageLastEntity last_message;

    /**
     * An empty constructor, so an answer can be built field by field through the setters.
     */
    public AnswerEntity() {
    }

    protected AnswerEntity(Parcel in) {
        id = in.readInt();
        question_id = in.readInt();
        user_id = in.readInt();
        content = in.readString();
        dateadd = in.readString();
        // Reads the presence flag written by writeToParcel; 0 leaves last_message null.
        if (in.readByte() != 0) {
            last_message = new MessageLastEntity();
            last_message.setContent(in.readString());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(question_id);
        dest.writeInt(user_id);
        dest.writeString(content);
        dest.writeString(dateadd);
        // The flag byte lets a null last_message survive the round trip, since the reader has to
        // know whether a string follows.
        dest.writeByte((byte) (last_message != null ? 1 : 0));
        if (last_message != null) {
            dest.writeString(last_message.getContent());
        }
    }

    @Override
    public int describeContents() {
        // The parcel carries no file descriptors, so 0.
        return 0;
    }

    public static final Creator<AnswerEntity> CREATOR = new Creator<AnswerEntity>() {
        @Override
        public AnswerEntity createFromParcel(Parcel in) {
            return new AnswerEntity(in);
        }

        @Override
        public AnswerEntity[] newArray(int size) {
            // Only allocates the array; its slots stay null.
            return new AnswerEntity[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(int question_id) {
        this.question_id = question_id;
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

    public MessageLastEntity getLast_message() {
        return last_message;
    }

    public void setLast_message(MessageLastEntity last_message) {
        this.last_message = last_message;
    }
}
