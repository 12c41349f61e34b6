/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import java.sql.Timestamp;

public class DateTimeUtil {
    public static Timestamp getCurrentDateTimeFromDB(JdbcWrapper p0) {
        throw new UnsupportedOperationException();
    }
}
