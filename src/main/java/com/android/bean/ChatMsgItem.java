/*
 * One conversation row: the user's own id, the other party's id, nickname and portrait, all
 * read-only through getters.
 */
package com.android.bean;

import java.io.Serializable;

/**
 * A chat conversation in the message list.
 */
public class ChatMsgItem implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Stored with each row next to friendId, so a row names both ends of the conversation.
     */
    private String selfId;
    private String friendId;
    private String friendNickname;
    private String friendPortrait;

    public String getSelfId() {
        return selfId;
    }

    public String getFriendId() {
        return friendId;
    }

    public String getFriendNickname() {
        return friendNickname;
    }

    public String getFriendPortrait() {
        return friendPortrait;
    }
}
