/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.dao;

import br.com.meldaria.modelcore.runner.Platform;
import java.sql.Connection;
import java.sql.SQLException;
import javax.sql.DataSource;

/**
 * A session on the platform's database: one connection from the JTA-aware pool, which joins the
 * transaction of the calling thread.
 */
public class JdbcWrapper {
    /** Dialect code of the H2 database (0 is Oracle, 1 SQL Server). */
    public static final int DIALECT_H2 = 2;

    private Connection connection;

    public static void closeSession(JdbcWrapper jdbc) {
        if (jdbc != null && jdbc.connection != null) {
            try {
                jdbc.connection.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            } finally {
                jdbc.connection = null;
            }
        }
    }

    public void openSession() {
        if (connection == null) {
            try {
                connection = getDataSource().getConnection();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    public Connection getConnection() {
        openSession();
        return connection;
    }

    public DataSource getDataSource() {
        return Platform.getDataSource();
    }

    public int getDialect() {
        return DIALECT_H2;
    }

    public DataSourceDescriptor getDsDescriptor() {
        try {
            return new DataSourceDescriptor(getConnection().getMetaData().getUserName());
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
