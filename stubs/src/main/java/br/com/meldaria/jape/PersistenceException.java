/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape;

public class PersistenceException extends Exception {
    public static void throwMe(Exception p0) throws PersistenceException {
        throw new UnsupportedOperationException();
    }
}
