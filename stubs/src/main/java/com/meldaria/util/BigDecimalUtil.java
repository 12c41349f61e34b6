/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package com.meldaria.util;

import java.math.BigDecimal;

public class BigDecimalUtil {
    public static BigDecimal getBigDecimal(Object p0) {
        throw new UnsupportedOperationException();
    }
    public static BigDecimal getValueOrZero(BigDecimal p0) {
        throw new UnsupportedOperationException();
    }
    public static BigDecimal strToBigDecimalDef(String p0, BigDecimal p1) {
        throw new UnsupportedOperationException();
    }
    public static BigDecimal valueOf(String p0) {
        throw new UnsupportedOperationException();
    }
    public static BigDecimal valueOf(long p0) {
        throw new UnsupportedOperationException();
    }
}
