/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package com.meldaria.util;

public class ClasspathUtils {
    /** Loads the class by name through the thread's context class loader (or this class's loader when there is none). */
    public static Class<?> getClassFromContextClassLoader(String className) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ClasspathUtils.class.getClassLoader();
        }
        try {
            return Class.forName(className.trim(), true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Classe não encontrada: " + className, e);
        }
    }
}
