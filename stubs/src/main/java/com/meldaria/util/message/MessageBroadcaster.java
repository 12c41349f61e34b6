/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package com.meldaria.util.message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Delivers each broadcast message to the receivers added for its subject, in the order they were added. */
public class MessageBroadcaster {
    private static final MessageBroadcaster SINGLETON = new MessageBroadcaster();

    /** subject -> (receiver id -> receiver) */
    private final Map<String, Map<String, MessageReceiver>> receivers = new LinkedHashMap<>();

    public static MessageBroadcaster getSingleton() {
        return SINGLETON;
    }

    /** Adds the receiver for the subject under an id; adding again with the same id replaces the earlier receiver. */
    public synchronized void addReceiver(String subject, String receiverId, MessageReceiver receiver) {
        receivers.computeIfAbsent(subject, k -> new LinkedHashMap<>()).put(receiverId, receiver);
    }

    /** Calls receive(msg) on every receiver of the message's subject, on the caller's thread. */
    public void broadcast(Message msg) {
        List<MessageReceiver> targets;
        synchronized (this) {
            Map<String, MessageReceiver> bySubject = receivers.get(msg.getSubject());
            targets = bySubject == null ? new ArrayList<>() : new ArrayList<>(bySubject.values());
        }
        for (MessageReceiver receiver : targets) {
            receiver.receive(msg);
        }
    }
}
