// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push message's sender, target, id and data.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Firebase's class, only getData and getFrom are public here, so the target and message id
 * have no getters.
 */
public class RemoteMessage {
    final String from;
    final String to;
    final String messageId;
    private final Map<String, String> data;

    RemoteMessage(String from, String to, String messageId, Map<String, String> data) {
        this.from = from;
        this.to = to;
        this.messageId = messageId;
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getFrom() {
        return from;
    }

    public static class Builder {
        private final String to;
        private String messageId;
        private final Map<String, String> data = new HashMap<>();

        public Builder(String to) {
            this.to = to;
        }

        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(null, to, messageId, new HashMap<>(data));
        }
    }
}
