/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.JdbcWrapper;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class NativeSql {
    public NativeSql(JdbcWrapper p0) {}
    public NativeSql appendSql(String p0) {
        throw new UnsupportedOperationException();
    }
    public void setNamedParameter(String p0, Object p1) {
        throw new UnsupportedOperationException();
    }
    public void addParameter(Object p0) {
        throw new UnsupportedOperationException();
    }
    public ResultSet executeQuery() {
        throw new UnsupportedOperationException();
    }
    public ResultSet executeQuery(String p0) {
        throw new UnsupportedOperationException();
    }
    public ResultSet executeQuery(String p0, Collection p1) {
        throw new UnsupportedOperationException();
    }
    public ResultSet executeQuery(StringBuffer p0) {
        throw new UnsupportedOperationException();
    }
    public ResultSet executeQuery(StringBuffer p0, Collection p1) {
        throw new UnsupportedOperationException();
    }
    public void executeUpdate() {
        throw new UnsupportedOperationException();
    }
    public void cleanParameters() {
        throw new UnsupportedOperationException();
    }
    public void addBatch() {
        throw new UnsupportedOperationException();
    }
    public void flushBatchTail() {
        throw new UnsupportedOperationException();
    }
    public void setReuseStatements(boolean p0) {
        throw new UnsupportedOperationException();
    }
    public void setBatchUpdateSize(int p0) {
        throw new UnsupportedOperationException();
    }
    public static void releaseResources(NativeSql p0) {
        throw new UnsupportedOperationException();
    }
    public static BigDecimal getBigDecimal(String p0, String p1, String p2, Object[] p3) {
        throw new UnsupportedOperationException();
    }
    public static StringBuffer getStringBufferSQLFromResource(Class<?> p0, String p1) {
        throw new UnsupportedOperationException();
    }
}
