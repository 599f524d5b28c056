/*
 * Records, for each acknowledged message id, the senders of the acknowledgement messages. A single
 * instance, created on first use, holds the map. get and handleAckMessage are both synchronized,
 * so concurrent callers see one instance and one map.
 */
package com.easemob.chatuidemo;

import com.hyphenate.chat.EMMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the read acknowledgements that arrive as cmd messages: for each acknowledged message id
 * (attribute "EMDingMessageId"), the users who have read it.
 */
public class EaseDingMessageHelper {
    private static final String KEY_MSG_ID = "EMDingMessageId";
    private static EaseDingMessageHelper instance;
    private final Map<String, Set<String>> ackUsers = new HashMap<>();

    public static synchronized EaseDingMessageHelper get() {
        if (instance == null) {
            instance = new EaseDingMessageHelper();
        }
        return instance;
    }

    public synchronized void handleAckMessage(EMMessage message) {
        String msgId = message.getStringAttribute(KEY_MSG_ID, "");
        // Messages that lack the id attribute are ignored.
        if (msgId.isEmpty()) {
            return;
        }
        Set<String> users = ackUsers.get(msgId);
        if (users == null) {
            users = new HashSet<>();
            ackUsers.put(msgId, users);
        }
        // Users are kept in a set, so repeated acknowledgements from the same user count once.
        users.add(message.getFrom());
    }
}
