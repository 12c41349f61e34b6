/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DBObjectImporter {
    /**
     * Whether a routine (procedure or function, such as one made by H2's CREATE ALIAS) of that
     * name exists in the database, as INFORMATION_SCHEMA.ROUTINES lists it. The name is compared
     * without regard to case and may be qualified by its schema ({@code SCHEMA.NAME}).
     */
    public static boolean procedureExists(String name, JdbcWrapper jdbc) {
        if (name == null || name.isBlank()) {
            return false;
        }
        String routine = name.trim();
        String schema = null;
        int dot = routine.lastIndexOf('.');
        if (dot >= 0) {
            schema = routine.substring(0, dot);
            routine = routine.substring(dot + 1);
        }
        NativeSql query = new NativeSql(jdbc);
        try {
            query.appendSql("SELECT 1 FROM INFORMATION_SCHEMA.ROUTINES WHERE UPPER(ROUTINE_NAME) = UPPER(:NAME)");
            query.setNamedParameter("NAME", routine);
            if (schema != null) {
                query.appendSql(" AND UPPER(ROUTINE_SCHEMA) = UPPER(:SCHEMA)");
                query.setNamedParameter("SCHEMA", schema);
            }
            ResultSet rs = query.executeQuery();
            return rs.next();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            NativeSql.releaseResources(query);
        }
    }
}
