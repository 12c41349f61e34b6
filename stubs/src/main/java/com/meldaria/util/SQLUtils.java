/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package com.meldaria.util;

import java.math.BigDecimal;
import java.util.Collection;

public class SQLUtils {
    public static String appendAnd(String p0) {
        throw new UnsupportedOperationException();
    }
    public static String buildINClauseByValues(String p0, Collection<BigDecimal> p1) {
        throw new UnsupportedOperationException();
    }
    public static String buildINClauseByValuesWithQuotes(String p0, Collection<String> p1) {
        throw new UnsupportedOperationException();
    }
}
