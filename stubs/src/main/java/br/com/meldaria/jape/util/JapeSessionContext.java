/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.util;

public class JapeSessionContext {
    public static Object getProperty(String p0) {
        throw new UnsupportedOperationException();
    }
    public static void putProperty(String p0, Object p1) {
        throw new UnsupportedOperationException();
    }
}
