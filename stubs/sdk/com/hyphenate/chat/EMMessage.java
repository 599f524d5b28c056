/*
 * Stand-in for the Hyphenate chat SDK's EMMessage: one chat message with its sender, receiver,
 * time, body and extra attributes. A sent message belongs to the conversation with its receiver,
 * a received one to the conversation with its sender.
 */
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EMMessage {
    public enum Type { TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD }

    public enum Direct { SEND, RECEIVE }

    private final Type type;
    private final Direct direct;
    private final String msgId = UUID.randomUUID().toString();
    private final long msgTime = System.currentTimeMillis();
    private final Map<String, Object> attributes = new HashMap<>();
    private String from;
    private String to;
    private EMMessageBody body;
    boolean unread;
    EMCallBack statusCallback;

    private EMMessage(Type type, Direct direct, String from, String to) {
        this.type = type;
        this.direct = direct;
        this.from = from;
        this.to = to;
    }

    /** A text message from the logged-in user to {@code to}, for EMChatManager.sendMessage. */
    public static EMMessage createTxtSendMessage(String content, String to) {
        EMMessage message = new EMMessage(Type.TXT, Direct.SEND, currentUser(), to);
        message.addBody(new EMTextMessageBody(content));
        return message;
    }

    /** An incoming message to the logged-in user; set its sender and body, then deliver it. */
    public static EMMessage createReceiveMessage(Type type) {
        return new EMMessage(type, Direct.RECEIVE, "", currentUser());
    }

    private static String currentUser() {
        String user = EMClient.getInstance().getCurrentUser();
        return user == null ? "" : user;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void addBody(EMMessageBody body) {
        this.body = body;
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void setAttribute(String key, boolean value) {
        attributes.put(key, value);
    }

    public void setMessageStatusCallback(EMCallBack callback) {
        statusCallback = callback;
    }

    public String getStringAttribute(String key, String defaultValue) {
        Object value = attributes.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public boolean getBooleanAttribute(String key, boolean defaultValue) {
        Object value = attributes.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String conversationId() {
        return direct == Direct.SEND ? to : from;
    }

    public String getMsgId() {
        return msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public Type getType() {
        return type;
    }

    public Direct direct() {
        return direct;
    }

    public EMMessageBody getBody() {
        return body;
    }
}
