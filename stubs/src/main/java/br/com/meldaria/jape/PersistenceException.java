/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape;

import com.meldaria.util.ExceptionNavigator;

public class PersistenceException extends Exception {
    private PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Rethrows a PersistenceException as it is; wraps any other exception, keeping its deepest message. */
    public static void throwMe(Exception e) throws PersistenceException {
        if (e instanceof PersistenceException) {
            throw (PersistenceException) e;
        }
        String msg = e == null ? null : ExceptionNavigator.getLastNotEmptyMessage(e);
        throw new PersistenceException(msg != null ? msg : String.valueOf(e), e);
    }
}
