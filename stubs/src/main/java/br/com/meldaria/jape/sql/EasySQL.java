/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.JdbcWrapper;
import java.sql.ResultSet;

/**
 * A simple statement over a {@link JdbcWrapper}'s connection, as the platform hands it to
 * scripts (through {@code ServerSideAction.QueryExecutorImpl}). It runs on {@link NativeSql}, so the
 * text accepts the same things: named parameters {@code :NAME} and the macros {@code dbdate()} and
 * {@code onlydate(x)}.
 *
 * <p>Parameters set before or after the text is given are kept; giving a new text with
 * {@link #setSQL(String)} does not forget them. Result sets and statements
 * stay open until {@link #close()} (the connection is never closed here). Database errors come out
 * as {@link IllegalStateException} with the {@link java.sql.SQLException} as cause.
 */
public class EasySQL {
    private final NativeSql nativeSql;

    public EasySQL(JdbcWrapper jdbc) {
        this.nativeSql = new NativeSql(jdbc);
    }

    /** Most rows a query returns; 0 (or less) means no limit. */
    public void setMaxRows(int rows) {
        nativeSql.setMaxRows(rows);
    }

    /** Replaces the text of the statement. */
    public EasySQL setSQL(String sql) {
        nativeSql.setSql(sql);
        return this;
    }

    /** Value of every {@code :name} of the text (name without the colon, any case). */
    public void setParameter(String name, Object value) {
        nativeSql.setNamedParameter(name, value);
    }

    /** Runs the current text as a query. */
    public ResultSet executeQuery() {
        return nativeSql.executeQuery(nativeSql.getSql());
    }

    /** Makes the given text the current one and runs it as a query. */
    public ResultSet executeQuery(String sql) {
        setSQL(sql);
        return executeQuery();
    }

    /** Runs the current text as an update; returns the number of rows touched. */
    public int executeUpdate() {
        return nativeSql.update(nativeSql.getSql());
    }

    /** Makes the given text the current one and runs it as an update; returns the number of rows touched. */
    public int executeUpdate(String sql) {
        setSQL(sql);
        return executeUpdate();
    }

    /** Closes the result sets and statements opened so far (not the connection); the object stays usable. */
    public void close() {
        NativeSql.releaseResources(nativeSql);
    }
}
