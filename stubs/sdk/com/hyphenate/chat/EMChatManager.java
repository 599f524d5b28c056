/*
 * Stand-in for the Hyphenate chat SDK's chat manager: each user's conversations, kept in memory.
 * sendMessage stores the message in the logged-in user's conversation with the receiver (there is
 * no server to pass it on) and reports to the message's status callback on a worker thread.
 * deliverMessage is how an incoming message arrives on this machine (a test calls it): it is
 * stored as unread and handed to the message listeners on the calling thread.
 */
package com.hyphenate.chat;

import com.hyphenate.EMError;
import com.hyphenate.EMMessageListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {
    private final EMClient client;
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, EMConversation>> conversationsByUser = new HashMap<>();

    EMChatManager(EMClient client) {
        this.client = client;
    }

    public void addMessageListener(EMMessageListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    /** Conversations are always in memory, so there is nothing to load. */
    public void loadAllConversations() {
    }

    private Map<String, EMConversation> conversations() {
        String user = client.getCurrentUser();
        Map<String, EMConversation> map = conversationsByUser.get(user == null ? "" : user);
        if (map == null) {
            map = new LinkedHashMap<>();
            conversationsByUser.put(user == null ? "" : user, map);
        }
        return map;
    }

    /** The logged-in user's conversation with {@code id}, started empty if there is none yet. */
    public synchronized EMConversation getConversation(String id) {
        EMConversation conversation = conversations().get(id);
        if (conversation == null) {
            conversation = new EMConversation(id);
            conversations().put(id, conversation);
        }
        return conversation;
    }

    public synchronized Map<String, EMConversation> getAllConversations() {
        return new LinkedHashMap<>(conversations());
    }

    /**
     * deleteMessages is ignored here: the conversation and its messages always go together,
     * whereas the SDK deletes the stored messages only when it is true.
     */
    public synchronized boolean deleteConversation(String id, boolean deleteMessages) {
        return conversations().remove(id) != null;
    }

    public synchronized int getUnreadMessageCount() {
        int count = 0;
        for (EMConversation conversation : conversations().values()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }

    public void sendMessage(EMMessage message) {
        boolean loggedIn = client.getCurrentUser() != null;
        if (loggedIn) {
            getConversation(message.conversationId()).add(message);
        }
        if (message.statusCallback != null) {
            client.worker.execute(() -> {
                if (loggedIn) {
                    message.statusCallback.onSuccess();
                } else {
                    message.statusCallback.onError(EMError.USER_NOT_LOGIN, "not logged in");
                }
            });
        }
    }

    public void deliverMessage(EMMessage message) {
        List<EMMessage> messages = Collections.singletonList(message);
        if (message.getType() == EMMessage.Type.CMD) {
            for (EMMessageListener listener : listeners) {
                listener.onCmdMessageReceived(messages);
            }
            return;
        }
        message.unread = true;
        getConversation(message.conversationId()).add(message);
        for (EMMessageListener listener : listeners) {
            listener.onMessageReceived(messages);
        }
    }
}
