/*
 * Holds a list of chat messages together with a map from Integer keys to user entities. Both are
 * set either through the two-argument constructor or through the setters.
 */
package com.ixvofen.askteacher.entity;

import java.util.List;
import java.util.Map;

public class ChatJsonEntry {
    private List<ChatEntity> msgs;
    private Map<Integer, UserEntity> users;

    public List<ChatEntity> getMsgs() {
        return msgs;
    }

    public void setMsgs(List<ChatEntity> msgs) {
        this.msgs = msgs;
    }

    public Map<Integer, UserEntity> getUsers() {
        return users;
    }

    public void setUsers(Map<Integer, UserEntity> users) {
        this.users = users;
    }

    /**
     * Leaves both fields null, so callers must check them before iterating.
     */
    public ChatJsonEntry() {
    }

    /**
     * Stores the given list and map references directly, without copying them.
     */
    public ChatJsonEntry(List<ChatEntity> msgs, Map<Integer, UserEntity> users) {
        this.msgs = msgs;
        this.users = users;
    }
}
