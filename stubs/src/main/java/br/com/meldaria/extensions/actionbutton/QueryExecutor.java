/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.extensions.actionbutton;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * What a script or a Java task gets from {@code contexto.getQuery()}: one statement on the task's
 * connection, in the task's transaction. The SQL takes named parameters {@code :NAME} (given with
 * {@link #setParam(String, Object)}; they stay set until {@link #close()}) and the platform macros
 * {@code dbdate()} and {@code onlydate(x)}. A select is stepped with {@link #next()} and its columns
 * of the current row read by name (or alias). {@link #close()} ends the statement.
 *
 * <pre>
 * var query = contexto.getQuery();
 * query.setParam("CODUSU", 0);
 * query.nativeSelect("SELECT NOMEUSU FROM TSIUSU WHERE CODUSU = :CODUSU");
 * while (query.next()) { nome = query.getString("NOMEUSU"); }
 * query.close();
 * </pre>
 */
public interface QueryExecutor {
    /** Value of every {@code :name} of the SQL run from now on (name without the colon, any case). */
    void setParam(String name, Object value) throws Exception;

    /** Runs the select; its rows are then read with {@link #next()} and the getters. */
    void nativeSelect(String sql) throws Exception;

    /** Runs an INSERT, UPDATE or DELETE; returns the number of rows it touched. */
    int update(String sql) throws Exception;

    /** Moves to the next row of the last select; false when there is none. */
    boolean next() throws Exception;

    String getString(String column) throws Exception;

    BigDecimal getBigDecimal(String column) throws Exception;

    /** The column as an int (0 when null). */
    int getInt(String column) throws Exception;

    /** The column as date and time. */
    Timestamp getDate(String column) throws Exception;

    /** Closes the result sets and statements (not the connection). */
    void close() throws Exception;
}
