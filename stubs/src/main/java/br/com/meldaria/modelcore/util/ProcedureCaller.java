/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Calls a database procedure. On H2 a procedure is a Java-backed routine (CREATE ALIAS NAME FOR
 * 'package.Class.method'), which has no OUT parameters: it is called as CALL NAME(?, ...) with the
 * input parameters only, in the order they were added (addInputParameter and addDBInputParameter
 * alike), and gives its outputs back as its result. A routine that returns a value gives back the
 * single output parameter; a routine that returns a ResultSet gives back each output parameter in
 * the column of that name in its first row. A null result, or no row, leaves the outputs null.
 */
public class ProcedureCaller {
    private final String procName;
    private final String executionId = UUID.randomUUID().toString();
    private final List<Object> inputs = new ArrayList<>();
    private final List<String> outputs = new ArrayList<>();
    private final Map<String, Object> results = new HashMap<>();

    public ProcedureCaller(String procName) {
        if (procName == null || !procName.trim().matches("[A-Za-z_][A-Za-z0-9_$]*(\\.[A-Za-z_][A-Za-z0-9_$]*)?")) {
            throw new IllegalArgumentException("Nome de procedimento inválido: \"" + procName + "\".");
        }
        this.procName = procName.trim();
    }

    /** A fresh id for this call, which the caller may pass to the procedure. */
    public String getExecucutionId() {
        return executionId;
    }

    public void addInputParameter(String value) {
        inputs.add(value);
    }

    /** An output of the procedure, read back by name with {@link #resultAsString(String)}. */
    public void addOutputParameter(int sqlType, String name) {
        outputs.add(name.toUpperCase(Locale.ROOT));
    }

    /** A numeric input, passed to the procedure in its place among the inputs. */
    public void addDBInputParameter(Connection connection, String type, int sequence, String name, BigDecimal value) {
        inputs.add(value);
    }

    public void execute(Connection connection) {
        StringBuilder sql = new StringBuilder("CALL ").append(procName).append('(');
        for (int i = 0; i < inputs.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        sql.append(')');
        results.clear();
        try (PreparedStatement call = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < inputs.size(); i++) {
                call.setObject(i + 1, inputs.get(i));
            }
            if (call.execute()) {
                try (ResultSet rs = call.getResultSet()) {
                    if (rs.next()) {
                        readOutputs(rs);
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The value the procedure gave back for that output, as text (null when none). */
    public String resultAsString(String name) {
        Object value = results.get(name.toUpperCase(Locale.ROOT));
        return value == null ? null : value.toString();
    }

    private void readOutputs(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Map<String, Integer> columns = new HashMap<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            columns.put(md.getColumnLabel(i).toUpperCase(Locale.ROOT), i);
        }
        for (String name : outputs) {
            Integer column = columns.get(name);
            if (column == null && outputs.size() == 1 && md.getColumnCount() == 1) {
                column = 1;
            }
            if (column != null) {
                results.put(name, rs.getObject(column));
            }
        }
    }
}
