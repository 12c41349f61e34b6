/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.dao;

import java.sql.Connection;
import javax.sql.DataSource;

public class JdbcWrapper {
    public static void closeSession(JdbcWrapper p0) {
        throw new UnsupportedOperationException();
    }
    public void openSession() {
        throw new UnsupportedOperationException();
    }
    public Connection getConnection() {
        throw new UnsupportedOperationException();
    }
    public DataSource getDataSource() {
        throw new UnsupportedOperationException();
    }
    public int getDialect() {
        throw new UnsupportedOperationException();
    }
    public DataSourceDescriptor getDsDescriptor() {
        throw new UnsupportedOperationException();
    }
}
