/*
 * Holds one question with its answers and a user map, and carries it between screens as a
 * Parcelable. writeToParcel and the Parcel constructor mirror each other field by field, and the
 * write order must match the read order exactly, since a Parcel stores no field names. The user
 * map is flattened into a count followed by key/value pairs, with -1 marking a null map, so that a
 * null map comes back null rather than empty. CREATOR is the hook Android uses to rebuild the
 * object from a Parcel.
 */
package com.ixvofen.askteacher.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 问题
 * Lists carry the users of the question and its answers, keyed by user id; the detail screen gets
 * its answers in "answers". Parcelable, because a question travels in intents ("question_entity").
 */
public class QuestionEntity implements Parcelable {

    private int id;
    // 提问者
    private int user_id;
    private int category_id;
    private String title;
    private String description;
    // 分类名称，逗号分隔
    private String tag;
    // 图片的 media id，没有图片时为空
    private String attachment;
    // 草稿的本地图片路径（只用于草稿）
    private String image_path;
    // 1 未解决
    private int status;
    // 被采纳的回答 id，0 表示还没有
    private int best_answer;
    // 时间（"yyyy-MM-dd HH:mm:ss" 或 Unix 时间戳），见 TimeTextView.setTime
    private String dateadd;
    private List<AnswerEntity> answers;
    /**
     * Keyed by user id, so the asker can be looked up here with user_id.
     */
    private Map<Integer, UserEntity> users;

    public QuestionEntity() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A field added to one method
     * must be added at the same position in the other, or every later read is shifted.
     */
    protected QuestionEntity(Parcel in) {
        id = in.readInt();
        user_id = in.readInt();
        category_id = in.readInt();
        title = in.readString();
        description = in.readString();
        tag = in.readString();
        attachment = in.readString();
        image_path = in.readString();
        status = in.readInt();
        best_answer = in.readInt();
        dateadd = in.readString();
        // createTypedArrayList returns null when a null list was written, so a question without
        // answers arrives with answers still null.
        answers = in.createTypedArrayList(AnswerEntity.CREATOR);
        // A negative count is the marker writeToParcel writes for a null map, and users then stays
        // null. A count of 0 gives an empty HashMap.
        int userCount = in.readInt();
        if (userCount >= 0) {
            users = new HashMap<Integer, UserEntity>();
            for (int i = 0; i < userCount; i++) {
                int key = in.readInt();
                // Each value is read with UserEntity's class loader so that its CREATOR can be
                // found.
                UserEntity user = in.readParcelable(UserEntity.class.getClassLoader());
                users.put(key, user);
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write sequence is the wire format; it has to stay in step with the Parcel
        // constructor.
        dest.writeInt(id);
        dest.writeInt(user_id);
        dest.writeInt(category_id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(tag);
        dest.writeString(attachment);
        dest.writeString(image_path);
        dest.writeInt(status);
        dest.writeInt(best_answer);
        dest.writeString(dateadd);
        dest.writeTypedList(answers);
        // -1 tells a null map apart from an empty one, which writes 0.
        if (users == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(users.size());
            // Entries go out in HashMap iteration order. The reader puts them back by key, so the
            // order does not matter.
            for (Map.Entry<Integer, UserEntity> entry : users.entrySet()) {
                dest.writeInt(entry.getKey());
                dest.writeParcelable(entry.getValue(), flags);
            }
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Used by the framework to rebuild instances; newArray only allocates an array of nulls.
     */
    public static final Creator<QuestionEntity> CREATOR = new Creator<QuestionEntity>() {
        @Override
        public QuestionEntity createFromParcel(Parcel in) {
            return new QuestionEntity(in);
        }

        @Override
        public QuestionEntity[] newArray(int size) {
            return new QuestionEntity[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getCategory_id() {
        return category_id;
    }

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getImage_path() {
        return image_path;
    }

    public void setImage_path(String image_path) {
        this.image_path = image_path;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getBest_answer() {
        return best_answer;
    }

    public void setBest_answer(int best_answer) {
        this.best_answer = best_answer;
    }

    public String getDateadd() {
        return dateadd;
    }

    public void setDateadd(String dateadd) {
        this.dateadd = dateadd;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller change this question.
     */
    public List<AnswerEntity> getAnswers() {
        return answers;
    }

    public void setAnswers(List<AnswerEntity> answers) {
        this.answers = answers;
    }

    /**
     * Returns the live map; callers that modify it modify this question.
     */
    public Map<Integer, UserEntity> getUsers() {
        return users;
    }

    public void setUsers(Map<Integer, UserEntity> users) {
        this.users = users;
    }
}
