/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package com.meldaria.util.message;

public class MessageBroadcaster {
    public static MessageBroadcaster getSingleton() {
        throw new UnsupportedOperationException();
    }
    public void addReceiver(String p0, String p1, MessageReceiver p2) {
        throw new UnsupportedOperationException();
    }
}
