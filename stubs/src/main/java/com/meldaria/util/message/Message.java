/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package com.meldaria.util.message;

/** A message broadcast to the receivers added for its subject (such as "invalidarCache"). */
public class Message {
    private final String subject;
    private final Object content;

    public Message(String subject, Object content) {
        this.subject = subject;
        this.content = content;
    }

    public String getSubject() {
        return subject;
    }

    public Object getContent() {
        return content;
    }
}
