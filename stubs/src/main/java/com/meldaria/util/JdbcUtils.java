/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package com.meldaria.util;

import java.sql.ResultSet;
import java.sql.SQLException;

public class JdbcUtils {
    /** Closes the result set quietly; null is ignored. */
    public static void closeResultSet(ResultSet rs) {
        if (rs == null) {
            return;
        }
        try {
            rs.close();
        } catch (SQLException ignore) {
            // nothing left to do with a result set that cannot be closed
        }
    }
}
