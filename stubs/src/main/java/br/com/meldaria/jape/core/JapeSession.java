/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.core;

import java.math.BigDecimal;

public class JapeSession {
    public static SessionHandle open() {
        throw new UnsupportedOperationException();
    }
    public static void close(SessionHandle p0) {
        throw new UnsupportedOperationException();
    }
    public static BigDecimal getPropertyAsBigDecimal(String p0) {
        throw new UnsupportedOperationException();
    }
    public static String getPropertyAsString(String p0) {
        throw new UnsupportedOperationException();
    }
    public static boolean getPropertyAsBoolean(String p0, boolean p1) {
        throw new UnsupportedOperationException();
    }
    public static void putProperty(String p0, Object p1) {
        throw new UnsupportedOperationException();
    }

    public static class SessionHandle {
    }
}
