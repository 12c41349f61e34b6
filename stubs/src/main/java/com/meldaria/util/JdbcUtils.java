/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package com.meldaria.util;

import java.sql.ResultSet;

public class JdbcUtils {
    public static void closeResultSet(ResultSet p0) {
        throw new UnsupportedOperationException();
    }
}
