/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore;

public class MGEModelException extends Exception {
    public MGEModelException(String p0, Throwable p1) { super(p0); }
    public static MGEModelException prettyMsg(String p0, Exception p1) {
        throw new UnsupportedOperationException();
    }
    public static void throwMe(Throwable p0) throws MGEModelException {
        throw new UnsupportedOperationException();
    }
}
