/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util;

public class I18nServerSideBundle {
    public static String getString(String p0, Class<?> p1) {
        throw new UnsupportedOperationException();
    }
    public static String getString(String p0, Class<?> p1, Object[] p2) {
        throw new UnsupportedOperationException();
    }
}
