/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.jape.sql.EasySQL;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ServerSideAction {

    /** The {@link QueryExecutor} handed to scripts, over an {@link EasySQL} on the task's connection. */
    public static class QueryExecutorImpl implements QueryExecutor {
        private final EasySQL query;
        private ResultSet rs;

        public QueryExecutorImpl(EasySQL query) {
            this.query = query;
        }

        @Override
        public void setParam(String name, Object value) {
            query.setParameter(name, ProgrammableUtils.unwrapValue(value));
        }

        @Override
        public void nativeSelect(String sql) {
            rs = query.executeQuery(sql);
        }

        @Override
        public int update(String sql) {
            return query.executeUpdate(sql);
        }

        @Override
        public boolean next() throws SQLException {
            return resultSet().next();
        }

        @Override
        public String getString(String column) throws SQLException {
            return resultSet().getString(column);
        }

        @Override
        public BigDecimal getBigDecimal(String column) throws SQLException {
            return resultSet().getBigDecimal(column);
        }

        @Override
        public int getInt(String column) throws SQLException {
            return resultSet().getInt(column);
        }

        @Override
        public Timestamp getDate(String column) throws SQLException {
            return resultSet().getTimestamp(column);
        }

        @Override
        public void close() {
            rs = null;
            query.close();
        }

        private ResultSet resultSet() {
            if (rs == null) {
                throw new IllegalStateException("Nenhuma consulta em aberto: chame nativeSelect antes de ler as linhas.");
            }
            return rs;
        }
    }
}
