/* Stand-in for the ERP platform that loads the workflow module (not part of the project). */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The platform's parameters, table TSIPAR(CHAVE, DESCRICAO, TIPO, TEXTO, INTEIRO): a parameter of
 * TIPO 'I' holds its value in INTEIRO, any other in TEXTO. Read on a connection of the platform, in
 * the caller's transaction.
 */
public class MGECoreParameter {
    /** The value of the parameter (BigDecimal for TIPO 'I', otherwise the text), or null when there is no such parameter. */
    public static Object getParameter(String key) {
        Object[] row = read(key);
        return row == null ? null : row[1];
    }

    /**
     * The parameter as an integer, or null when there is no such parameter or it has no value; a
     * text parameter counts when its text is an integer, otherwise this fails.
     */
    public static Integer getParameterAsInt(String key) {
        Object[] row = read(key);
        if (row == null || row[1] == null) {
            return null;
        }
        Object value = row[1];
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).intValueExact();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text).intValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            throw new IllegalStateException("O parâmetro " + key + " não é um número inteiro: \"" + text + "\".", e);
        }
    }

    /** {TIPO, value} of the parameter, or null when it does not exist. */
    private static Object[] read(String key) {
        if (key == null) {
            return null;
        }
        JdbcWrapper jdbc = new JdbcWrapper();
        NativeSql query = new NativeSql(jdbc);
        try {
            query.appendSql("SELECT TIPO, TEXTO, INTEIRO FROM TSIPAR WHERE CHAVE = :CHAVE");
            query.setNamedParameter("CHAVE", key);
            ResultSet rs = query.executeQuery();
            if (!rs.next()) {
                return null;
            }
            String tipo = rs.getString("TIPO");
            boolean integer = tipo != null && "I".equalsIgnoreCase(tipo.trim());
            return new Object[] {tipo, integer ? rs.getBigDecimal("INTEIRO") : rs.getString("TEXTO")};
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            NativeSql.releaseResources(query);
            JdbcWrapper.closeSession(jdbc);
        }
    }
}
