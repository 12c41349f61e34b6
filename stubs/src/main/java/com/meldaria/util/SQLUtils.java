/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package com.meldaria.util;

import java.math.BigDecimal;
import java.util.Collection;

public class SQLUtils {
    /** The condition followed by " AND ", ready for another condition; empty for an empty condition. */
    public static String appendAnd(String condition) {
        if (condition == null || condition.trim().isEmpty()) {
            return "";
        }
        return condition + " AND ";
    }

    /** "COL IN (1,2)"; null values are left out, and no value at all gives a condition that is always false. */
    public static String buildINClauseByValues(String column, Collection<BigDecimal> values) {
        StringBuilder list = new StringBuilder();
        if (values != null) {
            for (BigDecimal value : values) {
                if (value != null) {
                    list.append(list.length() > 0 ? "," : "").append(value.toPlainString());
                }
            }
        }
        return inClause(column, list);
    }

    /** "COL IN ('A','B')" with quotes doubled inside the values; no value gives a condition that is always false. */
    public static String buildINClauseByValuesWithQuotes(String column, Collection<String> values) {
        StringBuilder list = new StringBuilder();
        if (values != null) {
            for (String value : values) {
                if (value != null) {
                    list.append(list.length() > 0 ? "," : "").append('\'').append(value.replace("'", "''")).append('\'');
                }
            }
        }
        return inClause(column, list);
    }

    private static String inClause(String column, StringBuilder list) {
        if (list.length() == 0) {
            return "1 = 0";
        }
        return column + " IN (" + list + ")";
    }
}
