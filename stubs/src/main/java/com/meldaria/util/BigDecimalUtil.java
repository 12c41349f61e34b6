/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package com.meldaria.util;

import java.math.BigDecimal;

public class BigDecimalUtil {
    /** Number, numeric text (decimal point or comma) or Boolean as BigDecimal; null or empty text gives null. */
    public static BigDecimal getBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return valueOf(value.toString());
    }

    public static BigDecimal getValueOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /** The text as BigDecimal, or the default when it is null, empty or not a number. */
    public static BigDecimal strToBigDecimalDef(String text, BigDecimal def) {
        try {
            BigDecimal value = valueOf(text);
            return value == null ? def : value;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Parses "1234.5", "1234,5" or "1.234,5"; null or blank gives null, anything else throws NumberFormatException. */
    public static BigDecimal valueOf(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String s = text.trim();
        int comma = s.lastIndexOf(',');
        if (comma >= 0) {
            if (comma > s.lastIndexOf('.')) {
                s = s.replace(".", "").replace(',', '.');
            } else {
                s = s.replace(",", "");
            }
        }
        return new BigDecimal(s);
    }

    public static BigDecimal valueOf(long value) {
        return BigDecimal.valueOf(value);
    }
}
