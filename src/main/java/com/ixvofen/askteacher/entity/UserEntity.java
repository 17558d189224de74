/*
 * Holds one user's profile and session token and carries it between screens as a Parcelable. The
 * Parcel constructor and writeToParcel handle the same fifteen fields in the same order. Strings
 * and ints are interleaved, so reordering either side corrupts every field after the change.
 * Getters and setters expose each field unchanged, with no parsing or validation.
 */
package com.ixvofen.askteacher.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户（账号、车师傅、提问者和回答者）
 * Field names are the server's JSON keys; the same fields are the columns of account_table.
 * Parcelable, because a user travels in intents ("user", "user_entity").
 */
public class UserEntity implements Parcelable {

    private int id;
    private String nickname;
    private String intro;
    private String avatar;
    // 城市编码
    private String city;
    // 专家身份：0 普通用户
    private int is_expert;
    // 公司名称
    private String title;
    // 擅长领域（分类id，逗号分隔）
    private String skill;
    private int company_id;
    private String email;
    private String mobile;
    // 与服务器通信用的令牌
    private String token;
    private int gender;
    // 关注的城市编码（逗号分隔）
    private String follow_city;
    // 关注的分类id（逗号分隔）
    private String follow_category;

    public UserEntity() {
    }

    /**
     * Mirror of writeToParcel: ints are read with readInt and strings with readString, in the same
     * sequence. A string written as null is read back as null.
     */
    protected UserEntity(Parcel in) {
        id = in.readInt();
        nickname = in.readString();
        intro = in.readString();
        avatar = in.readString();
        city = in.readString();
        is_expert = in.readInt();
        title = in.readString();
        skill = in.readString();
        company_id = in.readInt();
        email = in.readString();
        mobile = in.readString();
        token = in.readString();
        gender = in.readInt();
        follow_city = in.readString();
        follow_category = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the wire format that the Parcel constructor reads. A new field must be inserted
        // at the same position in both methods.
        dest.writeInt(id);
        dest.writeString(nickname);
        dest.writeString(intro);
        dest.writeString(avatar);
        dest.writeString(city);
        dest.writeInt(is_expert);
        dest.writeString(title);
        dest.writeString(skill);
        dest.writeInt(company_id);
        dest.writeString(email);
        dest.writeString(mobile);
        // The token travels with the parcel, so the receiving screen gets it too.
        dest.writeString(token);
        dest.writeInt(gender);
        dest.writeString(follow_city);
        dest.writeString(follow_category);
    }

    @Override
    public int describeContents() {
        // No file descriptors among the fields, so no content flags are set.
        return 0;
    }

    /**
     * Used by the framework to rebuild a UserEntity from a Parcel; newArray only allocates.
     */
    public static final Creator<UserEntity> CREATOR = new Creator<UserEntity>() {
        @Override
        public UserEntity createFromParcel(Parcel in) {
            return new UserEntity(in);
        }

        @Override
        public UserEntity[] newArray(int size) {
            return new UserEntity[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getIs_expert() {
        return is_expert;
    }

    public void setIs_expert(int is_expert) {
        this.is_expert = is_expert;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSkill() {
        return skill;
    }

    public void setSkill(String skill) {
        this.skill = skill;
    }

    public int getCompany_id() {
        return company_id;
    }

    public void setCompany_id(int company_id) {
        this.company_id = company_id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * Returned as the raw comma-separated string; splitting is left to the caller.
     */
    public String getFollow_city() {
        return follow_city;
    }

    public void setFollow_city(String follow_city) {
        this.follow_city = follow_city;
    }

    /**
     * Also raw and comma-separated, in the same form as follow_city.
     */
    public String getFollow_category() {
        return follow_category;
    }

    public void setFollow_category(String follow_category) {
        this.follow_category = follow_category;
    }

    @Override
    public String toString() {
        // Prints only id, nickname, city, is_expert, title and skill, so email, mobile, token and
        // the follow lists never appear in its output.
        return "UserEntity{" +
                "id=" + id +
                ", nickname='" + nickname + '\'' +
                ", city='" + city + '\'' +
                ", is_expert=" + is_expert +
                ", title='" + title + '\'' +
                ", skill='" + skill + '\'' +
                '}';
    }
}
