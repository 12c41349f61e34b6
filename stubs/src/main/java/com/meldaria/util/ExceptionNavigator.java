/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package com.meldaria.util;

public class ExceptionNavigator {
    private static final String PRETTY_MSG = "__PRETTY_MSG__";

    /**
     * Walks the cause chain and returns the message of the deepest exception that has a non-empty
     * one. A message marked as meant for the user (__PRETTY_MSG__) ends the walk: it is returned
     * even when deeper causes have messages. Null when no exception in the chain has a message.
     */
    public static String getLastNotEmptyMessage(Exception e) {
        String last = null;
        Throwable t = e;
        for (int depth = 0; t != null && depth < 100; depth++) {
            String msg = t.getMessage();
            if (msg != null && !msg.trim().isEmpty()) {
                last = msg;
                if (msg.contains(PRETTY_MSG)) {
                    break;
                }
            }
            if (t.getCause() == t) {
                break;
            }
            t = t.getCause();
        }
        return last;
    }
}
