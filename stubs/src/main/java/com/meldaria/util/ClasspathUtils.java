/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package com.meldaria.util;

public class ClasspathUtils {
    public static Class<?> getClassFromContextClassLoader(String p0) {
        throw new UnsupportedOperationException();
    }
}
