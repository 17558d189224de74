/*
 * Holds three lists of Integer ids, one each for questions, answers and follows. Each list stays
 * null until its setter runs, and toString prints all three.
 */
package com.ixvofen.askteacher.entity;

import java.util.List;

/**
 * 未读消息
 * (
 * 未读的问题   "my_question":[1487, 1488]
 * 未读的回答   "my_answer":[1486],
 * 未读的"我的关注"  "my_follow": [753]
 * )
 */

public class UnreadEntity {
    /**
     * The getters return the stored list itself, so a caller that edits it changes this entity's
     * state.
     */
    private List<Integer> my_question;
    private List<Integer> my_answer;
    private List<Integer> my_follow;

    public List<Integer> getMy_question() {
        return my_question;
    }

    /**
     * Stores the given reference without copying. A null and an empty list are both kept as given,
     * so readers must handle both.
     */
    public void setMy_question(List<Integer> my_question) {
        this.my_question = my_question;
    }

    public List<Integer> getMy_answer() {
        return my_answer;
    }

    public void setMy_answer(List<Integer> my_answer) {
        this.my_answer = my_answer;
    }

    public List<Integer> getMy_follow() {
        return my_follow;
    }

    public void setMy_follow(List<Integer> my_follow) {
        this.my_follow = my_follow;
    }

    @Override
    public String toString() {
        // A null list prints as null, and an empty list prints as [].
        return "UnreadEntity{" +
                "my_question=" + my_question +
                ", my_answer=" + my_answer +
                ", my_follow=" + my_follow +
                '}';
    }
}
