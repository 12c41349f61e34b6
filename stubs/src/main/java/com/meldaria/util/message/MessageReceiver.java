/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package com.meldaria.util.message;

/** Receives the messages broadcast on the channels it is added to. */
public interface MessageReceiver {
    void receive(Message msg);
}
