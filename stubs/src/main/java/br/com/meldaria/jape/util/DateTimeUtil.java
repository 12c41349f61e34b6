/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class DateTimeUtil {
    /**
     * The database's current timestamp (H2's LOCALTIMESTAMP, which stays the same within a
     * transaction), read on the wrapper's connection, or on a connection of the platform when the
     * wrapper is null.
     */
    public static Timestamp getCurrentDateTimeFromDB(JdbcWrapper jdbc) {
        JdbcWrapper own = jdbc == null ? new JdbcWrapper() : null;
        NativeSql query = new NativeSql(jdbc == null ? own : jdbc);
        try {
            query.appendSql("SELECT dbdate()");
            ResultSet rs = query.executeQuery();
            return rs.next() ? rs.getTimestamp(1) : null;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            NativeSql.releaseResources(query);
            JdbcWrapper.closeSession(own);
        }
    }
}
