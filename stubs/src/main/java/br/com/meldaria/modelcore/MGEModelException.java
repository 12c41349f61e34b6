/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore;

import com.meldaria.util.ExceptionNavigator;

public class MGEModelException extends Exception {
    /** Marks a message written for the user: shown as it is, and kept when the exception is wrapped again. */
    private static final String PRETTY_MSG = "__PRETTY_MSG__";

    public MGEModelException(String message, Throwable cause) {
        super(message, cause);
    }

    /** An exception carrying the readable message (marked __PRETTY_MSG__) with the original as its cause. */
    public static MGEModelException prettyMsg(String message, Exception cause) {
        String text = message == null ? "" : message.replace(PRETTY_MSG, "");
        return new MGEModelException(PRETTY_MSG + text, cause);
    }

    /**
     * Rethrows an MGEModelException as it is; wraps anything else in one whose message is the root
     * message of the chain (the readable one when the chain has one).
     */
    public static void throwMe(Throwable t) throws MGEModelException {
        if (t instanceof MGEModelException) {
            throw (MGEModelException) t;
        }
        String msg = null;
        if (t instanceof Exception) {
            msg = ExceptionNavigator.getLastNotEmptyMessage((Exception) t);
        } else if (t != null) {
            msg = t.getMessage();
        }
        throw new MGEModelException(msg != null ? msg : String.valueOf(t), t);
    }
}
