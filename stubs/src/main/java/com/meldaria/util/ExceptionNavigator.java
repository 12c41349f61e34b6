/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package com.meldaria.util;

public class ExceptionNavigator {
    public static String getLastNotEmptyMessage(Exception p0) {
        throw new UnsupportedOperationException();
    }
}
